package app.transport;

/** Where an event goes: the name of its backend. */
public final class DeliveryContext {
    public final String backendName;

    public DeliveryContext(String backendName) {
        this.backendName = backendName;
    }
}

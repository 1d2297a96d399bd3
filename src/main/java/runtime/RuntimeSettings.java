package runtime;

/** One settings entry and the session that owns it. */
public final class RuntimeSettings {
    public final Object owner;

    public RuntimeSettings(Object owner) {
        this.owner = owner;
    }
}

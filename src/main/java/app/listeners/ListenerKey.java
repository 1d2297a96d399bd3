package app.listeners;

/** Identifies a registered listener by its type name and the listener itself. */
public final class ListenerKey {
    public final String type;
    public final Object listener;

    public ListenerKey(String type, Object listener) {
        this.type = type;
        this.listener = listener;
    }
}

package app.transport;

import java.util.Map;

/** An event waiting for delivery, with the metadata its backend added. */
public final class PendingEvent {
    public final String name;
    public final Map<String, String> metadata;

    public PendingEvent(String name, Map<String, String> metadata) {
        this.name = name;
        this.metadata = metadata;
    }
}

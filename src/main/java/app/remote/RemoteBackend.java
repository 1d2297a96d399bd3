/*
 * Adds the device's SDK level, model and manufacturer to an event's metadata before remote
 * delivery.
 */
package app.remote;

import android.os.Build;

import app.backend.DeliveryBackend;
import app.transport.PendingEvent;

import java.util.HashMap;
import java.util.Map;

/** Delivers events to a remote endpoint; adds the device's description to each. */
public final class RemoteBackend implements DeliveryBackend {
    public PendingEvent decorate(PendingEvent event) {
        // The metadata is copied, so the given event stays unchanged; existing keys with these
        // names are overwritten in the copy.
        Map<String, String> metadata = new HashMap<>(event.metadata);
        metadata.put("sdk-version", String.valueOf(Build.VERSION.SDK_INT));
        metadata.put("model", Build.MODEL);
        metadata.put("manufacturer", Build.MANUFACTURER);
        // Returns a new event with the same name and the extended metadata.
        return new PendingEvent(event.name, metadata);
    }
}

package app.scheduling;

import app.backend.DeliveryBackend;
import app.guard.SyncGuard;

import java.util.Map;
import java.util.logging.Logger;

/** Schedules events on their backend. */
public final class EventScheduler {
    public static final Logger logger = Logger.getLogger(EventScheduler.class.getName());

    public final Map<String, DeliveryBackend> backendRegistry;
    public final SyncGuard guard;

    public EventScheduler(Map<String, DeliveryBackend> backendRegistry, SyncGuard guard) {
        this.backendRegistry = backendRegistry;
        this.guard = guard;
    }
}

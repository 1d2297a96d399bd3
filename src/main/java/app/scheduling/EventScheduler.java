package app.scheduling;

import app.backend.DeliveryBackend;
import app.callback.ScheduleCallback;
import app.emoji.DispatchTask;
import app.guard.SyncGuard;
import app.transport.DeliveryContext;
import app.transport.PendingEvent;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

/** Schedules events on their backend, off the caller's thread. */
public final class EventScheduler {
    public static final Logger logger = Logger.getLogger(EventScheduler.class.getName());

    public final Map<String, DeliveryBackend> backendRegistry;
    public final SyncGuard guard;
    public final Executor executor;

    public EventScheduler(Map<String, DeliveryBackend> backendRegistry, SyncGuard guard, Executor executor) {
        this.backendRegistry = backendRegistry;
        this.guard = guard;
        this.executor = executor;
    }

    public void schedule(DeliveryContext context, PendingEvent event, ScheduleCallback callback) {
        executor.execute(new DispatchTask(this, context, callback, event));
    }
}

/*
 * A task that writes one pending event into the event store as a given delivery attempt, through
 * the scheduler's guard.
 */
package app.jobs;

import app.scheduling.EventScheduler;
import app.store.EventStore;
import app.transport.DeliveryContext;
import app.transport.PendingEvent;

/** Persists an event for delivery, as delivery attempt {@code attempt}. */
public final class CriticalTask implements Runnable {
    public final EventScheduler scheduler;
    public final DeliveryContext context;
    public final PendingEvent event;
    public final int attempt;

    public CriticalTask(EventScheduler scheduler, DeliveryContext context, PendingEvent event, int attempt) {
        this.scheduler = scheduler;
        this.context = context;
        this.event = event;
        this.attempt = attempt;
    }

    @Override
    public void run() {
        ((EventStore) scheduler.guard).persist(context, event, attempt);
    }
}

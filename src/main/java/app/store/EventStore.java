package app.store;

import app.guard.SyncGuard;
import app.jobs.CriticalTask;
import app.transport.DeliveryContext;
import app.transport.PendingEvent;

import java.util.ArrayList;
import java.util.List;

/** Keeps events until they are delivered; writes happen one critical section at a time. */
public final class EventStore implements SyncGuard {
    public final List<Object[]> events = new ArrayList<>();

    public synchronized void runCriticalSection(CriticalTask task) {
        task.run();
    }

    public synchronized void persist(DeliveryContext context, PendingEvent event, int attempt) {
        events.add(new Object[] {context, event, attempt});
    }
}

package app.guard;

/** Guards the event store's critical sections. */
public interface SyncGuard {
}

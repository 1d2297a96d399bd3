/*
 * Runnable that delivers a smoothing deadline to its owning runtime in one of two modes picked by
 * kind. Mode 0 only forwards the deadline; any other kind first clears the owner's
 * smoothingPending flag and then forwards it.
 */
package app.tracking;

public final class DeadlineTask implements Runnable {
    public final int kind;
    public final NativeTrackRuntime owner;
    public final long deadlineMs;

    public DeadlineTask(NativeTrackRuntime owner, long deadlineMs, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.deadlineMs = deadlineMs;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                NativeTrackRuntime owner = this.owner;
                // The deadline is dropped while the owner is suspended or draining.
                if (!owner.suspended && !owner.draining) {
                    owner.onSmoothingDeadline(Long.valueOf(this.deadlineMs));
                }
                return;
            default:
                NativeTrackRuntime owner2 = this.owner;
                // Cleared before the state check, so the flag drops even when the deadline itself
                // is skipped.
                owner2.smoothingPending = false;
                if (!owner2.suspended && !owner2.draining) {
                    owner2.onSmoothingDeadline(Long.valueOf(this.deadlineMs));
                    return;
                }
        }
    }
}

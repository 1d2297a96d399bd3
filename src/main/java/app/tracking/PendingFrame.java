/*
 * Immutable pairing of a KalmanStepFrame with the millisecond deadline at which it is due,
 * compared and hashed by both fields.
 */
package app.tracking;

import kotlin.jvm.internal.Intrinsics;

public final class PendingFrame {
    public final KalmanStepFrame frame;
    public final long deadlineMs;

    public PendingFrame(KalmanStepFrame frame, long deadlineMs) {
        this.frame = frame;
        this.deadlineMs = deadlineMs;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PendingFrame)) return false;
        PendingFrame that = (PendingFrame) other;
        // Frames are compared with null-safe equals, so equality rests on KalmanStepFrame's own
        // equals.
        if (!Intrinsics.areEqual(this.frame, that.frame)) return false;
        return this.deadlineMs == that.deadlineMs;
    }

    @Override
    public final int hashCode() {
        int result = this.frame.hashCode();
        // Long.hashCode folds the high and low 32 bits of deadlineMs together before the value is
        // added.
        result = result * 31 + Long.hashCode(this.deadlineMs);
        return result;
    }

    @Override
    public final String toString() {
        return "PendingFrame(frame=" + this.frame + ", deadlineMs=" + this.deadlineMs + ")";
    }
}

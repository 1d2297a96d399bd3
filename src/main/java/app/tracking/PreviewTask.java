/*
 * Runnable posted for the owning runtime in two modes chosen by kind. Mode 0 turns sensor
 * listening off. Any other kind runs a drain pass: it clears drainScheduled, drains, re-sends the
 * cached preview, and then checks whether the earliest pending smoothing frame's deadline is due.
 * If it is due, the pass cancels scheduled work and hands that deadline to onSmoothingDeadline.
 */
package app.tracking;

import android.os.SystemClock;
import android.util.Log;

import app.result.ResultUtils;

import kotlin.Unit;

import java.util.Map;

import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;

public final class PreviewTask implements Runnable {
    public final int kind;
    public final NativeTrackRuntime owner;

    public PreviewTask(NativeTrackRuntime owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.owner.setSensorListening(false);
                return;
            default:
                NativeTrackRuntime owner = this.owner;
                // Cleared before any early return, so the flag is reset even when the pass below
                // stops.
                owner.drainScheduled.set(false);

                // Nothing further runs while suspended or draining, or when drain(null, false)
                // returns false.
                if (owner.suspended || owner.draining || !owner.drain(null, false)) {
                    return;
                }

                // The cached preview, if any, is re-sent after each drain that succeeds here.
                Map lastPreview = owner.lastPreview;
                if (lastPreview != null) {
                    Object result;
                    try {
                        owner.publisher.publish(lastPreview);
                        result = Unit.INSTANCE;
                    } catch (Throwable t) {
                        // A publish failure is captured as a Result failure instead of
                        // propagating, so the deadline check below still runs.
                        result = ResultKt.createFailure(t);
                    }

                    Throwable error = ResultUtils.exceptionOrNull(result);
                    if (error != null) {
                        // Only the exception's class name is logged, and the task carries on.
                        String simpleName = error.getClass().getSimpleName();
                        StringBuilder sb = new StringBuilder();
                        sb.append("cached preview notification ignored: ");
                        sb.append(simpleName);
                        Log.w("NativeTrackRuntime", sb.toString());
                    }
                }

                FrameWindow window = owner.smoothingWindow;
                if (window != null) {
                    // Only the first pending frame is examined; an empty window leaves pending
                    // null and skips the deadline check.
                    PendingFrame pending = (PendingFrame) CollectionsKt.firstOrNull(window.pending);

                    Long deadlineMs = (pending != null) ? Long.valueOf(pending.deadlineMs) : null;

                    if (deadlineMs != null) {
                        long deadline = deadlineMs.longValue();
                        long currentTime = System.currentTimeMillis();

                        // Due by wall clock when the deadline is at or before now, for example
                        // deadline 1000 and now 1000.
                        boolean timePassed = deadline <= currentTime;
                        boolean isCurrentSample = false;

                        // The sample deadline counts as due once its elapsed-realtime schedule has been reached
                        Long activeDeadlineSample = owner.deadlineSampleMs;
                        if (activeDeadlineSample != null && activeDeadlineSample.longValue() == deadline) {
                            long elapsedRealtime = SystemClock.elapsedRealtime();
                            Long deadlineElapsed = owner.deadlineElapsedMs;
                            // A missing elapsed schedule becomes Long.MAX_VALUE, so this path can
                            // never mark the deadline due.
                            long scheduledElapsed = deadlineElapsed != null ? deadlineElapsed.longValue() : Long.MAX_VALUE;

                            if (scheduledElapsed <= elapsedRealtime) {
                                // For example, with deadline 1000 and now 990 the deadline is not
                                // yet due by wall clock. If deadlineSampleMs is 1000,
                                // deadlineElapsedMs is 500 and elapsedRealtime is 505, it is due
                                // anyway.
                                isCurrentSample = true;
                            }
                        }

                        if (timePassed || isCurrentSample) {
                            Long retryDeadline = owner.retryDeadlineMs;
                            // Retry state is cleared only when it refers to this same deadline; a
                            // retry for another deadline is left in place.
                            if (retryDeadline != null && retryDeadline.longValue() == deadline) {
                                owner.retryDeadlineMs = null;
                                owner.smoothingPending = false;
                            }

                            owner.cancelScheduled();

                            owner.onSmoothingDeadline(deadlineMs);
                        }
                    }
                }
        }
    }
}

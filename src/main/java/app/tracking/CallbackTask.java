/*
 * Runnable carrying one of four deferred actions, picked by kind, in three loosely typed fields
 * whose meaning changes per kind. The actions are a memory report that fires only if the app is
 * still in the background of the same lifecycle generation, a lost-audio-focus notice to
 * VoiceAudioPlugin, a camera capture-sequence completion, and an event dispatch. The fields are
 * cast only when run executes, so a task built with the wrong types for its kind fails with
 * ClassCastException at that point, not at construction.
 */
package app.tracking;

import android.content.Context;
import android.hardware.camera2.CameraCaptureSession;

import camera.CaptureCallbackHolder;
import events.EventDispatcher;
import events.EventTarget;

public final class CallbackTask implements Runnable {
    public final int kind;
    public final Object context;
    public final long generation;
    public final Object reason;

    @Override
    public final void run() {
        // Kind 0 reads context as a Context and reason as a String, and shares foreground and
        // currentGeneration with MemoryReporter through foregroundLock.
        switch (this.kind) {
            case 0:
                long generation = this.generation;
                Context context = (Context) this.context;
                String reason = (String) this.reason;
                boolean shouldReport = false;
                // Only report while still in the background of the same lifecycle generation.
                synchronized (MemoryReporter.foregroundLock) {
                    if (!MemoryReporter.foreground && MemoryReporter.currentGeneration == generation) {
                        shouldReport = true;
                    }
                }
                // The report runs after the lock is released, so the lock is held only for the two
                // reads; trimLevel is passed as null, which the log shows as -1.
                if (shouldReport) {
                    MemoryReporter.reportMainProcessMemory(context, reason, null, generation);
                    return;
                }
                return;
            case 1:
                VoiceAudioPlugin voiceAudioPlugin = (VoiceAudioPlugin) this.context;
                String focusReason = (String) this.reason;
                // The diagnostic goes out before the interruption is handled, with the same reason
                // string.
                voiceAudioPlugin.sendDiagnostic("focus_lost", focusReason);
                voiceAudioPlugin.handleFocusInterrupted(this.generation, focusReason);
                return;
            // Passes reason as the session, -1 as the sequence id and generation as the frame
            // number to the holder's callback.
            case 2:
                ((CaptureCallbackHolder) this.context).callback.onCaptureSequenceCompleted((CameraCaptureSession) this.reason, -1, this.generation);
                return;
            // Any kind other than 0, 1 or 2 lands here, so context must be an EventDispatcher and
            // reason an EventTarget, delivered at generation.
            default:
                ((EventDispatcher) this.context).dispatchAt((EventTarget) this.reason, this.generation);
                return;
        }
    }

    public CallbackTask(Object target, Object argument, long generation, int kind) {
        this.kind = kind;
        this.context = target;
        this.reason = argument;
        this.generation = generation;
    }

    /**
     * Shortcut that always builds the kind 0 memory-report task.
     */
    public CallbackTask(Context context, long generation, String reason) {
        this.kind = 0;
        this.generation = generation;
        this.context = context;
        this.reason = reason;
    }
}

package app.tracking;

import kotlin.jvm.internal.Intrinsics;

/**
 * Runs a TTS progress event on the main handler. kind 0 is done, and completes with true. Kinds
 * 1–3 are errors or stops, and complete with false. Any other kind is a start event.
 */
public final class SpeechEventTask implements Runnable {
    public final int kind;
    public final VoiceAudioPlugin owner;
    public final String utteranceId;

    public SpeechEventTask(VoiceAudioPlugin mainThreadHolder, String utteranceId, int i) {
        this.kind = i;
        this.owner = mainThreadHolder;
        this.utteranceId = utteranceId;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.owner.onUtteranceFinished(this.utteranceId, true);
                return;
            case 1:
                this.owner.onUtteranceFinished(this.utteranceId, false);
                return;
            case 2:
                this.owner.onUtteranceFinished(this.utteranceId, false);
                return;
            case 3:
                this.owner.onUtteranceFinished(this.utteranceId, false);
                return;
            default:
                // Utterance started: only react if it belongs to the current request
                VoiceAudioPlugin mainThreadHolder = this.owner;
                PendingRequest pendingRequest = mainThreadHolder.currentUtterance;
                // A start event is ignored when no request is pending or when its id fails the
                // check against "belrario-" plus the current requestId.
                if (pendingRequest == null || !Intrinsics.areEqual(this.utteranceId, "belrario-" + pendingRequest.requestId)) {
                    return;
                }
                mainThreadHolder.cancelSpeakTimeout();
                return;
        }
    }
}

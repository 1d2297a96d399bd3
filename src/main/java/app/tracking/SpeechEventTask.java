package app.tracking;

/**
 * Runs a TTS progress event on the main handler. kind 0 is done, and completes with true. Kinds
 * 1–3 are errors or stops, and complete with false. Any other kind is a start event.
 */
public final class SpeechEventTask implements Runnable {
    public final int kind;
    public final MainThreadHolder owner;
    public final String utteranceId;

    public SpeechEventTask(MainThreadHolder mainThreadHolder, String utteranceId, int i) {
        this.kind = i;
        this.owner = mainThreadHolder;
        this.utteranceId = utteranceId;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MainThreadHolder.completeCurrentUtterance(this.owner, this.utteranceId, true);
                return;
            case 1:
                MainThreadHolder.completeCurrentUtterance(this.owner, this.utteranceId, false);
                return;
            case 2:
                MainThreadHolder.completeCurrentUtterance(this.owner, this.utteranceId, false);
                return;
            case 3:
                MainThreadHolder.completeCurrentUtterance(this.owner, this.utteranceId, false);
                return;
            default:
                // Utterance started: only react if it belongs to the current request
                MainThreadHolder mainThreadHolder = this.owner;
                PendingRequest pendingRequest = mainThreadHolder.currentUtterance;
                // A start event is ignored when no request is pending or when its id fails the
                // check against "voiceapp-" plus the current requestId.
                if (pendingRequest == null || !W3.h_2.a(this.utteranceId, "voiceapp-" + pendingRequest.requestId)) {
                    return;
                }
                mainThreadHolder.cancelSpeakTimeout();
                return;
        }
    }
}

/*
 * Receives text-to-speech progress callbacks, which the platform may deliver on a background
 * thread. Each one is posted as a SpeechEventTask to the owning plugin's main handler, so the task
 * runs on that handler's looper rather than the caller's thread.
 */
package app.tracking;

import android.speech.tts.UtteranceProgressListener;

public final class SpeechProgressListener extends UtteranceProgressListener {
    public final VoiceAudioPlugin owner;

    public SpeechProgressListener(VoiceAudioPlugin mainThreadHolder) {
        this.owner = mainThreadHolder;
    }

    @Override // android.speech.tts.UtteranceProgressListener
    public final void onDone(String utteranceId) {
        VoiceAudioPlugin mainThreadHolder = this.owner;
        // Kind 0 reports a finished utterance as successful. Kinds 1, 2 and 3 (error, stop, error
        // with code) all report it as unsuccessful, and kind 4 is the start event.
        mainThreadHolder.mainHandler.post(new SpeechEventTask(mainThreadHolder, utteranceId, 0));
    }

    @Override // android.speech.tts.UtteranceProgressListener
    public final void onError(String utteranceId) {
        VoiceAudioPlugin mainThreadHolder = this.owner;
        mainThreadHolder.mainHandler.post(new SpeechEventTask(mainThreadHolder, utteranceId, 1));
    }

    @Override // android.speech.tts.UtteranceProgressListener
    public final void onStart(String utteranceId) {
        VoiceAudioPlugin mainThreadHolder = this.owner;
        mainThreadHolder.mainHandler.post(new SpeechEventTask(mainThreadHolder, utteranceId, 4));
    }

    @Override // android.speech.tts.UtteranceProgressListener
    public final void onStop(String utteranceId, boolean interrupted) {
        VoiceAudioPlugin mainThreadHolder = this.owner;
        // The interrupted flag is not passed on, so a stop is reported the same way as an error.
        mainThreadHolder.mainHandler.post(new SpeechEventTask(mainThreadHolder, utteranceId, 2));
    }

    @Override // android.speech.tts.UtteranceProgressListener
    public final void onError(String utteranceId, int i) {
        VoiceAudioPlugin mainThreadHolder = this.owner;
        mainThreadHolder.mainHandler.post(new SpeechEventTask(mainThreadHolder, utteranceId, 3));
    }
}

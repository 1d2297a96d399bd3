package app.voice;

import android.speech.tts.TextToSpeech;

import app.tracking.VoiceAudioPlugin;

/** An engine's init status on the main thread; ignored once the engine has been replaced. */
public final class TtsCallback implements Runnable {
    public final VoiceAudioPlugin plugin;
    public final W3.p_2 engineRef;
    public final int status;

    public TtsCallback(VoiceAudioPlugin plugin, W3.p_2 engineRef, int status) {
        this.plugin = plugin;
        this.engineRef = engineRef;
        this.status = status;
    }

    @Override
    public void run() {
        if (engineRef.a == plugin.tts) {
            plugin.onTtsInitialized(status == TextToSpeech.SUCCESS);
        }
    }
}

package app.voice;

import android.speech.tts.TextToSpeech;

import app.tracking.VoiceAudioPlugin;

import kotlin.jvm.internal.Ref;

/** An engine's init status on the main thread; ignored once the engine has been replaced. */
public final class TtsCallback implements Runnable {
    public final VoiceAudioPlugin plugin;
    public final Ref.ObjectRef engineRef;
    public final int status;

    public TtsCallback(VoiceAudioPlugin plugin, Ref.ObjectRef engineRef, int status) {
        this.plugin = plugin;
        this.engineRef = engineRef;
        this.status = status;
    }

    @Override
    public void run() {
        if (engineRef.element == plugin.tts) {
            plugin.onTtsInitialized(status == TextToSpeech.SUCCESS);
        }
    }
}

package app.audio;

import android.media.AudioManager;

import app.tracking.VoiceAudioPlugin;

/** An audio mode change on the main thread: a ringing phone sets the plugin's suppression. */
public final class AudioModeCallback implements Runnable {
    public final VoiceAudioPlugin plugin;
    public final int mode;

    public AudioModeCallback(VoiceAudioPlugin plugin, int mode, int kind) {
        this.plugin = plugin;
        this.mode = mode;
    }

    @Override
    public void run() {
        String current = mode == AudioManager.MODE_RINGTONE ? "ringtone" : null;
        if (plugin.updateSuppression(current, current != null)) {
            plugin.sendDiagnostic("mode_observed", current);
        }
    }
}

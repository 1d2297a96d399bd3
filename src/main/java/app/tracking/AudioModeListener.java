/*
 * Forwards each audio mode change from AudioManager to the plugin's main handler as an
 * AudioModeCallback carrying the raw mode value.
 */
package app.tracking;

import android.media.AudioManager;

import app.audio.AudioModeCallback;

public final class AudioModeListener implements AudioManager.OnModeChangedListener {
  public AudioModeListener(VoiceAudioPlugin service) {
    this.service = service;
  }

  public final VoiceAudioPlugin service;

  @Override
  public void onModeChanged(int mode) {
    VoiceAudioPlugin plugin = service;
    plugin.mainHandler.post(new AudioModeCallback(plugin, mode, 1));
  }
}

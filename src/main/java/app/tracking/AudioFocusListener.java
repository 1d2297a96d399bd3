/*
 * Turns system audio-focus changes into a status string and hands it to the plugin's main-thread
 * handler as a CallbackTask, along with the focus token fixed at construction. Handling therefore
 * runs on the main thread rather than on the thread that delivered the change.
 */
package app.tracking;

import android.media.AudioManager;
import android.os.Handler;

import common.TextUtil;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
  public AudioFocusListener(VoiceAudioPlugin service, long focusToken) {
    this.service = service;
    this.focusToken = focusToken;
  }

  public final VoiceAudioPlugin service;

  public final long focusToken;

  @Override
  public void onAudioFocusChange(int focusChange) {
    // Only AUDIOFOCUS_GAIN returns early, and nothing is posted for it.
    if (focusChange == AudioManager.AUDIOFOCUS_GAIN) return;

    // Known losses become can_duck, transient or loss; any other code goes through
    // TextUtil.prefixed with "focus_".
    String status = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
            ? "can_duck"
            : (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ? "transient" : (focusChange == AudioManager.AUDIOFOCUS_LOSS ? "loss" : TextUtil.prefixed(focusChange, "focus_")));
    VoiceAudioPlugin plugin = service;
    Handler handler = plugin.mainHandler;
    long token = focusToken;
    handler.post(new CallbackTask(plugin, status, token, 1));
  }
}

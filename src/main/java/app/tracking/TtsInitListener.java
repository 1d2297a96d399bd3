/*
 * Passes the text-to-speech engine's init status, together with the shared callback holder, to the
 * plugin's main handler as a TtsCallback, so handling runs on the main thread.
 */
package app.tracking;

import app.voice.TtsCallback;

import kotlin.jvm.internal.Ref;

public final class TtsInitListener implements android.speech.tts.TextToSpeech.OnInitListener {
  public TtsInitListener(VoiceAudioPlugin service, Ref.ObjectRef callback) {
    this.service = service;
    this.callback = callback;
  }

  public final VoiceAudioPlugin service;

  public final Ref.ObjectRef callback;

  @Override
  public void onInit(int status) {
    VoiceAudioPlugin plugin = service;
    plugin.mainHandler.post(new TtsCallback(plugin, callback, status));
  }
}

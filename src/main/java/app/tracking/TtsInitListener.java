package app.tracking;

import app.voice.TtsCallback;

public final class TtsInitListener implements android.speech.tts.TextToSpeech.OnInitListener {
  public TtsInitListener(VoiceAudioPlugin service, W3.p_2 callback) {
    this.service = service;
    this.callback = callback;
  }

  public final VoiceAudioPlugin service;

  public final W3.p_2 callback;

  @Override
  public void onInit(int status) {
    VoiceAudioPlugin plugin = service;
    plugin.mainHandler.post(new TtsCallback(plugin, callback, status));
  }
}

/*
 * Reacts to the system broadcast sent when audio output is about to become noisy, such as
 * headphones being unplugged, and reports it to the owning plugin as an interrupted focus.
 */
package app.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

public final class BecomingNoisyReceiver extends BroadcastReceiver {
    public final VoiceAudioPlugin owner;
    public final long startTime;

    public BecomingNoisyReceiver(VoiceAudioPlugin mainThreadHolder, long startTime) {
        this.owner = mainThreadHolder;
        this.startTime = startTime;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        // Other actions are ignored. The diagnostic goes out before the interruption handler runs,
        // and both use the reason "becoming_noisy"; the handler also gets the start time captured
        // at construction.
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            this.owner.sendDiagnostic("focus_lost", "becoming_noisy");
            this.owner.handleFocusInterrupted(this.startTime, "becoming_noisy");
        }
    }
}

/*
 * Static one-call wrappers around Android framework APIs for notification channels, audio focus,
 * vibration, foreground services, receiver registration and network requests. Each method passes
 * its arguments to a single platform call and adds only fixed values, so no state is kept between
 * calls.
 */
package app.tracking;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.os.VibrationEffect;

public abstract class AndroidServices {
    public static NotificationChannel createNotificationChannel(String title) {
        // Every channel built here has the same fixed id, so repeated calls describe one channel;
        // IMPORTANCE_NONE is the lowest importance level.
        return new NotificationChannel("geolocator_channel_01", title, NotificationManager.IMPORTANCE_NONE);
    }

    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder() {
        return new AudioFocusRequest.Builder(3);
    }

    public static AudioFocusRequest.Builder withWillPauseWhenDucked(AudioFocusRequest.Builder builder) {
        return builder.setWillPauseWhenDucked(true);
    }

    public static VibrationEffect createWaveformEffect(long[] timings, int[] amplitudes) {
        // A repeat index of -1 plays the waveform once without looping; the platform requires
        // timings and amplitudes of equal length.
        return VibrationEffect.createWaveform(timings, amplitudes, -1);
    }

    public static void setPublicLockscreenVisibility(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static void registerPrivateReceiver(Context context, BecomingNoisyReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, 4);
    }

    public static void abandonAudioFocus(AudioManager audioManager, AudioFocusRequest request) {
        audioManager.abandonAudioFocusRequest(request);
    }

    public static void requestNetworkWithTimeout(ConnectivityManager connectivityManager, NetworkRequest request, ConnectivityManager.NetworkCallback callback) {
        // The third argument is a timeout in milliseconds: if no network matches within 5000 ms,
        // the callback's onUnavailable is invoked.
        connectivityManager.requestNetwork(request, callback, 5000);
    }

    public static void requestAudioFocus(AudioManager audioManager, AudioFocusRequest request) {
        audioManager.requestAudioFocus(request);
    }
}

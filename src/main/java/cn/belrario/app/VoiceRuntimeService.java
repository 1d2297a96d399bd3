/*
 * Hosts a voice runtime that stays alive only while the tracking process uses it. On creation it
 * records itself in a weak static reference and binds to LocationService. Being unbound, started
 * or destroyed all stop it. onDestroy releases the binding and clears the static reference only if
 * that reference still points at this instance.
 */
package cn.belrario.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.lang.ref.WeakReference;

import app.tracking.LocalBinder;
import app.tracking.VoiceServiceConnection;

public final class VoiceRuntimeService extends Service {
    /**
     * Held weakly so the static field does not keep a destroyed service reachable; get may return
     * null.
     */
    public static WeakReference<VoiceRuntimeService> instanceRef;

    public final LocalBinder binder = new LocalBinder();

    /** Ties this service to the tracking process's service: a dead or null binding stops it. */
    public final VoiceServiceConnection connection;

    public VoiceRuntimeService() {
        connection = new VoiceServiceConnection(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("VoiceRuntimeService", "Voice runtime bound by tracking process");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        stopSelf();
        Log.i("VoiceRuntimeService", "Voice runtime unbound by tracking process");
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instanceRef = new WeakReference<>(this);
        // Flag 0 binds without auto-creating LocationService, so the connection only fires if that
        // service is already running.
        bindService(new Intent(this, LocationService.class), connection, 0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start request is stopped at once and is not restarted by the system, so only a binding
        // keeps the service running.
        stopSelfResult(startId);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopSelf();
        unbindService(connection);
        VoiceRuntimeService current = instanceRef != null ? instanceRef.get() : null;
        // The identity check stops an older instance being destroyed from clearing a newer
        // instance's reference.
        if (current == this) {
            instanceRef = null;
        }
        super.onDestroy();
    }
}

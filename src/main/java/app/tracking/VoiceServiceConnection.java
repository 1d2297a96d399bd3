/*
 * Watches a binding held by VoiceRuntimeService and stops that service when the binding dies,
 * returns a null binder or disconnects. A successful connection takes no action and keeps nothing.
 */
package app.tracking;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.belrario.app.VoiceRuntimeService;

import java.lang.ref.WeakReference;

public final class VoiceServiceConnection implements ServiceConnection {
    public final VoiceRuntimeService service;

    public VoiceServiceConnection(VoiceRuntimeService voiceRuntimeService) {
        this.service = voiceRuntimeService;
    }

    /**
     * onBindingDied, onNullBinding and onServiceDisconnected each call stopSelf on the service
     * given to the constructor.
     */
    @Override // android.content.ServiceConnection
    public final void onBindingDied(ComponentName name) {
        WeakReference weakReference = VoiceRuntimeService.instanceRef;
        this.service.stopSelf();
    }

    @Override // android.content.ServiceConnection
    public final void onNullBinding(ComponentName name) {
        WeakReference weakReference = VoiceRuntimeService.instanceRef;
        this.service.stopSelf();
    }

    /**
     * Connecting leaves the service running; the binder is not stored.
     */
    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        WeakReference weakReference = VoiceRuntimeService.instanceRef;
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName name) {
        WeakReference weakReference = VoiceRuntimeService.instanceRef;
        this.service.stopSelf();
    }
}

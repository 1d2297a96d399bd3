/*
 * Tracks the activity's binding to the tracking service. On connect it wraps the binder in a
 * Messenger, resends client message 1 and restarts preview location if needed. On disconnect or a
 * dead binding it marks preview location for restart and reports "service_disconnected" before
 * recovering.
 */
package app.tracking;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

import cn.belrario.app.MainActivity;

import common.ActivityRunnable;

public final class TrackingServiceConnection implements ServiceConnection {
    public final MainActivity activity;

    public TrackingServiceConnection(MainActivity activity) {
        this.activity = activity;
    }

    @Override // android.content.ServiceConnection
    public final void onBindingDied(ComponentName name) {
        MainActivity mainActivity = this.activity;
        mainActivity.markPreviewLocationForRestart();
        mainActivity.notifyTrackingBridgeDisconnected("service_disconnected");
        mainActivity.unbindTrackingService();
        // After a dead binding the old binding is dropped first. A new bind only happens if the
        // activity still wants the bridge.
        if (mainActivity.shouldKeepTrackingBridgeBound()) {
            mainActivity.bindTrackingService();
        }
    }

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        MainActivity mainActivity = this.activity;
        // A null binder leaves the messenger null and trackingServiceBound false, but the client
        // message and the preview restart are still attempted.
        mainActivity.trackingServiceMessenger = binder != null ? new Messenger(binder) : null;
        mainActivity.trackingServiceBound = mainActivity.trackingServiceMessenger != null;
        mainActivity.sendTrackingClientMessage(1);
        mainActivity.restartPreviewLocationIfNeeded();
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName name) {
        MainActivity mainActivity = this.activity;
        mainActivity.trackingServiceMessenger = null;
        mainActivity.markPreviewLocationForRestart();
        mainActivity.notifyTrackingBridgeDisconnected("service_disconnected");
        // Unlike onBindingDied, this keeps the binding and schedules an activity task on the
        // bridge handler after 500 ms.
        mainActivity.trackingBridgeHandler.postDelayed(new ActivityRunnable(28, mainActivity), 500L);
    }
}

/*
 * Exposes a Messenger binder so that bound clients can send messages to this service. Incoming
 * messages are handled by ServiceMessageHandler on the main looper.
 */
package cn.belrario.app;

import kotlin.jvm.internal.Intrinsics;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;

import app.tracking.ServiceMessageHandler;

public final class NativeTrackUploadService extends Service {
    public final Messenger messenger = new Messenger(new ServiceMessageHandler(this, Looper.getMainLooper(), 1));

    @Override
    public IBinder onBind(Intent intent) {
        IBinder binder = messenger.getBinder();
        Intrinsics.checkNotNullExpressionValue(binder, "getBinder(...)");
        return binder;
    }
}

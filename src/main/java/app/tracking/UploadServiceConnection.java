/*
 * Sends one upload request to the tracking service once the binding connects. Failures go to the
 * same completion call that the reply handler uses. The caller supplies the request bundle and the
 * reply messenger, and the service answers through replyTo on that messenger. The Ref holders and
 * result are passed unchanged to completeNativeTrackUpload, so every completion route works on the
 * same shared objects.
 */
package app.tracking;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import cn.belrario.app.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref;

/**
 * Binds for a single upload request. Each failure path here completes with accepted=false and
 * remainingPoints -1 through completeNativeTrackUpload.
 */
public final class UploadServiceConnection implements ServiceConnection {
    public final Ref.BooleanRef completed;
    public final Ref.ObjectRef completeTrackUpload;
    public final MethodChannel.Result result;
    public final Handler timeoutHandler;
    public final Ref.ObjectRef uploadResultListener;
    public final Messenger uploadResultMessenger;
    public final Ref.BooleanRef uploadResultSeen;
    public final MainActivity activity;
    public final Bundle requestData;

    public UploadServiceConnection(Messenger messenger, Bundle bundle, Ref.BooleanRef completed, Handler handler, Ref.ObjectRef completeTrackUpload, Ref.BooleanRef uploadResultSeen, MainActivity mainActivity, MethodChannel.Result result, Ref.ObjectRef uploadResultListener) {
        this.uploadResultMessenger = messenger;
        this.requestData = bundle;
        this.completed = completed;
        this.timeoutHandler = handler;
        this.completeTrackUpload = completeTrackUpload;
        this.uploadResultSeen = uploadResultSeen;
        this.activity = mainActivity;
        this.result = result;
        this.uploadResultListener = uploadResultListener;
    }

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName name, IBinder service) {
        try {
            // The message uses what=1 and carries the caller's bundle. replyTo is set before
            // sending so the service can answer through uploadResultMessenger.
            Message message = Message.obtain(null, 1);
            message.replyTo = this.uploadResultMessenger;
            message.setData(this.requestData);
            new Messenger(service).send(message);
        } catch (Exception unused) {
            Map map = MapsKt.mapOf(new Pair("accepted", Boolean.FALSE), new Pair("remainingPoints", -1));
            MainActivity.completeNativeTrackUpload(this.completed, this.timeoutHandler, this.completeTrackUpload, this.uploadResultSeen, this.activity, this.result, this.uploadResultListener, map);
        }
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName name) {
        // A disconnect reports failure through the same call, passing the same shared completed
        // and uploadResultSeen refs as the reply path, whether or not a reply has already arrived.
        Map map = MapsKt.mapOf(new Pair("accepted", Boolean.FALSE), new Pair("remainingPoints", -1));
        MainActivity.completeNativeTrackUpload(this.completed, this.timeoutHandler, this.completeTrackUpload, this.uploadResultSeen, this.activity, this.result, this.uploadResultListener, map);
    }
}

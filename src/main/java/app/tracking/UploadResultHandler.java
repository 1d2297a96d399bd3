/*
 * Receives the tracking service's reply to one upload request on the given looper and passes it to
 * completeNativeTrackUpload, together with that request's shared state. The Ref holders let this
 * handler and any other completion path given the same objects share the completed and seen flags
 * and the listener references.
 */
package app.tracking;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.belrario.app.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref;

public final class UploadResultHandler extends Handler {
    public final Ref.BooleanRef completed;
    public final Ref.ObjectRef completeTrackUpload;
    public final MethodChannel.Result result;
    public final Handler timeoutHandler;
    public final Ref.ObjectRef uploadResultListener;
    public final Ref.BooleanRef uploadResultSeen;
    public final MainActivity activity;

    public UploadResultHandler(Ref.BooleanRef completed, Handler handler, Ref.ObjectRef completeTrackUpload, Ref.BooleanRef uploadResultSeen, MainActivity mainActivity, MethodChannel.Result result, Ref.ObjectRef uploadResultListener, Looper looper) {
        super(looper);
        this.completed = completed;
        this.timeoutHandler = handler;
        this.completeTrackUpload = completeTrackUpload;
        this.uploadResultSeen = uploadResultSeen;
        this.activity = mainActivity;
        this.result = result;
        this.uploadResultListener = uploadResultListener;
    }

    @Override // android.os.Handler
    public final void handleMessage(Message message) {
        // The reply bundle becomes a map with four keys: accepted, remainingPoints, attempted and
        // noUploadablePoints. Absent keys read as Bundle defaults, false for booleans and 0 for
        // the int. So an empty reply gives accepted=false with remainingPoints 0, unlike the -1
        // that the connection failure paths report.
        MainActivity.completeNativeTrackUpload(this.completed, this.timeoutHandler, this.completeTrackUpload, this.uploadResultSeen, this.activity, this.result, this.uploadResultListener, MapsKt.mapOf(new Pair("accepted", Boolean.valueOf(message.getData().getBoolean("accepted"))), new Pair("remainingPoints", Integer.valueOf(message.getData().getInt("remainingPoints"))), new Pair("attempted", Boolean.valueOf(message.getData().getBoolean("attempted"))), new Pair("noUploadablePoints", Boolean.valueOf(message.getData().getBoolean("noUploadablePoints")))));
    }
}

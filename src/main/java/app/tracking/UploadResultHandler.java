package app.tracking;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.belrario.app.MainActivity;

import io.flutter.plugin.common.MethodChannel;

/**
 * Receives the upload service's reply on the given looper and completes the pending upload call
 * with the reported values.
 */
public final class UploadResultHandler extends Handler {
    public final W3.m_2 $completed$delegate;
    public final W3.p_2 $completeTrackUpload;
    public final MethodChannel.Result $result;
    public final Handler $timeoutHandler;
    public final W3.p_2 $uploadResultListener;
    public final W3.m_2 $uploadResultSeen$delegate;
    public final MainActivity this$0;

    public UploadResultHandler(W3.m_2 completed, Handler handler, W3.p_2 completeTrackUpload, W3.m_2 uploadResultSeen, MainActivity mainActivity, MethodChannel.Result result, W3.p_2 uploadResultListener, Looper looper) {
        super(looper);
        this.$completed$delegate = completed;
        this.$timeoutHandler = handler;
        this.$completeTrackUpload = completeTrackUpload;
        this.$uploadResultSeen$delegate = uploadResultSeen;
        this.this$0 = mainActivity;
        this.$result = result;
        this.$uploadResultListener = uploadResultListener;
    }

    @Override // android.os.Handler
    public final void handleMessage(Message message) {
        // Missing bundle keys read as defaults: false for booleans and 0 for remainingPoints. An
        // empty reply therefore yields accepted=false with 0 points remaining, not the -1 used on
        // connection failures. This map carries four keys, while the failure maps carry two.
        MainActivity.uploadNativeTrack$complete(this.$completed$delegate, this.$timeoutHandler, this.$completeTrackUpload, this.$uploadResultSeen$delegate, this.this$0, this.$result, this.$uploadResultListener, I3.x_2.f(new H3.h_2("accepted", Boolean.valueOf(message.getData().getBoolean("accepted"))), new H3.h_2("remainingPoints", Integer.valueOf(message.getData().getInt("remainingPoints"))), new H3.h_2("attempted", Boolean.valueOf(message.getData().getBoolean("attempted"))), new H3.h_2("noUploadablePoints", Boolean.valueOf(message.getData().getBoolean("noUploadablePoints")))));
    }
}

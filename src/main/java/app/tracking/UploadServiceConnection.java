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

/**
 * Binds for a single upload request. Each failure path here completes with accepted=false and
 * remainingPoints -1 through uploadNativeTrack$complete.
 */
public final class UploadServiceConnection implements ServiceConnection {
    public final W3.m_2 $completed$delegate;
    public final W3.p_2 $completeTrackUpload;
    public final MethodChannel.Result $result;
    public final Handler $timeoutHandler;
    public final W3.p_2 $uploadResultListener;
    public final Messenger $uploadResultMessenger;
    public final W3.m_2 $uploadResultSeen$delegate;
    public final MainActivity this$0;
    public final Bundle requestData;

    public UploadServiceConnection(Messenger messenger, Bundle bundle, W3.m_2 completed, Handler handler, W3.p_2 completeTrackUpload, W3.m_2 uploadResultSeen, MainActivity mainActivity, MethodChannel.Result result, W3.p_2 uploadResultListener) {
        this.$uploadResultMessenger = messenger;
        this.requestData = bundle;
        this.$completed$delegate = completed;
        this.$timeoutHandler = handler;
        this.$completeTrackUpload = completeTrackUpload;
        this.$uploadResultSeen$delegate = uploadResultSeen;
        this.this$0 = mainActivity;
        this.$result = result;
        this.$uploadResultListener = uploadResultListener;
    }

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName name, IBinder service) {
        try {
            // Message what=1 carries requestData. replyTo is the messenger the service answers on.
            Message message = Message.obtain(null, 1);
            message.replyTo = this.$uploadResultMessenger;
            message.setData(this.requestData);
            new Messenger(service).send(message);
        } catch (Exception unused) {
            Map map = I3.x_2.f(new H3.h_2("accepted", Boolean.FALSE), new H3.h_2("remainingPoints", -1));
            MainActivity.uploadNativeTrack$complete(this.$completed$delegate, this.$timeoutHandler, this.$completeTrackUpload, this.$uploadResultSeen$delegate, this.this$0, this.$result, this.$uploadResultListener, map);
        }
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName name) {
        // This receives the same completed and uploadResultSeen delegates as UploadResultHandler,
        // so that shared state governs completion.
        Map map = I3.x_2.f(new H3.h_2("accepted", Boolean.FALSE), new H3.h_2("remainingPoints", -1));
        MainActivity.uploadNativeTrack$complete(this.$completed$delegate, this.$timeoutHandler, this.$completeTrackUpload, this.$uploadResultSeen$delegate, this.this$0, this.$result, this.$uploadResultListener, map);
    }
}

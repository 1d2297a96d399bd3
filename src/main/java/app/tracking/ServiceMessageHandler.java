/*
 * Handles messages for three receivers selected by kind. For the location service it registers and
 * unregisters client messengers. For the upload service it turns a request bundle into an upload
 * job whose result goes back to the sender's messenger. For the login activity it reacts only to
 * message 1.
 */
package app.tracking;

import android.app.Service;
import android.content.Context;
import android.os.Looper;
import android.os.Messenger;

import app.util.shared.ErrorLog;

import cn.belrario.app.LocationService;
import cn.belrario.app.NativeTrackUploadService;

import com.cmic.gen.sdk.view.GenLoginAuthActivity;

import kotlin.text.StringsKt;

// kind: 0 定位服务, 1 轨迹上传服务, 其他 登录页
public final class ServiceMessageHandler extends android.os.Handler {

  public final int kind;

  public final Object target;

  public ServiceMessageHandler(Service service, Looper looper, int kind) {
    super(looper);
    this.kind = kind;
    this.target = service;
  }

  public ServiceMessageHandler(GenLoginAuthActivity activity) {
    super();
    this.kind = 2;
    // The activity is held weakly so that pending messages do not keep it alive; messages that
    // arrive after it is gone are ignored.
    this.target = new java.lang.ref.WeakReference<>(activity);
  }

  @Override
  public void handleMessage(android.os.Message message) {
    switch (kind) {
      default:
        try {
          GenLoginAuthActivity activity = (GenLoginAuthActivity)((java.lang.ref.WeakReference)target).get();
          if (activity == null) return;
          if (message.what != 1) return;
          activity.n();
          activity.c.setClickable(true);
          activity.p.setClickable(true);
        } catch (Exception e) {
          // Exceptions are recorded in the shared error list and printed, not rethrown.
          ErrorLog.errors.add(e);
          e.printStackTrace();
        }
        break;
      case 0:
        LocationService service = (LocationService)target;
        switch (message.what) {
          case 1:
            Messenger replyTo = message.replyTo;
            if (replyTo != null) {
              service.clientMessengers.add(replyTo);
              // diagnosticClientCount mirrors the list size after each add or remove, and the
              // health report reads it.
              service.diagnosticClientCount = service.clientMessengers.size();
              // Registration also sends the new client a buffer dirty event straight away.
              service.sendBufferDirtyEvent(replyTo);
            }
            break;
          case 2:
            Messenger replyTo2 = message.replyTo;
            if (replyTo2 != null) {
              service.clientMessengers.remove(replyTo2);
              service.diagnosticClientCount = service.clientMessengers.size();
            }
            break;
          default:
            super.handleMessage(message);
        }
        break;
      case 1:
        Messenger replyMessenger = message.replyTo;
        // A request without a reply messenger or a trackId is dropped and gets no reply.
        if (replyMessenger == null) {
          return;
        }
        String trackId = message.getData().getString("trackId");
        if (trackId == null) return;
        // A missing requestId or ended reads as 0 or false, which are the Bundle defaults.
        long requestId = message.getData().getLong("requestId");
        boolean ended = message.getData().getBoolean("ended");
        String authToken = message.getData().getString("authToken");
        String apiBaseUrl = message.getData().getString("apiBaseUrl");
        Long userId = message.getData().containsKey("userId") ? Long.valueOf(message.getData().getLong("userId")) : null;
        String authToken2 = authToken == null || StringsKt.isBlank(authToken) ? null : authToken;
        String apiBaseUrl2 = apiBaseUrl == null || StringsKt.isBlank(apiBaseUrl) ? null : apiBaseUrl;
        app.tracking.UploadConfiguration inlineConfig = null;
        // An inline configuration is built only when userId is present and the token and base URL
        // are both non-blank; otherwise null is passed.
        if (userId != null && authToken2 != null && apiBaseUrl2 != null) {
          inlineConfig = new app.tracking.UploadConfiguration(trackId, userId, apiBaseUrl, authToken);
        }
        NativeTrackUploaderHolder holder = NativeTrackUploader.holder;
        Context applicationContext = ((NativeTrackUploadService)this.target).getApplicationContext();
        NativeTrackUploader uploader = holder.getInstance(applicationContext);
        // The store is opened before the upload that uses it is scheduled.
        uploader.trackStore.ensureOpen();
        ResultReplier replier = new ResultReplier(this, replyMessenger, requestId);

        // The track id is passed in both of the first two positions, and the replier answers the
        // sender tagged with requestId.
        uploader.scheduleUpload(trackId, trackId, ended, null, inlineConfig, replier);
        break;
    }
  }
}

/*
 * Receives messages from the tracking service on the given looper, parses their event JSON and
 * sends it to the Flutter location stream as a map.
 */
package app.tracking;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.belrario.app.MainActivity;

import app.common.LogUtil;

import io.flutter.plugin.common.EventChannel;

import org.json.JSONObject;

public final class TrackingMessageHandler extends Handler {
    public final MainActivity activity;

    public TrackingMessageHandler(MainActivity activity, Looper looper) {
        super(looper);
        this.activity = activity;
    }

    @Override // android.os.Handler
    public final void handleMessage(Message msg) {
        MainActivity activity = this.activity;
        // Only what == 3 is handled here; any other code goes to the default Handler behaviour.
        if (msg.what != 3) {
            super.handleMessage(msg);
            return;
        }
        Bundle data = msg.getData();
        String eventJson;
        // A missing bundle or a missing "eventJson" string drops the message without logging.
        if (data == null || (eventJson = data.getString("eventJson")) == null) {
            return;
        }
        try {
            EventChannel.EventSink eventSink = activity.locationEventSink;
            // With no active listener the parsed event is discarded. Parse or conversion failures
            // are logged as warnings rather than thrown, so one bad payload does not stop later
            // messages.
            if (eventSink != null) {
                eventSink.success(activity.jsonObjectToMap(new JSONObject(eventJson)));
            }
        } catch (Exception exception) {
            LogUtil.logWarning("Unable to dispatch tracking event: ", exception.getMessage(), "MainActivity");
        }
    }
}

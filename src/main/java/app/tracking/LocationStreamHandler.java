/*
 * Connects the Flutter location event stream to the activity's tracking-service binding. Listening
 * stores the sink on the activity and then either signals or binds the service. Cancelling clears
 * the sink and unbinds.
 */
package app.tracking;

import cn.belrario.app.MainActivity;

import io.flutter.plugin.common.EventChannel;

public final class LocationStreamHandler implements EventChannel.StreamHandler {
    public final MainActivity activity;

    public LocationStreamHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override // io.flutter.plugin.common.EventChannel.StreamHandler
    public final void onCancel(Object obj) {
        MainActivity mainActivity = this.activity;
        mainActivity.locationEventSink = null;
        mainActivity.unbindTrackingService();
    }

    @Override // io.flutter.plugin.common.EventChannel.StreamHandler
    public final void onListen(Object obj, EventChannel.EventSink eventSink) {
        MainActivity mainActivity = this.activity;
        mainActivity.locationEventSink = eventSink;
        // A non-null messenger means the service is already connected, so only client message 1 is
        // sent instead of binding a second time.
        if (mainActivity.trackingServiceMessenger != null) {
            mainActivity.sendTrackingClientMessage(1);
        } else {
            mainActivity.bindTrackingService();
        }
    }
}

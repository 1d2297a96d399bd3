/*
 * Links the Flutter screenshot event stream to the activity's monitoring. onListen stores the sink
 * and then refreshes monitoring; onCancel clears the sink and then stops it.
 */
package app.tracking;

import cn.belrario.app.MainActivity;

import io.flutter.plugin.common.EventChannel;

public final class ScreenshotStreamHandler implements EventChannel.StreamHandler {
    public final MainActivity activity;

    public ScreenshotStreamHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override // io.flutter.plugin.common.EventChannel.StreamHandler
    public final void onCancel(Object obj) {
        MainActivity mainActivity = this.activity;
        mainActivity.screenshotEventSink = null;
        mainActivity.stopScreenshotMonitoring();
    }

    @Override // io.flutter.plugin.common.EventChannel.StreamHandler
    public final void onListen(Object obj, EventChannel.EventSink eventSink) {
        MainActivity mainActivity = this.activity;
        // The sink is stored before updateScreenshotMonitoring runs, so that method runs with the
        // new listener already set.
        mainActivity.screenshotEventSink = eventSink;
        mainActivity.updateScreenshotMonitoring();
    }
}

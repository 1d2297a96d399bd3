/*
 * Passes the platform's screen-capture callback on to MainActivity's static notifyScreenshotTaken,
 * using the activity this listener was built with.
 */
package app.tracking;

import android.app.Activity;

import cn.belrario.app.MainActivity;

public final class ScreenCaptureListener implements Activity.ScreenCaptureCallback {
    public final MainActivity activity;

    public ScreenCaptureListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override // android.app.Activity.ScreenCaptureCallback
    public final void onScreenCaptured() {
        MainActivity.notifyScreenshotTaken(this.activity);
    }
}

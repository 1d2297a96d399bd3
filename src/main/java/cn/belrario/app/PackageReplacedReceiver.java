/*
 * Resumes an active tracking session after the app is updated. On the package-replaced broadcast
 * it asks TrackingSessionRecovery to recover with the reason package_replaced, then logs the
 * boolean outcome.
 */
package cn.belrario.app;

import app.core.TrackingSessionRecovery;

import kotlin.jvm.internal.Intrinsics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class PackageReplacedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) return;
        Context appContext = context.getApplicationContext();
        if (appContext == null) return;

        String action = intent != null ? intent.getAction() : null;
        // areEqual accepts a null action, so a missing intent or action falls through without
        // triggering recovery.
        if (Intrinsics.areEqual(action, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            boolean result = TrackingSessionRecovery.recoverActiveTrackingSession(
                    appContext,
                    "package_replaced",
                    true
            );
            Log.i("PackageReplacedReceiver", "Active tracking recovery requested after update: " + result);
        }
    }
}

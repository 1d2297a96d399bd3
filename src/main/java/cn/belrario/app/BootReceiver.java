/*
 * Restarts an active tracking session once the device has powered on. The receiver accepts the
 * standard boot-completed broadcast and two quick-boot power-on variants. For any of them it asks
 * TrackingSessionRecovery to recover the session and logs the boolean result.
 */
package cn.belrario.app;

import app.core.TrackingSessionRecovery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) return;
        Context appContext = context.getApplicationContext();
        if (appContext == null) return;

        Set<String> bootActions = SetsKt.setOf(new String[]{
                Intent.ACTION_BOOT_COMPLETED,
                "android.intent.action.QUICKBOOT_POWERON",
                "com.htc.intent.action.QUICKBOOT_POWERON"
        });
        // A null intent gives a null action, which is not in the set, so nothing is recovered.
        String action = intent != null ? intent.getAction() : null;
        if (CollectionsKt.contains(bootActions, action)) {
            boolean result = TrackingSessionRecovery.recoverActiveTrackingSession(
                    appContext,
                    "device_boot",
                    true
            );
            Log.i("BootReceiver", "Active tracking recovery requested after boot: " + result);
        }
    }
}

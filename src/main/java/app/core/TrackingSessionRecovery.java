/*
 * Restarts the location service for the tracking session stored as active, after checking location
 * permissions and that the session has not changed. The session is read from the native location
 * database twice, around a call to RecoveryScheduler.scheduleRecovery. Only an unchanged session
 * id and generation lead on to a process-state mark and a service start. Every failure path logs
 * under TAG and returns false.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import app.tracking.AndroidServices;
import app.tracking.NativeLocationDatabase;
import app.tracking.TrackingSession;

import kotlin.jvm.internal.Intrinsics;

import cn.belrario.app.LocationService;
import app.tracking.NativeLocationDatabaseHolder;

public abstract class TrackingSessionRecovery {
    private static final String TAG = "TrackingServiceStarter";

    /**
     * Returns true only when the service start returns without throwing. The background flag adds
     * the background location check on API 29 and later; reason feeds only the logs, the state
     * mark and an intent extra.
     */
    public static boolean recoverActiveTrackingSession(Context context, String reason, boolean background) {
        Intrinsics.checkNotNullParameter(context, "context");
        Context applicationContext = context.getApplicationContext();
        NativeLocationDatabaseHolder holder = NativeLocationDatabase.holder;
        Intrinsics.checkNotNull(applicationContext);
        NativeLocationDatabase database = holder.getDatabase(applicationContext);
        final TrackingSession activeSession;
        try {
            activeSession = database.getActiveSession();
        } catch (Exception e) {
            Log.e(TAG, "Unable to read active tracking session for recovery: ".concat(reason), e);
            return false;
        }
        if (activeSession == null) {
            return false;
        }
        // Any result other than 0 for fine location stops recovery.
        if (PermissionHelper.checkPermission(applicationContext, "android.permission.ACCESS_FINE_LOCATION") != 0) {
            Log.w(TAG, "Skip active tracking recovery without location permission: ".concat(reason));
            return false;
        }
        if (background && Build.VERSION.SDK_INT >= 29 && PermissionHelper.checkPermission(applicationContext, "android.permission.ACCESS_BACKGROUND_LOCATION") != 0) {
            Log.w(TAG, "Skip background tracking recovery without always-location permission: ".concat(reason));
            return false;
        }
        // Scheduling runs before the second read, so it also happens for requests that then turn
        // out stale.
        RecoveryScheduler.scheduleRecovery(applicationContext);
        final TrackingSession activeSession2;
        try {
            activeSession2 = database.getActiveSession();
        } catch (Exception e) {
            Log.e(TAG, "Unable to verify active tracking session for recovery: ".concat(reason), e);
            return false;
        }
        // Only recover if the session did not change in the meantime
        if (activeSession2 == null || !activeSession2.sessionId.equals(activeSession.sessionId) || activeSession2.generation != activeSession.generation) {
            Log.i(TAG, "Skip stale active tracking recovery request: ".concat(reason));
            return false;
        }
        // Stored as the summary "phase=recovery_entry;extra=reason=<reason>", which
        // listProcessExitReasons can later report for this process.
        ProcessExitDiagnostics.markProcessState(applicationContext, "recovery_entry", "reason=".concat(reason));
        final Intent intent = new Intent(applicationContext, (Class<?>) LocationService.class);
        intent.setAction("cn.belrario.app.action.ENSURE_ACTIVE_SESSION");
        intent.putExtra("nativeSessionId", activeSession2.sessionId);
        intent.putExtra("sessionGeneration", activeSession2.generation);
        intent.putExtra("recoveryReason", reason);
        try {
            // From API 26 the service is started as a foreground service.
            if (Build.VERSION.SDK_INT >= 26) {
                AndroidServices.startForegroundService(applicationContext, intent);
            } else {
                applicationContext.startService(intent);
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Unable to recover active tracking session (" + reason + "): " + e.getMessage());
            return false;
        }
    }
}

/*
 * Builds diagnostic event maps and hands them to the running LocationService. broadcastNativeEvent
 * sends a map straight to the live service instance. postDiagnosticEvent wraps a map in a
 * BackgroundTask and runs it on the service's diagnostic handler or a fallback executor.
 * migrateBufferFromPrefs moves legacy preference events into the native database and reports the
 * outcome through one of these two methods. All of them rely on static LocationService state:
 * activeInstanceRef, appContext and the diagnostic handler.
 */
package app.tracking;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import cn.belrario.app.LocationService;

import java.lang.ref.Reference;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class NativeDiagnostics {
    public static void broadcastNativeEvent(String sessionId, Map<String, Object> details) {
        Map<String, Object> payload = MapsKt.mutableMapOf(
                new Pair("_nativeDiagnosticName", "track_native_android_service"),
                new Pair("_nativeReceivedAtMs", System.currentTimeMillis()));
        // details is merged after the two default keys, so it can overwrite them; the session id,
        // added last, overrides any _nativeSessionId already in details.
        payload.putAll(details);
        if (sessionId != null) {
            payload.put("_nativeSessionId", sessionId);
        }
        // If no service is referenced, or the reference has been cleared, the payload is dropped
        // without error.
        Reference activeRef = LocationService.activeInstanceRef;
        if (activeRef != null) {
            LocationService service = (LocationService) activeRef.get();
            if (service != null) {
                service.broadcastEvent(payload);
            }
        }
    }

    public static void postDiagnosticEvent(String eventName, Map extras, String sessionId) {
        Map data = MapsKt.mutableMapOf(
                new Pair("_nativeDiagnosticName", eventName));
        data.putAll(extras);
        // With no explicit session id, the service's requested diagnostic session id is used only
        // while its tracking components are not yet initialized; otherwise the event carries no
        // session id.
        if (sessionId == null) {
            Reference ref = LocationService.activeInstanceRef;
            LocationService svc = ref != null ? (LocationService) ref.get() : null;
            sessionId = (svc == null || svc.trackingComponentsInitialized)
                    ? null
                    : svc.diagnosticRequestedSessionId;
        }
        if (sessionId != null) {
            data.put("_nativeSessionId", sessionId);
        }
        android.content.Context ctx = LocationService.appContext;
        // Without an application context the event is dropped; migrateBufferFromPrefs is what sets
        // this context.
        if (ctx != null) {
            BackgroundTask runnable = new BackgroundTask(4, ctx, data);
            Reference ref = LocationService.activeInstanceRef;
            LocationService svc = ref != null ? (LocationService) ref.get() : null;
            if (svc != null) {
                Handler handler = svc.diagnosticHandler;
                // Handler.post returns false when the looper is exiting, and that case also sends
                // the task to the fallback executor.
                if (handler != null && handler.post(runnable)) {
                    return;
                }
            }
            // No live handler accepted the post, so use the fallback executor
            LocationService.diagnosticFallback.execute(runnable);
        }
    }

    public static void migrateBufferFromPrefs(Context context) {
        // Keep a reference to the application context for later diagnostic posts
        LocationService.appContext = context.getApplicationContext();
        try {
            NativeLocationDatabaseHolder holder = NativeLocationDatabase.holder;
            Context appCtx = context.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(appCtx, "getApplicationContext(...)");
            NativeLocationDatabase db = holder.getDatabase(appCtx);
            LegacyMigrationResult result = db.migrateLegacyPreferenceEvents();
            if (result == null) return;
            int migratedCount = result.migratedCount;
            int skippedCount = result.skippedCount;
            // A diagnostic is posted only when at least one event was migrated or skipped; a
            // result with both counts at 0 sends nothing.
            if (migratedCount > 0 || skippedCount > 0) {
                postDiagnosticEvent("track_native_android_service",
                        MapsKt.mapOf(
                                new Pair("phase", "buffer_migrated_from_prefs"),
                                new Pair("migratedCount", migratedCount),
                                new Pair("skippedCount", skippedCount)
                        ), null);
            }
        } catch (Exception e) {
            String msg = e.getMessage();
            Log.w("LocationService", "\u26a0\ufe0f SQLite \u539f\u751f\u7f13\u51b2\u521d\u59cb\u5316\u5931\u8d25: " + msg);
            String errorMsg = e.getMessage();
            if (errorMsg == null) errorMsg = "unknown";
            broadcastNativeEvent(null, MapsKt.mapOf(
                    new Pair("phase", "buffer_db_init_failed"),
                    new Pair("error", errorMsg)));
        }
    }
}

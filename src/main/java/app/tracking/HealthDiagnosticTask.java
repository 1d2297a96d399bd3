/*
 * Sends a periodic health report for an active tracking session. Each run gathers the session, the
 * service's callback counters, lease and wake-lock flags, provider and permission state, power
 * modes, and snapshots from the native track runtime and the uploader. It then posts all of them
 * as one diagnostic event tagged with the session id. The task reposts itself on the service's
 * diagnostic handler every 60 seconds, whether or not the report succeeded.
 */
package app.tracking;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.PowerManager;

import cn.belrario.app.LocationService;

import java.util.Map;
import app.core.PermissionHelper;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class HealthDiagnosticTask implements Runnable {
  public HealthDiagnosticTask(LocationService service) {
    this.service = service;
  }

  public final LocationService service;

  @Override
  public void run() { 
      try {
        // 获取当前会话
        TrackingSession currentSession = service.currentTrackingSession;
        
        // No report is sent when there is no session or once the session reaches ENDED, but the
        // task still reschedules.
        if (currentSession != null && !currentSession.state.equals("ENDED")) {
          NativeTrackRuntime runtime = service.nativeTrackRuntime;
          Map<String, Object> runtimeState = runtime != null ? runtime.stateMap : null;
          Map runtimeSnapshot = MapsKt.emptyMap();

          if (runtimeState != null) {
            // Runtime state that belongs to a different session is dropped, so a report never
            // mixes in another session's data; the snapshot then stays an empty map.
            if (Intrinsics.areEqual(runtimeState.get("sessionId"), currentSession.sessionId)) {
              runtimeSnapshot = runtimeState;
            }
          }

          NativeTrackUploaderHolder holder = NativeTrackUploader.holder;
          Context appContext = service.getApplicationContext();
          
          NativeTrackUploader uploader = holder.getInstance(appContext);
          Map<String, Object> uploadState = uploader.observations;
          
          // The uploader's observations get the same session check: a mismatched or absent id
          // yields an empty map.
          if (!Intrinsics.areEqual(uploadState.get("sessionId"), currentSession.sessionId)) {
            uploadState = null;
          }
          Map uploadSnapshot = uploadState != null ? uploadState : MapsKt.emptyMap();

          PowerManager powerManager = null;
          Object systemService = service.getSystemService(Context.POWER_SERVICE);
          // If the system returns no PowerManager, powerSave and deviceIdle are both reported as
          // false.
          if (systemService instanceof PowerManager) {
              powerManager = (PowerManager) systemService;
          }

          NativeDiagnostics.postDiagnosticEvent(
            "track_android_health",
            MapsKt.mapOf(
              new Pair("nativeSessionId", currentSession.sessionId),
              new Pair("state", currentSession.state),
              new Pair("sessionCreatedAtMs", currentSession.createdAtMs),
              new Pair("serviceCreatedElapsedMs", service.serviceCreatedElapsedMs),
              new Pair("callbackCount", service.diagnosticCallbackCount.get()),
              new Pair("callbackCounterScope", "service_instance"),
              new Pair("lastCallbackEnteredAtMs", service.diagnosticLastCallbackAt),
              new Pair("lastJournalSeq", service.diagnosticLastJournalSeq),
              new Pair("clientCount", service.diagnosticClientCount),
              new Pair("listenerAlive", service.locationListener != null),
              new Pair("foregroundLeaseActive", service.foregroundLeaseActive),
              new Pair("wakeLockHeld", service.wakeLock != null && service.wakeLock.isHeld()),
              new Pair("gpsProviderEnabled", service.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)),
              new Pair("fineLocationGranted", PermissionHelper.checkPermission(service.getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED),
              new Pair("powerSave", powerManager != null && powerManager.isPowerSaveMode()),
              new Pair("deviceIdle", powerManager != null && powerManager.isDeviceIdleMode()),
              new Pair("runtime", runtimeSnapshot),
              new Pair("upload", uploadSnapshot),
              new Pair("diagnosticWriteFailures", LocationService.diagnosticWriteFailures.get())
            ),
            currentSession.sessionId
          );
        }
    } catch (Exception e) {
      // Any failure while building or posting the report counts toward the static failure counter,
      // which itself appears in the next successful report.
      LocationService.diagnosticWriteFailures.incrementAndGet();
    } finally {
      final Handler diagnosticHandler = service.diagnosticHandler;
      // Clearing the service's diagnosticHandler ends the loop after the current run.
      if (diagnosticHandler != null) {
        diagnosticHandler.postDelayed(this, 60_000L);
      }
    }
  }
}

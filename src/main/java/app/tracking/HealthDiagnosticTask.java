package app.tracking;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.PowerManager;

import app.util.shared.SharedLock;

import cn.belrario.app.LocationService;

import java.util.Map;

/**
 * Posts a health snapshot for the active tracking session, then reschedules itself 60 seconds
 * later on the service's diagnostic handler.
 */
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
        
        // With no session, or an ENDED one, nothing is posted, but the finally block still
        // reschedules, so polling continues.
        if (currentSession != null && !currentSession.state.equals("ENDED")) {
          NativeTrackRuntime runtime = service.nativeTrackRuntime;
          Map<String, Object> runtimeState = runtime != null ? runtime.stateMap : null;
          Map runtimeSnapshot = I3.u_2.a;

          // runtimeSnapshot keeps its default unless a runtime exists, has a state map, and that
          // map passes the sessionId check against the current session.
          if (runtimeState != null) {
            if (W3.h_2.a(runtimeState.get("sessionId"), currentSession.sessionId)) {
              runtimeSnapshot = runtimeState;
            }
          }

          SharedLock sharedUploader = NativeTrackUploader.sharedHelper;
          Context appContext = service.getApplicationContext();
          
          NativeTrackUploader uploader = sharedUploader.getInstance(appContext);
          Map<String, Object> uploadState = uploader.observations;
          
          // Upload state that fails the sessionId check is dropped, so it is never reported under
          // this session's id.
          if (!W3.h_2.a(uploadState.get("sessionId"), currentSession.sessionId)) {
            uploadState = null;
          }
          Map uploadSnapshot = uploadState != null ? uploadState : I3.u_2.a;

          // getSystemService can return null or another type; powerSave and deviceIdle then report
          // false.
          PowerManager powerManager = null;
          Object systemService = service.getSystemService(Context.POWER_SERVICE);
          if (systemService instanceof PowerManager) {
              powerManager = (PowerManager) systemService;
          }

          NativeDiagnostics.postDiagnosticEvent(
            "track_android_health",
            I3.x_2.f(
              new H3.h_2("nativeSessionId", currentSession.sessionId),
              new H3.h_2("state", currentSession.state),
              new H3.h_2("sessionCreatedAtMs", currentSession.createdAtMs),
              new H3.h_2("serviceCreatedElapsedMs", service.serviceCreatedElapsedMs),
              new H3.h_2("callbackCount", service.diagnosticCallbackCount.get()),
              new H3.h_2("callbackCounterScope", "service_instance"),
              new H3.h_2("lastCallbackEnteredAtMs", service.diagnosticLastCallbackAt),
              new H3.h_2("lastJournalSeq", service.diagnosticLastJournalSeq),
              new H3.h_2("clientCount", service.diagnosticClientCount),
              new H3.h_2("listenerAlive", service.locationListener != null),
              new H3.h_2("foregroundLeaseActive", service.foregroundLeaseActive),
              new H3.h_2("wakeLockHeld", service.wakeLock != null && service.wakeLock.isHeld()),
              new H3.h_2("gpsProviderEnabled", service.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)),
              new H3.h_2("fineLocationGranted", N2.u5.a(service.getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED),
              new H3.h_2("powerSave", powerManager != null && powerManager.isPowerSaveMode()),
              new H3.h_2("deviceIdle", powerManager != null && powerManager.isDeviceIdleMode()),
              new H3.h_2("runtime", runtimeSnapshot),
              new H3.h_2("upload", uploadSnapshot),
              new H3.h_2("diagnosticWriteFailures", LocationService.diagnosticWriteFailures.get())
            ),
            currentSession.sessionId
          );
        }
    } catch (Exception e) {
      // Any failure while collecting or posting is counted and swallowed; the next snapshot
      // reports the running total.
      LocationService.diagnosticWriteFailures.incrementAndGet();
    } finally {
      // Rescheduling happens even after a failure; a null diagnosticHandler ends the loop.
      final Handler diagnosticHandler = service.diagnosticHandler;
      if (diagnosticHandler != null) {
        diagnosticHandler.postDelayed(this, 60_000L);
      }
    }
  }
}

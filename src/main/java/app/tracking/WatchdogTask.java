/*
 * Runs the location watchdog every 30 seconds on the main handler. A failure is logged and posted
 * as a watchdog_failed diagnostic carrying the error message, or unknown if there is none.
 */
package app.tracking;

import android.util.Log;

import cn.belrario.app.LocationService;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class WatchdogTask implements Runnable {
  public WatchdogTask(LocationService service) {
    this.service = service;
  }

  public final LocationService service;

  @Override
  public void run() {
    LocationService locationService = service;
    try {
      locationService.runLocationWatchdog();
    } catch (Exception e) {
      Log.w("LocationService", "\u26a0\ufe0f \u5b9a\u4f4d\u4fdd\u6d3b watchdog \u6267\u884c\u5931\u8d25: " + e.getMessage());
      NativeDiagnostics.postDiagnosticEvent(
        "track_native_android_service",
        MapsKt.mapOf(
          new Pair("phase", "watchdog_failed"),
          new Pair("error", e.getMessage() != null ? e.getMessage() : "unknown")
        ),
        locationService.currentNativeSessionId
      );
    } finally {
      // The task reposts only while the service accepts location events, so clearing that flag
      // stops the loop after this run.
      if (locationService.acceptingLocationEvents) {
        locationService.mainHandler.postDelayed(this, 30_000L);
      }
    }
  }
}

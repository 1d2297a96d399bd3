/*
 * Every 5 seconds on the service's main handler, broadcasts a sync tick for a live native session
 * and then triggers a native track upload.
 */
package app.tracking;

import cn.belrario.app.LocationService;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class NativeSyncTask implements Runnable {
  public NativeSyncTask(LocationService service) {
    this.service = service;
  }

  public final LocationService service;

  @Override
  public void run() {
    LocationService locationService = service;
    try {
      String sessionId = locationService.currentNativeSessionId;
      String sessionState = locationService.currentSessionState;
      // The tick is skipped when no session id or state is set, or when the state is ENDED.
      if (sessionId != null && sessionState != null && !sessionState.equals("ENDED")) {
        Map<String, Object> payload = MapsKt.mapOf(
          new Pair("_nativeSyncTick", Boolean.TRUE),
          new Pair("_nativeSessionId", sessionId),
          new Pair("_nativeSessionState", sessionState),
          new Pair("_nativeReceivedAtMs", System.currentTimeMillis())
        );
        locationService.broadcastEvent(payload);
        locationService.uploadNativeTrack();
      }
    } finally {
      // The task is reposted in finally, so the 5-second cycle continues even if the broadcast or
      // the upload throws.
      locationService.mainHandler.postDelayed(this, 5_000L);
    }
  }
}

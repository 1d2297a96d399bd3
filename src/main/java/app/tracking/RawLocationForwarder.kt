/*
 * Receives platform location callbacks and turns each one into a diagnostic record. Each callback
 * is stamped with wall-clock and elapsed time and gets an id built from the service's session id
 * and an atomic sequence. Under the service's location lock, the callback is dropped if the
 * service is not accepting events, recorded as rejected, or sent to Flutter and recorded as
 * accepted. The record is built inside the lock and persisted after the lock is released. Provider
 * enable and disable events are only logged.
 */
package app.tracking

import android.location.Location
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import cn.belrario.app.LocationService
import android.location.LocationListener

/**
 * RawLocationForwarder — collects raw Location callbacks into diagnostic + flutter channels.
 */
class RawLocationForwarder(val service: LocationService) : LocationListener {

    override fun onLocationChanged(location: Location) {
        val callbackWallMs = System.currentTimeMillis()
        val callbackElapsedMs = SystemClock.elapsedRealtime()
        // These counters are updated before the lock and the acceptance check, so they also count
        // callbacks that are later dropped.
        service.diagnosticLastCallbackAt = callbackWallMs
        service.diagnosticCallbackCount.incrementAndGet()
        val sessionId = service.currentNativeSessionId ?: "unknown"
        // The id is session, elapsed time and sequence joined by colons, for example
        // "unknown:123456:7" when no native session id is set.
        val rawPointId =
            "$sessionId:$callbackElapsedMs:${service.rawCaptureSequence.incrementAndGet()}"
        val diagnostic = synchronized(service.locationEventLock) {
            val handlingElapsedMs = SystemClock.elapsedRealtime()
            // This measures how long the callback waited for the lock; it is clamped so it is
            // never negative.
            val callbackLatencyMs =
                (handlingElapsedMs - callbackElapsedMs).coerceAtLeast(0L)
            if (!service.acceptingLocationEvents) {
                // A null result means no diagnostic is persisted for this callback.
                return@synchronized null
            }
            service.lastRawLocationCallbackWallMs = callbackWallMs
            val rejection = service.trackingLocationRejectionReason(location)
            if (rejection != null) {
                return@synchronized service.buildRawLocationDiagnostic(
                    location = location,
                    rawPointId = rawPointId,
                    callbackWallMs = callbackWallMs,
                    callbackElapsedMs = callbackElapsedMs,
                    handlingElapsedMs = handlingElapsedMs,
                    callbackLatencyMs = callbackLatencyMs,
                    outcome = "rejected",
                    rejectionReason = rejection
                )
            }
            // Verbose logging is throttled to at most one line per 10 seconds of wall-clock time.
            if (callbackWallMs - service.lastVerboseLocationLogWallMs >= 10_000L) {
                service.lastVerboseLocationLogWallMs = callbackWallMs
                Log.i(
                    "LocationService",
                    "📍 原生位置回调：provider=${location.provider} acc=${location.accuracy} " +
                        "speed=${location.speed} lat=${location.latitude} lng=${location.longitude}"
                )
            }
            val sendResult = service.sendLocationToFlutter(location)
            // The sequence is null if the key is absent or its value is not a Number.
            val flutterSeq = (sendResult["_nativeSeq"] as? Number)?.toLong()
            service.buildRawLocationDiagnostic(
                location = location,
                rawPointId = rawPointId,
                callbackWallMs = callbackWallMs,
                callbackElapsedMs = callbackElapsedMs,
                handlingElapsedMs = handlingElapsedMs,
                callbackLatencyMs = callbackLatencyMs,
                outcome = "accepted",
                flutterSequence = flutterSeq
            )
        }
        // Persistence runs outside the synchronized block, so it does not hold the location lock.
        diagnostic?.let { service.persistRawLocationDiagnostic(it) }
    }

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {
        Log.i("LocationService", "✅ provider 已启用：$provider")
    }
    override fun onProviderDisabled(provider: String) {
        android.util.Log.w("LocationService", "⚠️ provider 已关闭：$provider")
    }
}

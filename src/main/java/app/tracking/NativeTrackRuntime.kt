package app.tracking

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import bridge.TrackEventSink
import cn.belrario.app.LocationService
import app.util.shared.GeoMath
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.core.GeoDistance
import util.PendingFormalPointCodec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min

/**
 * Turns journaled native location events into formal track points, keeping the
 * filter, smoothing window and checkpoint in step with each committed event.
 */
class NativeTrackRuntime(
    context: Context,
    val handler: Handler,
    @JvmField val publisher: TrackEventSink,
) {
    /**
     * Time of the barometer sample behind barometerAltitude; drain uses the reading only when a
     * fix's timestamp lies from 2 s before to 5 s after this value.
     */
    @JvmField var barometerSampleTimeMs: Long = 0L
    /**
     * Cleared together with barometerAltitude and elevationOffset whenever sensor listening is
     * turned off.
     */
    @JvmField var rawBarometerAltitude: Double? = null
    /**
     * Added to a barometer reading to give the altitude fed to the filter. It is first set to GPS
     * altitude minus barometer altitude, then nudged 2% toward GPS. While it is null the barometer
     * is not used, and commits report elevation mode 1 instead of 2.
     */
    var elevationOffset: Double? = null
    /**
     * Fix timestamp of the last calibration; drift correction of elevationOffset waits at least 15
     * s after it.
     */
    var lastElevationTimeMs: Long = 0L
    /**
     * Session and track the loaded checkpoint belongs to; drain reloads all runtime state when a
     * different session is drained, and the boundary and deadline paths do nothing while these are
     * null.
     */
    var sessionId: String? = null
    var trackId: String? = null
    /**
     * Holds filter steps awaiting confirmation; its earliest pending deadline drives
     * scheduleSmoothingDeadline, and serializeCheckpoint stores it under "smoothingWindow".
     */
    @JvmField var smoothingWindow: FrameWindow? = null
    /**
     * Sequence through which the stored checkpoint already covers journal events that may not yet
     * be deleted; the next drain deletes them before reading new events.
     */
    var pendingAckThroughSeq: Long? = null
    @JvmField var draining = false
    /**
     * Key "session|stage|exception" and elapsed time of the last diagnostic, used to throttle
     * repeats and to detect recovery at the end of drain.
     */
    var lastErrorKey: String? = null
    var lastErrorElapsedMs: Long = 0L
    /**
     * While true, scheduleDrain posts nothing, and a drain that stops after a full batch does not
     * schedule a follow-up.
     */
    @JvmField var suspended = false
    /**
     * Retry state for a failed smoothing release: at most one 1 s retry is posted per deadline,
     * and the state is cleared once a release commits or the earliest deadline changes.
     */
    @JvmField var smoothingPending = false
    @JvmField var retryDeadlineMs: Long? = null
    /**
     * Wall-clock deadline last scheduled and the elapsed-clock time it was mapped to, so
     * rescheduling the same deadline keeps its due time even if the wall clock is changed.
     */
    @JvmField var deadlineSampleMs: Long? = null
    @JvmField var deadlineElapsedMs: Long? = null
    var scheduledTask: Runnable? = null
    /**
     * Last preview that carried a position; cleared when the phase changes, on session load and
     * after a state change is committed.
     */
    @JvmField var lastPreview: Map<String, Any?>? = null
    var sensorRegistered = false
    @JvmField var barometerAltitude: Double? = null
    /**
     * Source of sessions and of the journal of pending location events, read by sequence and
     * deleted once committed.
     */
    val sessionStore = NativeLocationDatabase.getInstance(context)
    /**
     * Durable store for the track: each commit writes the checkpoint JSON, new points, totals and
     * points of interest together.
     */
    @JvmField val trackStore = NativeTrackStore(context)
    val filter = LocationFilter()
    /**
     * Whole runtime state as JSON: phase, processedSeq, filter snapshot, smoothing window,
     * section, distance, climb, descent, altitude anchor, min, max, last position and time,
     * deferred point, auto point index and per-event altitude sources. Rollbacks replace the
     * object wholesale from a saved string.
     */
    @JvmField var checkpoint = JSONObject()

    /**
     * Diagnostic snapshot; mergeState always swaps in a new immutable map, so a reader on another
     * thread sees one complete version.
     */
    @Volatile @JvmField
    var stateMap: Map<String, @JvmSuppressWildcards Any?> = mapOf("draining" to false, "errorCount" to 0L)
    /**
     * Set by scheduleDrain so that only one drain task is posted at a time.
     */
    @JvmField val drainScheduled = AtomicBoolean(false)
    /**
     * No time zone is set, so recorded times use the device's default zone and carry no offset.
     */
    val timestampFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US)
    val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    @JvmField var defaultScale = 1.0
    /**
     * Registered with sensorManager only while the session is recording, with callbacks delivered
     * on handler.
     */
    val sensorListener = PressureListener(this)

    /**
     * Turns confirmed filter outputs into formal points. Each output's journal sequence comes from
     * the text after the last colon of its event key (for "abc:42", 42) and selects the altitude
     * source recorded for that event. Any deferred point is appended first, so at most one point
     * is ever deferred. A point with original GPS altitude is appended at once. One without it is
     * deferred when a previous committed position exists, and dropped otherwise.
     */
    @Throws(JSONException::class)
    fun emitConfirmedPoints(
        confirmed: List<Output>,
        points: ArrayList<CommittedPoint>,
        pois: ArrayList<AutoPoi>,
        flushProcessedSeq: Long,
        hasOriginalGpsAltitude: Boolean,
        usingBarometer: Boolean,
    ) {
        for (point in confirmed) {
            val originalSeq = point.eventKey?.substringAfterLast(':')?.toLongOrNull()
                ?: throw IllegalStateException("confirmed point lacks original sequence")
            val stored = checkpoint.optJSONObject("formalPointAltitudeSources")
                ?.optJSONObject(originalSeq.toString())
            val storedHasOriginal = stored?.get("hasOriginalGpsAltitude") as? Boolean
            val storedUsingBarometer = stored?.get("usingBarometer") as? Boolean
            // Once a smoothing window exists, validateSmoothingCheckpoint guarantees recorded
            // sources for its pending events, so a missing or mistyped source here aborts the
            // whole transaction instead of falling back.
            val windowActive = checkpoint.has("smoothingWindow") || (smoothingWindow?.pending?.size ?: 0) > 0
            // For example, with flushProcessedSeq 42, an unrecorded output for seq 42 takes the
            // caller's flags, while one for seq 40 counts as having GPS altitude and no barometer.
            val source = if (storedHasOriginal != null && storedUsingBarometer != null) {
                FormalPointAltitudeSource(storedHasOriginal, storedUsingBarometer)
            } else if (windowActive) {
                if (stored != null) {
                    throw IllegalStateException("RTS formal point altitude source has invalid type")
                }
                throw IllegalStateException("RTS formal point is missing original altitude source")
            } else {
                // Without a recorded source only the event being flushed carries its own flags.
                FormalPointAltitudeSource(
                    if (originalSeq == flushProcessedSeq) hasOriginalGpsAltitude else true,
                    if (originalSeq == flushProcessedSeq) usingBarometer else false,
                )
            }

            // A deferred point is published as soon as the next confirmed point arrives.
            val pendingJson = checkpoint.optJSONObject("pendingFormalPoint")
            var pending: PendingFormalPoint? = null
            if (pendingJson != null) {
                // The key is removed before decoding, so a deferred point that fails to decode is
                // discarded, not retried.
                checkpoint.remove("pendingFormalPoint")
                pending = PendingFormalPointCodec.decode(pendingJson)
            }
            if (pending != null) {
                appendFormalPoint(pending, points, pois)
            }

            val rounded = String.format(Locale.US, "%.6f", point.longitude).toDouble()
            val roundedLat = String.format(Locale.US, "%.6f", point.latitude).toDouble()
            val formal = PendingFormalPoint(
                originalSeq,
                point.timeMs,
                point.speedMps,
                point.altitudeM,
                rounded,
                roundedLat,
                point.smoothAltitudeM,
                point.elevationState,
                source.usingBarometer,
            )

            // Unlike the check in appendFormalPoint, this ignores the section, so a point just
            // after a section change can still be deferred.
            val hasContinuousContext =
                checkpoint.optLong("lastTime", 0L) > 0L &&
                    optFiniteDouble(checkpoint, "lastLat") != null &&
                    optFiniteDouble(checkpoint, "lastLon") != null
            val shouldDefer = hasContinuousContext && !source.hasOriginalGpsAltitude
            if (source.hasOriginalGpsAltitude || shouldDefer) {
                if (shouldDefer) {
                    checkpoint.put(
                        "pendingFormalPoint",
                        JSONObject()
                            .put("nativeSeq", originalSeq)
                            .put("timeMs", point.timeMs)
                            .put("speedMps", point.speedMps)
                            .put("altitudeM", point.altitudeM)
                            .put("longitude", rounded)
                            .put("latitude", roundedLat)
                            .put("smoothAltitudeM", point.smoothAltitudeM)
                            .put("elevationState", point.elevationState ?: JSONObject.NULL)
                            .put("usingBarometer", source.usingBarometer)
                    )
                    // A deferred point still updates the live speed, although its totals wait
                    // until it is appended.
                    checkpoint.put("speed", point.speedMps)
                } else {
                    appendFormalPoint(formal, points, pois)
                }
            }
        }
    }

    fun cancelScheduled() {
        scheduledTask?.let { handler.removeCallbacks(it) }
        scheduledTask = null
    }

    /**
     * Mutates the live checkpoint before encoding it. When there is no window, any earlier
     * "smoothingWindow" entry is left in place.
     */
    @Throws(JSONException::class)
    fun serializeCheckpoint(phase: String): String {
        checkpoint.put("phase", phase).put("filter", JSONObject(filter.saveState()))
        smoothingWindow?.let { checkpoint.put("smoothingWindow", JSONObject(it.toMap())) }
        return checkpoint.toString()
    }

    /**
     * Folds one formal point into the running totals, then queues it for commit. It may start a
     * new section, adds distance from the last point of the same section, counts climb and descent
     * against an altitude anchor, updates min and max, and records the position. An identical
     * position in the same section adds no point.
     */
    @Throws(JSONException::class)
    fun appendFormalPoint(
        formal: PendingFormalPoint,
        points: ArrayList<CommittedPoint>,
        pois: ArrayList<AutoPoi>,
    ) {
        val speed = formal.speedMps
        checkpoint.put("speed", speed)
        val section = checkpoint.optInt("section")
        val lastTime = checkpoint.optLong("lastTime", 0L)
        // Defaults to the current section, so a checkpoint without this key still counts as
        // continuous.
        val lastFormalSection = checkpoint.optInt("lastFormalSection", section)
        // Requires the last point to be in the same section; after a pause markFormalSection and
        // the section increment break this, so the first point after resuming adds no distance.
        val continuousContext = lastTime > 0L && lastFormalSection == section &&
            optFiniteDouble(checkpoint, "lastLat") != null &&
            optFiniteDouble(checkpoint, "lastLon") != null
        val candidateDistance = if (continuousContext) {
            GeoDistance.distanceMeters(
                optFiniteDouble(checkpoint, "lastLat")!!,
                optFiniteDouble(checkpoint, "lastLon")!!,
                formal.latitude,
                formal.longitude,
            )
        } else {
            0.0
        }
        val timeMs = formal.timeMs
        // Example: lastContinuityTime 1,000,000 and timeMs 1,061,000 give a gap of 61,000 ms, so
        // longGap is true; 100 m or more of movement then opens a new section.
        val lastContinuityTime = checkpoint.optLong("lastContinuityTime", lastTime)
        val longGap = lastContinuityTime > 0L && timeMs - lastContinuityTime >= 60000L
        // A long pause followed by a large jump starts a new section.
        if (longGap && candidateDistance >= 100.0) {
            checkpoint.put("section", checkpoint.optInt("section") + 1)
        }
        val currentSection = checkpoint.optInt("section")
        // Updated before the duplicate check, so repeated identical fixes keep refreshing
        // continuity and prevent a long gap.
        checkpoint.put("lastContinuityTime", timeMs)
        val mappedLon = formal.longitude
        val mappedLat = formal.latitude
        var elevationState = formal.elevationState
        if (continuousContext) {
            val lastLat = optFiniteDouble(checkpoint, "lastLat")!!
            val lastLon = optFiniteDouble(checkpoint, "lastLon")!!
            // Positions are the six-decimal rounded values, so fixes that round to the same place
            // count as repeats.
            if (lastFormalSection == currentSection && lastLat == mappedLat && lastLon == mappedLon) {
                // Same position again: only an elevation reset is carried forward.
                if (elevationState != 1) return
                checkpoint.remove("anchor")
                checkpoint.put("pendingElevationState", 1)
                return
            }
        }
        // Example: 150 m after a 70 s gap opens a section and adds 0 m; 150 m after 10 s adds 150
        // m.
        checkpoint.put(
            "distance",
            checkpoint.optDouble("distance", 0.0) + if (longGap && candidateDistance >= 100.0) 0.0 else candidateDistance,
        )
        // State 2 skips all altitude bookkeeping and leaves a pending reset for a later point. Any
        // other state consumes the pending reset and becomes 1 if one was waiting.
        val elevationHeld = elevationState == 2
        if (elevationHeld) {
            elevationState = 2
        } else if (checkpoint.optInt("pendingElevationState", 0) == 1) {
            elevationState = 1
        }
        if (!elevationHeld) {
            checkpoint.remove("pendingElevationState")
        }
        val altitude = formal.smoothAltitudeM
        if (elevationState != 2) {
            // A reset or a long gap drops the anchor, so the next altitude starts a new anchor and
            // climb or descent does not span the gap.
            if (elevationState == 1 || longGap) {
                checkpoint.remove("anchor")
            }
            val anchor = optFiniteDouble(checkpoint, "anchor")
            // Hysteresis is 2 m with barometer and 4 m without. Example: anchor 100 m, GPS
            // altitude 104.5 m adds 4.5 m climb and moves the anchor; a later 103 m is within 4 m
            // and changes nothing.
            if (anchor != null && abs(altitude - anchor) >= (if (formal.usingBarometer) 2.0 else 4.0)) {
                val key = if (altitude > anchor) "climb" else "descent"
                val previous = checkpoint.optDouble(key, 0.0)
                checkpoint.put(key, abs(altitude - anchor) + previous)
                checkpoint.put("anchor", altitude)
            } else if (anchor == null) {
                checkpoint.put("anchor", altitude)
            }
            // Min and max use the smoothed altitude, not the raw fix altitude.
            val maxAltitude = optFiniteDouble(checkpoint, "max") ?: altitude
            checkpoint.put("max", max(maxAltitude, altitude))
            val minAltitude = optFiniteDouble(checkpoint, "min") ?: altitude
            checkpoint.put("min", min(minAltitude, altitude))
        }
        checkpoint
            .put("lastFormalSection", currentSection)
            .put("lastLat", mappedLat)
            .put("lastLon", mappedLon)
            .put("lastTime", timeMs)
        val recordedAt = timestampFormat.format(Date(timeMs))
        // The point keeps the raw fix altitude alongside the smoothed altitude used for the
        // totals.
        points.add(
            CommittedPoint(
                formal.nativeSeq,
                recordedAt,
                speed,
                formal.altitudeM,
                mappedLon,
                mappedLat,
                currentSection,
                altitude,
                elevationState,
            )
        )

        // Automatic point of interest for every completed kilometre.
        if ((checkpoint.optInt("autoPoiIndex") + 1) * 1000 < checkpoint.optDouble("distance", 0.0)) {
            // At most one point of interest per appended point, and the comparison is strict.
            // Example: autoPoiIndex 1 and distance 2,350 m gives 2000 < 2350, so index 2 is added;
            // at exactly 2,000 m nothing is added.
            val index = checkpoint.optInt("autoPoiIndex") + 1
            checkpoint.put("autoPoiIndex", index)
            val poiRecordedAt = timestampFormat.format(Date(timeMs))
            pois.add(AutoPoi(index, poiRecordedAt, mappedLon, mappedLat))
        }
    }

    /**
     * Processes journal events for one session. It first binds the runtime to the session, loading
     * its stored checkpoint, and acknowledges events that checkpoint already covers. It then reads
     * batches of 100 after processedSeq; each event is one transaction that is committed and then
     * deleted from the journal. Returns false when the session or its store is unusable, when the
     * target is not the active session, or on any failure, after rollback and reporting.
     */
    fun drain(requestedSessionId: String?, drainAll: Boolean): Boolean {
        val active = sessionStore.activeSession
        // An explicit target must match the active session if one exists; otherwise the active
        // session is used, then the session already bound.
        val session: TrackingSession = if (requestedSessionId != null) {
            val target = sessionStore.getSessionById(requestedSessionId) ?: return false
            if (active != null && active.sessionId != target.sessionId) {
                Log.w("NativeTrackRuntime", "end target differs from active session")
                return false
            }
            target
        } else {
            active ?: (sessionId?.let { sessionStore.getSessionById(it) } ?: return false)
        }
        val activeTrackId = session.trackId
        // Without a track or an open store nothing is touched and the call reports false.
        if (activeTrackId == null || !(trackStore.isReady() || trackStore.ensureOpen())) return false
        draining = true
        mergeState(mapOf("draining" to true, "requestedSessionId" to session.sessionId))
        try {
            // Rebinding replaces checkpoint, filter, window, calibration and deadline state, so a
            // session's events never run against another session's state.
            if (sessionId != session.sessionId) {
                // The previous session's window is flushed and committed first; if that fails, the
                // new session is not loaded.
                if (sessionId != null && !flushSessionBoundary()) return false
                // A track without a runtime row yet starts from an empty checkpoint.
                val storedBinding = trackStore.getTrackRuntime(activeTrackId)
                    ?: mapOf("sessionId" to session.sessionId, "stateJson" to null)
                // The store's runtime row must belong to the same session as the journal; a
                // mismatch leaves the runtime unchanged.
                if (storedBinding["sessionId"]?.toString() != session.sessionId) {
                    Log.w("NativeTrackRuntime", "runtime session differs from journal session")
                    return false
                }
                val stateJson = storedBinding["stateJson"]?.toString()
                val storedCheckpoint = if (stateJson != null) JSONObject(stateJson) else JSONObject()
                val storedWindow = FrameWindow(session.sessionId)
                if (storedCheckpoint.has("smoothingWindow")) {
                    val window = storedCheckpoint.optJSONObject("smoothingWindow")
                        ?: throw IllegalStateException("smoothing window checkpoint is not an object")
                    storedWindow.restore(jsonToMap(window))
                    validateSmoothingCheckpoint(storedCheckpoint, storedWindow)
                }
                // Throws when a stored filter snapshot exists but fails validation, aborting the
                // drain before any state is replaced.
                restoreFilter(storedCheckpoint.optJSONObject("filter")?.let { jsonToMap(it) })
                checkpoint = storedCheckpoint
                lastPreview = null
                this.sessionId = session.sessionId
                trackId = activeTrackId
                try {
                    stateMap = mapOf(
                        "counterScope" to "runtime_session",
                        "errorCount" to 0L,
                        "sessionId" to session.sessionId,
                        "draining" to true,
                        "lastProcessedSeq" to checkpoint.optLong("processedSeq", 0L),
                        "lastCommittedTimeMs" to checkpoint.optLong("lastTime", 0L),
                    )
                    lastErrorKey = null
                } catch (throwable: Throwable) {
                    // Counter reset is best effort.
                }
                smoothingWindow = storedWindow
                // A stored processedSeq above 0 means journal events up to it may still exist;
                // they are deleted below before new events are read.
                pendingAckThroughSeq = checkpoint.optLong("processedSeq", 0L).takeIf { it > 0L }
                mergeState(mapOf("pendingAckThroughSeq" to (pendingAckThroughSeq ?: 0L)))
                elevationOffset = null
                lastElevationTimeMs = 0L
                // Clearing the deadline samples makes the next due time come fresh from the loaded
                // window's deadline.
                cancelScheduled()
                deadlineSampleMs = null
                deadlineElapsedMs = null
                scheduleSmoothingDeadline()
            }
            // The barometer runs only while the session is RECORDING; stopping it also discards
            // the calibration.
            setSensorListening(session.state == "RECORDING")
            val ack = pendingAckThroughSeq
            if (ack != null) {
                Log.i("NativeTrackRuntime", "acknowledging persisted checkpoint through=$ack")
                // Deleting through ack is safe because those events are already reflected in the
                // stored checkpoint.
                sessionStore.deleteProcessedEvents(ack, session.sessionId)
                pendingAckThroughSeq = null
                mergeState(mapOf("pendingAckThroughSeq" to 0L, "lastAckedSeq" to ack))
            }
            while (true) {
                @Suppress("UNCHECKED_CAST")
                val batch = sessionStore.readPendingEvents(checkpoint.optLong("processedSeq", 0L), 100, session.sessionId) as List<Map<String, Any?>>
                for (event in batch) {
                    // An event without a numeric sequence is skipped without advancing
                    // processedSeq or deleting it from the journal.
                    val seq = (event["_nativeSeq"] as? Number)?.toLong() ?: continue
                    mergeState(mapOf("lastObservedSeq" to seq, "lastObservedAt" to System.currentTimeMillis()))
                    // Saved before the event so a failure can restore checkpoint, filter, window
                    // and calibration to exactly this point.
                    val startCheckpoint = checkpoint.toString()
                    val startFilter = filter.saveState()
                    val startOffset = elevationOffset
                    val startCalibrationMs = lastElevationTimeMs
                    try {
                        // An event's own session state takes precedence over the session's current
                        // state.
                        val phase = event["_nativeSessionState"]?.toString() ?: session.state
                        val timestamp = (event["timestamp"] as? Number)?.toLong()
                        val latitude = (event["latitude"] as? Number)?.toDouble()
                        val longitude = (event["longitude"] as? Number)?.toDouble()
                        val points = ArrayList<CommittedPoint>()
                        val pois = ArrayList<AutoPoi>()
                        if (phase != checkpoint.optString("phase")) {
                            lastPreview = null
                        }
                        // Entering a pause forces every pending point out with neutral altitude
                        // flags, then clears the filter and continuity so nothing links across the
                        // pause.
                        if (phase == "PAUSED" && checkpoint.optString("phase") != "PAUSED") {
                            flushFormalPoints(points, pois, true, seq, false, false)
                            filter.reset()
                            checkpoint.remove("anchor")
                            markFormalSection()
                            checkpoint.remove("lastContinuityTime")
                            checkpoint.remove("pendingElevationState")
                            checkpoint.remove("pendingFormalPoint")
                        }
                        // Only fixes with time and position in RECORDING or STARTING reach the
                        // filter; other events just advance processedSeq.
                        if (timestamp != null && latitude != null && longitude != null &&
                            setOf("RECORDING", "STARTING").contains(phase)
                        ) {
                            // Resuming records the old section before opening a new one, so
                            // appendFormalPoint sees a different section and adds no distance
                            // across the pause.
                            if (checkpoint.optString("phase") == "PAUSED") {
                                filter.reset()
                                markFormalSection()
                                checkpoint.put("section", checkpoint.optInt("section") + 1)
                                checkpoint.remove("anchor")
                                checkpoint.remove("lastContinuityTime")
                                checkpoint.remove("pendingElevationState")
                                checkpoint.remove("pendingFormalPoint")
                            }
                            val altitude = (event["altitude"] as? Number)?.toDouble()
                            val verticalAccuracy = (event["altitudeAccuracy"] as? Number)?.toDouble()
                            // An explicit flag wins; without one, a positive accuracy value
                            // implies vertical accuracy.
                            val hasVerticalAccuracy = event["hasVerticalAccuracy"] == true ||
                                (event["hasVerticalAccuracy"] == null && verticalAccuracy != null && verticalAccuracy > 0.0)
                            // An altitude of exactly 0.0 is treated as missing, as are non-finite
                            // values and an explicit false flag.
                            val hasAltitude = event["hasAltitude"] != false && altitude != null &&
                                altitude.isFinite() && altitude != 0.0
                            val reliableVerticalAccuracy = hasAltitude && hasVerticalAccuracy &&
                                verticalAccuracy != null && verticalAccuracy.isFinite() &&
                                verticalAccuracy >= 0.0 && verticalAccuracy <= 20.0
                            // A barometer reading only counts when it was taken close to the fix.
                            val barometer = barometerAltitude
                            // Example: a sample at 10,000 ms is used for a fix at 14,000
                            // (difference 4,000) but not for one at 7,500 (difference -2,500).
                            val barometerReading = if (barometer != null && timestamp - barometerSampleTimeMs in -2000L..5000L) {
                                barometer
                            } else {
                                null
                            }
                            // The barometer is used only once a calibration offset exists.
                            val usingBarometer = barometerReading != null && elevationOffset != null
                            // Recorded before filtering so emitConfirmedPoints and the checkpoint
                            // validation can find this event's flags when its point is released
                            // later, possibly in another call.
                            recordAltitudeSource(seq, hasAltitude, usingBarometer)
                            // Example: a barometer reading of 250 m with offset -12 m gives 238 m.
                            val filterAltitude: Double? = if (usingBarometer) {
                                barometerReading!! + elevationOffset!!
                            } else if (hasAltitude) {
                                altitude
                            } else {
                                null
                            }
                            // Missing accuracy becomes NaN, and no preview is published for that
                            // fix. Such a fix is kept out of the filter, which would reject it but
                            // keep it as its last input, where the NaN cannot be checkpointed.
                            val accuracy = (event["accuracy"] as? Number)?.toDouble() ?: Double.NaN
                            // The event key "session:seq" is what lets emitConfirmedPoints and
                            // publishPreview map filter results back to this event. With the
                            // barometer, a fixed vertical accuracy of 2 m is passed.
                            val outputs = if (!accuracy.isFinite()) emptyList() else filter.update(
                                Input(
                                    latitude,
                                    longitude,
                                    accuracy,
                                    timestamp,
                                    "${session.sessionId}:$seq",
                                    filterAltitude,
                                    filterAltitude != null,
                                    if (usingBarometer) 2.0 else verticalAccuracy,
                                    usingBarometer || hasVerticalAccuracy,
                                    usingBarometer,
                                )
                            )
                            if (accuracy.isFinite()) {
                                publishPreview(session.sessionId, activeTrackId, seq, timestamp, accuracy)
                            }
                            // Stores the last smoothed altitude from this fix, or JSON null when
                            // the filter produced no output.
                            checkpoint.put("currentAltitude", outputs.lastOrNull()?.smoothAltitudeM ?: JSONObject.NULL)
                                .put("currentAltitudeTimeMs", timestamp)
                            val step = if (accuracy.isFinite()) filter.lastResult else null
                            // Without a step for this fix the window is force-flushed first, so
                            // its older points precede the outputs emitted directly.
                            if (step == null) {
                                flushFormalPoints(points, pois, true, seq, hasAltitude, usingBarometer)
                                emitConfirmedPoints(outputs, points, pois, seq, hasAltitude, usingBarometer)
                            } else {
                                val primary = step.outputForInput
                                // Outputs other than this fix's own are emitted directly after a
                                // forced flush; only the step itself goes through the smoothing
                                // window.
                                val others = outputs.filter { it != primary }
                                if (others.isNotEmpty()) {
                                    flushFormalPoints(points, pois, true, seq, hasAltitude, usingBarometer)
                                    emitConfirmedPoints(others, points, pois, seq, hasAltitude, usingBarometer)
                                }
                                // A segment start or re-centring empties the window first, so one
                                // window never spans across such a break.
                                if (step.isSegmentStart || step.isRecenteredAfter) {
                                    flushFormalPoints(points, pois, true, seq, hasAltitude, usingBarometer)
                                }
                                // The window is created whenever drain binds a session, so it is
                                // present here.
                                val window = requireNotNull(smoothingWindow)
                                emitConfirmedPoints(
                                    window.accept(step, System.currentTimeMillis()),
                                    points, pois, seq, hasAltitude, usingBarometer,
                                )
                                if (primary != null) {
                                    checkpoint.put("speed", primary.speedMps)
                                }
                            }
                            // Calibrate the barometer offset against reliable GPS altitude.
                            if (outputs.any { !it.isPredicted() } && !usingBarometer && reliableVerticalAccuracy &&
                                verticalAccuracy!! <= 12.0 && barometerReading != null
                            ) {
                                elevationOffset = altitude!! - barometerReading
                                lastElevationTimeMs = timestamp
                            } else if (usingBarometer && reliableVerticalAccuracy && verticalAccuracy!! <= 12.0 &&
                                timestamp - lastElevationTimeMs >= 15000L &&
                                abs(altitude!! - filterAltitude!!) <= 20.0
                            ) {
                                elevationOffset = (altitude - filterAltitude) * 0.02 + elevationOffset!!
                                lastElevationTimeMs = timestamp
                            }
                        }
                        pruneAltitudeSources()
                        // processedSeq advances even for events that never reached the filter, so
                        // the next read skips them.
                        checkpoint.put("phase", phase).put("processedSeq", seq)
                            .put("filter", JSONObject(filter.saveState()))
                        val stateJson = serializeCheckpoint(phase)
                        // The store commit happens before the journal delete. A crash between them
                        // leaves events that the next bind acknowledges through
                        // pendingAckThroughSeq, since the stored processedSeq already covers them.
                        trackStore.commitTrackEvent(
                            activeTrackId,
                            session.sessionId,
                            seq,
                            stateJson,
                            points,
                            currentTrackTotals(),
                            if (elevationOffset != null) 2 else 1,
                            pois,
                        )
                        writeCheckpointState(points)
                        sessionStore.deleteProcessedEvents(seq, session.sessionId)
                        mergeState(mapOf("lastAckedSeq" to seq))
                        scheduleSmoothingDeadline()
                    } catch (exception: Exception) {
                        // If the stored checkpoint already includes this event, the commit
                        // succeeded and only a later step failed. The stored state is adopted and
                        // the journal delete is left for the next drain; otherwise everything
                        // returns to the state before the event. Both paths rethrow to end the
                        // drain.
                        val persisted = try {
                            trackStore.getTrackRuntime(activeTrackId)?.get("stateJson")?.toString()?.let { JSONObject(it) }
                        } catch (throwable: Throwable) {
                            null
                        }
                        val persistedSeq = persisted?.optLong("processedSeq", 0L) ?: 0L
                        if (persisted != null && persistedSeq >= seq) {
                            // The event already reached storage; continue from the stored state.
                            checkpoint = persisted
                            restoreFilter(persisted.optJSONObject("filter")?.let { jsonToMap(it) })
                            val window = FrameWindow(session.sessionId)
                            checkpoint.optJSONObject("smoothingWindow")?.let { window.restore(jsonToMap(it)) }
                            if (checkpoint.has("smoothingWindow")) {
                                validateSmoothingCheckpoint(checkpoint, window)
                            }
                            smoothingWindow = window
                            pendingAckThroughSeq = persistedSeq
                            scheduleSmoothingDeadline()
                        } else {
                            checkpoint = JSONObject(startCheckpoint)
                            restoreFilter(startFilter)
                            // Rebuilds the smoothing window from the saved checkpoint string,
                            // undoing anything the event added or released.
                            restoreSession(session.sessionId, startCheckpoint)
                            elevationOffset = startOffset
                            lastElevationTimeMs = startCalibrationMs
                        }
                        throw exception
                    }
                }
                // One change notification per non-empty batch, not per event.
                if (batch.isNotEmpty()) {
                    publisher.publish(mapOf("_nativeTrackChanged" to true, "trackId" to activeTrackId))
                }
                // With drainAll, full batches are read back to back; otherwise a full batch hands
                // over to a posted drain to avoid blocking the handler.
                if (batch.size >= 100 && drainAll) continue
                val caughtUp = batch.size < 100
                if (!caughtUp && !suspended) {
                    scheduleDrain()
                }
                if (caughtUp) {
                    // The session's state change is applied only after the journal is caught up,
                    // so it follows every earlier event.
                    handleSessionChange(session, activeTrackId)
                }
                break
            }
        } catch (exception: Exception) {
            reportError(exception, "drain", session.sessionId)
            Log.w("NativeTrackRuntime", "recording transaction deferred: " + exception.javaClass.simpleName)
            return false
        } finally {
            draining = false
            mergeState(mapOf("draining" to false, "pendingAckThroughSeq" to (pendingAckThroughSeq ?: 0L)))
        }
        try {
            // A recovery diagnostic is sent only when an error was reported earlier; clearing the
            // key makes it a one-time event.
            if (lastErrorKey == null) return true
            lastErrorKey = null
            mergeState(mapOf("errorType" to "none", "lastRecoveryAt" to System.currentTimeMillis()))
            LocationService.recordDiagnostic(
                "track_native_runtime_error",
                mapOf(
                    "stage" to "drain",
                    "recovered" to true,
                    "seq" to checkpoint.optLong("processedSeq", 0L),
                ),
                session.sessionId,
            )
        } catch (throwable: Throwable) {
            // Recovery reporting is best effort.
        }
        return true
    }

    /**
     * Forces the bound session's smoothing window out and commits the result without advancing
     * processedSeq, so no journal events are consumed. Returns true when nothing is bound. On
     * failure it restores checkpoint and window, reports the error and returns false.
     */
    @Throws(JSONException::class)
    fun flushSessionBoundary(): Boolean {
        val boundaryTrackId = trackId ?: return true
        val boundarySessionId = sessionId ?: return true
        val startCheckpoint = checkpoint.toString()
        return try {
            val points = ArrayList<CommittedPoint>()
            val pois = ArrayList<AutoPoi>()
            flushFormalPoints(points, pois, true, checkpoint.optLong("processedSeq", 0L), false, false)
            val processedSeq = checkpoint.optLong("processedSeq", 0L)
            val stateJson = serializeCheckpoint(checkpoint.optString("phase"))
            trackStore.commitTrackEvent(
                boundaryTrackId, boundarySessionId, processedSeq, stateJson, points,
                currentTrackTotals(), if (elevationOffset != null) 2 else 1, pois,
            )
            writeCheckpointState(points)
            scheduleSmoothingDeadline()
            true
        } catch (exception: Exception) {
            checkpoint = JSONObject(startCheckpoint)
            restoreSession(boundarySessionId, startCheckpoint)
            reportError(exception, "boundary", boundarySessionId)
            Log.w(
                "NativeTrackRuntime",
                "session boundary flush deferred: " + exception.javaClass.simpleName,
            )
            false
        }
    }

    /**
     * Releases smoothing-window points whose deadline has passed. A task for a deadline that is no
     * longer the earliest just reschedules. A release counts as due when the wall clock has passed
     * the deadline or when the elapsed-clock due time recorded for it has arrived. The result is
     * committed like an event, with processedSeq unchanged.
     */
    fun onSmoothingDeadline(expectedDeadlineMs: Long) {
        val currentTrackId = trackId ?: return
        val currentSessionId = sessionId ?: return
        val currentWindow = smoothingWindow ?: return
        val deadlineMs = currentWindow.pending.firstOrNull()?.deadlineMs ?: return
        if (expectedDeadlineMs != deadlineMs) {
            scheduleSmoothingDeadline()
            return
        }
        val now = System.currentTimeMillis()
        // Example: deadline D was scheduled for elapsed time 500,000. If the wall clock was set
        // back but elapsed time is 500,010, the point is still released.
        val overdue = deadlineSampleMs == deadlineMs &&
            (deadlineElapsedMs ?: Long.MAX_VALUE) <= SystemClock.elapsedRealtime()
        if (deadlineMs > now && !overdue) {
            scheduleSmoothingDeadline()
            return
        }
        val startCheckpoint = checkpoint.toString()
        val startWindow = currentWindow.toMap()
        var committed = false
        try {
            val points = ArrayList<CommittedPoint>()
            val pois = ArrayList<AutoPoi>()
            // Passing at least deadlineMs lets a deadline reached only on the elapsed clock still
            // release its point.
            val confirmed = currentWindow.emitDue(max(now, deadlineMs))
            // Neutral flags are passed; points released here take their altitude flags from the
            // sources recorded for their events.
            emitConfirmedPoints(confirmed, points, pois, checkpoint.optLong("processedSeq", 0L), false, false)
            // Released points must not change the live speed.
            val restored = JSONObject(startCheckpoint)
            if (restored.has("speed")) checkpoint.put("speed", restored.get("speed")) else checkpoint.remove("speed")
            val processedSeq = checkpoint.optLong("processedSeq", 0L)
            val stateJson = serializeCheckpoint(checkpoint.optString("phase"))
            trackStore.commitTrackEvent(
                currentTrackId, currentSessionId, processedSeq, stateJson, points,
                currentTrackTotals(), if (elevationOffset != null) 2 else 1, pois,
            )
            writeCheckpointState(points)
            // Set right after the store commit, so a later failure (a notification error) is not
            // rolled back.
            committed = true
            smoothingPending = false
            retryDeadlineMs = null
            scheduleSmoothingDeadline()
            if (points.isNotEmpty()) {
                publisher.publish(mapOf("_nativeTrackChanged" to true, "trackId" to currentTrackId))
            }
        } catch (exception: Exception) {
            reportError(exception, if (committed) "publish" else "smoothing", currentSessionId)
            if (committed) {
                Log.w(
                    "NativeTrackRuntime",
                    "smoothing checkpoint published with notification error: " + exception.javaClass.simpleName,
                )
                return
            }
            // The window is rebuilt from its map, since releasing points changed the live one.
            checkpoint = JSONObject(startCheckpoint)
            val restoredWindow = FrameWindow(currentSessionId)
            restoredWindow.restore(startWindow)
            smoothingWindow = restoredWindow
            // Each deadline gets one retry 1 s later. Another failure only logs, and the points
            // wait until something else reschedules the deadline.
            if (retryDeadlineMs != deadlineMs && !smoothingPending) {
                retryDeadlineMs = deadlineMs
                smoothingPending = true
                cancelScheduled()
                val task = DeadlineTask(this, deadlineMs, 1)
                scheduledTask = task
                handler.postDelayed(task, 1000L)
            } else {
                Log.w(
                    "NativeTrackRuntime",
                    "smoothing deadline retained after retry: " + exception.javaClass.simpleName,
                )
            }
        }
    }

    /**
     * With force the window gives up all pending steps, not only due ones; with no window nothing
     * happens.
     */
    @Throws(JSONException::class)
    fun flushFormalPoints(
        points: ArrayList<CommittedPoint>,
        pois: ArrayList<AutoPoi>,
        force: Boolean,
        flushProcessedSeq: Long,
        hasOriginalGpsAltitude: Boolean,
        usingBarometer: Boolean,
    ) {
        val window = smoothingWindow ?: return
        emitConfirmedPoints(window.drain(force), points, pois, flushProcessedSeq, hasOriginalGpsAltitude, usingBarometer)
    }

    /**
     * Publishes a live preview for one fix, best effort. A position is added only when the
     * filter's last result belongs to this event key and timestamp. That position is the confirmed
     * output if there is one, or else the filter state converted from metres to degrees.
     */
    fun publishPreview(
        sessionId: String,
        trackId: String,
        seq: Long,
        timestamp: Long,
        accuracy: Double,
    ) {
        var step = filter.lastResult
        if (step != null && (step.eventKey != "$sessionId:$seq" || step.timeMs != timestamp)) {
            step = null
        }
        val preview = linkedMapOf<String, Any?>(
            "_nativeTrackPreview" to true,
            "_nativeSessionId" to sessionId,
            "_nativeTrackId" to trackId,
            "_nativeSeq" to seq,
            "timestamp" to timestamp,
            "accuracy" to accuracy,
            "section" to checkpoint.optInt("section"),
        )
        if (step != null) {
            val committedPoint = step.outputForInput
            val position: Pair<Double?, Double?> = if (committedPoint != null) {
                Pair(committedPoint.latitude, committedPoint.longitude)
            } else {
                // The filter state at the fix time, in metres around the step's origin.
                val displacement = Pair(step.posterior.x, step.posterior.y)
                // Equirectangular conversion on a 6,371 km radius. Example: y = 1,000 m adds about
                // 0.008993 degrees of latitude; x is also divided by the origin's latitude cosine.
                val latitude = displacement.second / 6.371E6 * 180.0 / Math.PI + step.originLatitude
                val longitude = GeoMath.normalizeLongitude(
                    displacement.first / (step.originCosLatitude * 6.371E6) * 180.0 / Math.PI + step.originLongitude,
                )
                Pair(latitude, longitude)
            }
            preview["latitude"] = position.first
            preview["longitude"] = position.second
            // Only previews with a position are remembered; a preview without one still goes out
            // but keeps the earlier lastPreview.
            lastPreview = preview.toMap()
        }
        try {
            publisher.publish(preview)
        } catch (throwable: Throwable) {
            Log.w("NativeTrackRuntime", "preview notification ignored: " + throwable.javaClass.simpleName)
        }
    }

    /**
     * Updates the diagnostic snapshot after a commit; committedPointCount accumulates over calls
     * and restarts when drain binds a session.
     */
    fun writeCheckpointState(points: ArrayList<CommittedPoint>) {
        try {
            val now = System.currentTimeMillis()
            val updates = mutableMapOf<String, Any?>(
                "lastProcessedSeq" to checkpoint.optLong("processedSeq", 0L),
                "lastCheckpointAt" to now,
                "lastCommittedTimeMs" to checkpoint.optLong("lastTime", 0L),
                "pendingPointCount" to (smoothingWindow?.pending?.size ?: 0),
                "filterDecision" to filter.state,
            )
            if (points.isNotEmpty()) {
                updates["lastCommittedSeq"] = points.last().nativeSeq
                updates["lastCommittedAt"] = now
                updates["committedPointCount"] =
                    ((stateMap["committedPointCount"] as? Number)?.toLong() ?: 0L) + points.size
            }
            mergeState(updates)
        } catch (throwable: Throwable) {
            // State bookkeeping never interrupts recording.
        }
    }

    /**
     * Counts every error, but sends a diagnostic only when the session, stage or exception type
     * changes, or 60 s of elapsed time has passed. Example: the same drain error at 0 s and 30 s
     * sends one diagnostic; a third at 61 s sends another.
     */
    fun reportError(exception: Exception, stage: String, sessionId: String) {
        try {
            val name = exception.javaClass.simpleName
            val count = ((stateMap["errorCount"] as? Number)?.toLong() ?: 0L) + 1L
            mergeState(
                mapOf(
                    "errorType" to name,
                    "errorStage" to stage,
                    "errorCount" to count,
                    "lastErrorAt" to System.currentTimeMillis(),
                )
            )
            // Repeated identical errors are reported at most once a minute.
            val key = "$sessionId|$stage|$name"
            val now = SystemClock.elapsedRealtime()
            if (key != lastErrorKey || now - lastErrorElapsedMs >= 60000L) {
                lastErrorKey = key
                lastErrorElapsedMs = now
                // Prefers the last event seen in the journal over the last committed one.
                val seq = stateMap["lastObservedSeq"] ?: checkpoint.optLong("processedSeq", 0L)
                LocationService.recordDiagnostic(
                    "track_native_runtime_error",
                    mapOf(
                        "errorType" to name,
                        "stage" to stage,
                        "errorCount" to count,
                        "seq" to seq,
                        "pendingAckThroughSeq" to (pendingAckThroughSeq ?: 0L),
                        "recovered" to false,
                    ),
                    sessionId,
                )
            }
        } catch (throwable: Throwable) {
            // Error reporting is best effort.
        }
    }

    /**
     * Stores the flags under the decimal sequence; a later call for the same sequence overwrites
     * them.
     */
    @Throws(JSONException::class)
    fun recordAltitudeSource(seq: Long, hasOriginalGpsAltitude: Boolean, usingBarometer: Boolean) {
        var sources = checkpoint.optJSONObject("formalPointAltitudeSources")
        if (sources == null) {
            sources = JSONObject()
            checkpoint.put("formalPointAltitudeSources", sources)
        }
        sources.put(
            seq.toString(),
            JSONObject().put("hasOriginalGpsAltitude", hasOriginalGpsAltitude).put("usingBarometer", usingBarometer),
        )
    }

    /**
     * Records the current section as the last formal section only when points exist and the key is
     * absent. appendFormalPoint always writes that key, so after any appended point this changes
     * nothing.
     */
    @Throws(JSONException::class)
    fun markFormalSection() {
        if (!checkpoint.has("lastFormalSection") && checkpoint.optLong("lastTime", 0L) > 0L) {
            checkpoint.put("lastFormalSection", checkpoint.optInt("section"))
        }
    }

    /**
     * Rebuilds the filter from a checkpoint snapshot. No snapshot, or one with neither "lat0" nor
     * "timeMs", leaves a fresh filter. Otherwise every field is restored and checked: finite
     * values, positive cosine and process noise, non-negative variances, a count that fits an Int
     * and consistent timestamps. Any rejection, including missing or invalid origin values, resets
     * the filter and throws IllegalStateException.
     */
    fun restoreFilter(snapshot: Map<String, Any?>?) {
        filter.reset()
        if (snapshot == null || snapshot["lat0"] == null && snapshot["timeMs"] == null) {
            return
        }
        filter.reset()
        try {
            val lat0 = LocationFilter.getDouble("lat0", snapshot)
            val lon0 = LocationFilter.getDouble("lon0", snapshot)
            val timeMs = LocationFilter.getLong("timeMs", snapshot)
            if (lat0 != null && lon0 != null && timeMs != null && GeoMath.isValidCoordinate(lat0, lon0)) {
                filter.originLat = lat0
                filter.originLon = lon0
                filter.cosLat = LocationFilter.getDouble("cosLat", snapshot) ?: cos(lat0 * Math.PI / 180.0)
                filter.stateX = LocationFilter.requireNumber("x", snapshot)
                filter.stateY = LocationFilter.requireNumber("y", snapshot)
                filter.velocityX = LocationFilter.requireNumber("vx", snapshot)
                filter.velocityY = LocationFilter.requireNumber("vy", snapshot)
                filter.covariance00 = LocationFilter.requireNumber("p00", snapshot)
                filter.covariance01 = LocationFilter.requireNumber("p01", snapshot)
                filter.covariance11 = LocationFilter.requireNumber("p11", snapshot)
                filter.processNoise = LocationFilter.requireNumber("q", snapshot)
                filter.lastResidualX = LocationFilter.requireNumber("lastRx", snapshot)
                filter.lastResidualY = LocationFilter.requireNumber("lastRy", snapshot)
                filter.motionVelocityX = LocationFilter.getDouble("motionVx", snapshot) ?: filter.velocityX
                filter.motionVelocityY = LocationFilter.getDouble("motionVy", snapshot) ?: filter.velocityY
                filter.outputX = LocationFilter.getDouble("outputX", snapshot) ?: filter.stateX
                filter.outputY = LocationFilter.getDouble("outputY", snapshot) ?: filter.stateY
                filter.stillSinceMs = LocationFilter.getLong("stillSinceMs", snapshot)
                filter.lastTimeMs = timeMs
                filter.lastInputTimeMs = LocationFilter.getLong("inputTimeMs", snapshot) ?: timeMs
                filter.lastVerticalAccuracy = LocationFilter.getDouble("lastVerticalAccuracy", snapshot) ?: 5.0
                filter.elevationLast = (snapshot["elevationLast"] as? Map<String, Any?>)
                    ?.let { LocationFilter.elevationFromMap(it) }
                filter.elevationPrevious = (snapshot["elevationPrevious"] as? Map<String, Any?>)
                    ?.let { LocationFilter.elevationFromMap(it) }
                filter.elevationAnchor = LocationFilter.getDouble("elevationAnchor", snapshot)
                filter.elevationGain = LocationFilter.getDouble("elevationGain", snapshot) ?: 0.0
                filter.elevationLoss = LocationFilter.getDouble("elevationLoss", snapshot) ?: 0.0
                filter.pendingElevation = LocationFilter.getDouble("pendingElevation", snapshot)
                filter.pendingElevationSince = LocationFilter.getLong("pendingElevationSince", snapshot)
                filter.pendingElevationLast = LocationFilter.getLong("pendingElevationLast", snapshot)
                val pendingElevationCount = LocationFilter.getLong("pendingElevationCount", snapshot) ?: 0L
                filter.pendingElevationCount = pendingElevationCount.toInt()
                filter.lowConfidenceElevationActive = snapshot["lowConfidenceElevationActive"] as? Boolean ?: false
                filter.candidateA = (snapshot["candidateA"] as? Map<String, Any?>)
                    ?.let { LocationFilter.pointFromMap(it) }
                filter.candidateB = (snapshot["candidateB"] as? Map<String, Any?>)
                    ?.let { LocationFilter.pointFromMap(it) }
                val pendingList = snapshot["pending"] as? List<*>
                if (pendingList != null) {
                    // At most two pending predictions are restored; an entry missing any required
                    // number is skipped.
                    for (item in pendingList.take(2)) {
                        val sample = item as? Map<String, Any?> ?: continue
                        val sampleX = LocationFilter.getDouble("x", sample) ?: continue
                        val sampleY = LocationFilter.getDouble("y", sample) ?: continue
                        val sampleTimeMs = LocationFilter.getLong("timeMs", sample) ?: continue
                        val sampleAltitude = LocationFilter.getDouble("altitude", sample) ?: continue
                        val sampleSmooth = LocationFilter.getDouble("smooth", sample) ?: continue
                        filter.pending.add(
                            PendingPrediction(
                                sampleX, sampleY, sampleTimeMs, sampleAltitude, sampleSmooth,
                                sample["eventKey"] as? String,
                            )
                        )
                    }
                }
                filter.cachedInput = (snapshot["cachedInput"] as? Map<String, Any?>)
                    ?.let { LocationFilter.inputFromMap(it) }
                filter.cachedResult = (snapshot["cachedResult"] as? List<*>)
                    ?.mapNotNull { item -> (item as? Map<String, Any?>)?.let { LocationFilter.resultFromMap(it) } }
                    ?: emptyList<Output>()
                val hasLastUsable = snapshot.containsKey("lastUsableObservationTime")
                val hasGapRecovery = snapshot.containsKey("gapRecoveryActive")
                val storedLastUsable = LocationFilter.getLongStrict("lastUsableObservationTime", snapshot)
                val normalInterval = LocationFilter.getLongStrict("normalObservationIntervalMs", snapshot)
                // A key that is present must hold a valid value; only an absent key falls back to
                // a default.
                val gapRecovery: Boolean? = if (hasGapRecovery) {
                    snapshot["gapRecoveryActive"] as? Boolean
                        ?: throw IllegalArgumentException("gapRecoveryActive")
                } else {
                    null
                }
                val lastUsable: Long = if (hasLastUsable) {
                    storedLastUsable ?: throw IllegalArgumentException("lastUsableObservationTime")
                } else {
                    // Older snapshots: fall back to the cached input time when it is plausible.
                    var input = filter.cachedInput
                    // The cached input is trusted only with a valid coordinate and a finite
                    // accuracy from 0 to 300 m.
                    if (input != null) {
                        val inputAccuracy = input.horizontalAccuracyM
                        if (!GeoMath.isValidCoordinate(input.latitude, input.longitude) ||
                            !inputAccuracy.isFinite() || inputAccuracy < 0.0 || inputAccuracy > 300.0 ||
                            !max(3.0, inputAccuracy * 1.0).let { it * it }.isFinite()
                        ) {
                            input = null
                        }
                    }
                    // Its time is used only between the snapshot time and the last input time;
                    // otherwise the snapshot time is used.
                    val cachedTime = input?.timeMs?.takeIf { it >= timeMs && it <= (filter.lastInputTimeMs ?: timeMs) }
                    cachedTime ?: timeMs
                }
                filter.lastUsableTimeMs = lastUsable
                filter.normalIntervalMs = normalInterval
                // When not stored, gap recovery is inferred as active if safeDelta gives at least
                // 60,000 ms between candidateA's time and the snapshot time.
                filter.gapRecoveryActive = gapRecovery ?: run {
                    val candidateTime = filter.candidateA?.timeMs
                    candidateTime != null &&
                        (LocationFilter.safeDelta(candidateTime, timeMs) ?: 0L) >= 60000L
                }
                val values = listOf(
                    filter.cosLat, filter.stateX, filter.stateY, filter.velocityX, filter.velocityY,
                    filter.covariance00, filter.covariance01, filter.covariance11, filter.processNoise, filter.lastResidualX, filter.lastResidualY,
                    filter.motionVelocityX, filter.motionVelocityY, filter.outputX!!, filter.outputY!!,
                    filter.lastVerticalAccuracy, filter.elevationGain, filter.elevationLoss,
                )
                // The count limit is 2^31. Example: 2,147,483,647 passes, while 2,147,483,648
                // would overflow toInt and is rejected.
                if (values.all { it.isFinite() } && filter.cosLat > 0.0 && filter.covariance00 >= 0.0 &&
                    filter.covariance11 >= 0.0 && filter.processNoise > 0.0 &&
                    pendingElevationCount >= 0L && pendingElevationCount < 2147483648L
                ) {
                    val inputTime = filter.lastInputTimeMs ?: timeMs
                    val usable = filter.lastUsableTimeMs
                        ?: throw IllegalArgumentException("lastUsableObservationTime")
                    // The last usable time must lie between the snapshot time and the last input
                    // time, and active gap recovery needs a candidate point.
                    if (usable >= timeMs && usable <= inputTime &&
                        (normalInterval == null || normalInterval > 0L) &&
                        (!filter.gapRecoveryActive || filter.candidateA != null)
                    ) {
                        filter.state = "restored_snapshot"
                        return
                    }
                    filter.reset()
                } else {
                    filter.reset()
                }
            }
        } catch (exception: IllegalArgumentException) {
            filter.reset()
        }
        // Reached on every rejection path, since only a full pass returns early.
        throw IllegalStateException("filter checkpoint restore failed")
    }

    /**
     * An absent "smoothingWindow" key gives an empty window for the session. A present one is
     * validated against the same checkpoint and throws if inconsistent.
     */
    @Throws(JSONException::class)
    fun restoreSession(sessionId: String, checkpointJson: String) {
        val restored = JSONObject(checkpointJson)
        val window = FrameWindow(sessionId)
        restored.optJSONObject("smoothingWindow")?.let { window.restore(jsonToMap(it)) }
        if (restored.has("smoothingWindow")) {
            validateSmoothingCheckpoint(restored, window)
        }
        smoothingWindow = window
    }

    /**
     * Schedules the release of the earliest pending deadline on the elapsed clock, at most 8 s
     * ahead. An unchanged deadline reuses its earlier due time. A later one is offset from the
     * earlier sample, otherwise from the wall clock. Example: earlier deadline 10,000 due at
     * elapsed 500,000; new deadline 13,000 gives 503,000, and 20,000 is capped at 508,000.
     */
    fun scheduleSmoothingDeadline() {
        val deadlineMs = smoothingWindow?.pending?.firstOrNull()?.deadlineMs
        if (deadlineMs == null) {
            cancelScheduled()
            deadlineSampleMs = null
            deadlineElapsedMs = null
            return
        }
        // A different earliest deadline clears the retry state, so the new deadline can get its
        // own retry.
        if (retryDeadlineMs != null && retryDeadlineMs != deadlineMs) {
            retryDeadlineMs = null
            smoothingPending = false
        }
        if (retryDeadlineMs == deadlineMs && !smoothingPending) return
        val nowElapsed = SystemClock.elapsedRealtime()
        val sampleMs = deadlineSampleMs
        val sampleElapsed = deadlineElapsedMs
        // Deadlines are tracked on the elapsed clock, at most 8 s ahead.
        val dueElapsed: Long = if (sampleMs == deadlineMs && sampleElapsed != null) {
            sampleElapsed
        } else if (sampleMs != null && sampleElapsed != null && deadlineMs > sampleMs) {
            val delay = (deadlineMs - sampleMs).coerceIn(0L, 8000L)
            // Guards against overflow, saturating at Long.MAX_VALUE.
            if (sampleElapsed <= Long.MAX_VALUE - delay) sampleElapsed + delay else Long.MAX_VALUE
        } else {
            val delay = (deadlineMs - System.currentTimeMillis()).coerceIn(0L, 8000L)
            if (nowElapsed <= Long.MAX_VALUE - delay) delay + nowElapsed else Long.MAX_VALUE
        }
        cancelScheduled()
        deadlineSampleMs = deadlineMs
        deadlineElapsedMs = dueElapsed
        // The task carries the wall-clock deadline so onSmoothingDeadline can recognise a task
        // that has gone stale.
        val task = DeadlineTask(this, deadlineMs, 0)
        scheduledTask = task
        handler.postDelayed(task, (dueElapsed - nowElapsed).coerceIn(0L, 8000L))
    }

    /**
     * Turning listening off discards barometer data and calibration, so calibration starts over on
     * the next recording. When turning on, a device without a pressure sensor stays unregistered,
     * and a failed registration is tried again on the next call. 1,000,000 is the sampling period
     * in microseconds.
     */
    fun setSensorListening(enabled: Boolean) {
        if (enabled == sensorRegistered) return
        if (!enabled) {
            sensorManager.unregisterListener(sensorListener)
            sensorRegistered = false
            barometerAltitude = null
            elevationOffset = null
            rawBarometerAltitude = null
            return
        }
        val pressure = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) ?: return
        sensorRegistered = sensorManager.registerListener(
            sensorListener,
            pressure,
            1_000_000,
            handler,
        )
    }

    /**
     * Applies a session state change once the journal is caught up; it does nothing when the
     * checkpoint phase already matches. The window is flushed (forced unless RECORDING), pause and
     * resume resets are applied, and the result is committed with processedSeq unchanged. On
     * failure checkpoint, filter and window are restored and the exception is rethrown.
     */
    @Throws(JSONException::class)
    fun handleSessionChange(session: TrackingSession, activeTrackId: String) {
        val changedSessionId = session.sessionId
        val state = session.state
        val previousPhase = checkpoint.optString("phase")
        if (previousPhase == state) return
        val startCheckpoint = checkpoint.toString()
        val startFilter = filter.saveState()
        try {
            val points = ArrayList<CommittedPoint>()
            val pois = ArrayList<AutoPoi>()
            flushFormalPoints(points, pois, state != "RECORDING", checkpoint.optLong("processedSeq", 0L), false, false)
            when {
                state == "PAUSED" -> {
                    filter.reset()
                    checkpoint.remove("anchor")
                    markFormalSection()
                    checkpoint.remove("lastContinuityTime")
                    checkpoint.remove("pendingElevationState")
                    checkpoint.remove("pendingFormalPoint")
                }
                // Leaving a pause opens a new section, matching the reset drain applies when a
                // pause ends through an event.
                previousPhase == "PAUSED" -> {
                    filter.reset()
                    markFormalSection()
                    checkpoint.put("section", checkpoint.optInt("section") + 1)
                    checkpoint.remove("anchor")
                    checkpoint.remove("lastContinuityTime")
                    checkpoint.remove("pendingElevationState")
                    checkpoint.remove("pendingFormalPoint")
                }
            }
            // On ENDED a deferred point is discarded and never appended.
            if (state == "ENDED") checkpoint.remove("pendingFormalPoint")
            trackStore.commitTrackEvent(
                activeTrackId, changedSessionId, checkpoint.optLong("processedSeq", 0L),
                serializeCheckpoint(state), points, currentTrackTotals(),
                if (elevationOffset != null) 2 else 1, pois,
            )
            writeCheckpointState(points)
            lastPreview = null
            scheduleSmoothingDeadline()
        } catch (exception: Exception) {
            checkpoint = JSONObject(startCheckpoint)
            restoreFilter(startFilter)
            restoreSession(changedSessionId, startCheckpoint)
            throw exception
        }
    }

    /**
     * Absent or non-finite totals are sent as null rather than zero.
     */
    fun currentTrackTotals(): Map<String, Double?> =
        buildMap {
            put("distance", optFiniteDouble(checkpoint, "distance"))
            put("totalAscent", optFiniteDouble(checkpoint, "climb"))
            put("totalDescent", optFiniteDouble(checkpoint, "descent"))
            put("maxElevation", optFiniteDouble(checkpoint, "max"))
            put("minElevation", optFiniteDouble(checkpoint, "min"))
        }

    /**
     * Example: with processedSeq 50, sources for 41 and below are removed unless still in the
     * window or deferred; 42 to 50 are kept. Keys that are not numbers are never removed.
     */
    fun pruneAltitudeSources() {
        val sources = checkpoint.optJSONObject("formalPointAltitudeSources") ?: return
        // Sources are kept for the last 8 events and for anything still awaiting publication.
        val minimum = checkpoint.optLong("processedSeq", 0L) - 8L
        val keep = (smoothingWindow?.pendingEventKeys ?: emptyList())
            .mapNotNull { it.substringAfterLast(':', "").toLongOrNull() }
            .toMutableSet()
        val pendingJson = checkpoint.optJSONObject("pendingFormalPoint")
        // The deferred point's sequence is kept when it decodes, so its flags survive until it is
        // appended.
        PendingFormalPointCodec.decode(pendingJson ?: JSONObject())?.let { keep.add(it.nativeSeq) }
        for (key in sources.keys().asSequence().toList()) {
            val seq = key.toLongOrNull()
            if (seq != null && seq < minimum && seq !in keep) {
                sources.remove(key)
            }
        }
    }

    /**
     * Later values override earlier ones for the same key, and the volatile reference is replaced
     * in one assignment.
     */
    fun mergeState(values: Map<String, Any?>) {
        try {
            stateMap = stateMap + values
        } catch (throwable: Throwable) {
            // State bookkeeping never interrupts recording.
        }
    }

    /**
     * The compare-and-set lets only one caller post a task while the flag is set.
     */
    fun scheduleDrain() {
        if (!suspended && drainScheduled.compareAndSet(false, true)) {
            handler.post(PreviewTask(this, 1))
        }
    }

    companion object {
        /**
         * Absent, JSON null, non-numeric (which optDouble reads as NaN) or infinite values all
         * give null.
         */
        @JvmStatic
        fun optFiniteDouble(source: JSONObject, key: String): Double? =
            if (!source.has(key) || source.isNull(key)) {
                null
            } else {
                source.optDouble(key).takeIf { it.isFinite() }
            }

        /**
         * Converts recursively, keeping the object's key iteration order in the LinkedHashMap.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun jsonToMap(source: JSONObject): LinkedHashMap<String, Any?> =
            source.keys().asSequence().associateTo(LinkedHashMap()) { key -> key to jsonToValue(source.get(key)) }

        /**
         * JSON null becomes Kotlin null and arrays become lists, recursively.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun jsonToValue(value: Any?): Any? = when (value) {
            JSONObject.NULL -> null
            is JSONObject -> jsonToMap(value)
            is JSONArray -> (0 until value.length()).map { index -> jsonToValue(value.get(index)) }
            else -> value
        }

        /**
         * Checks a restored window against its checkpoint. Its last observed sequence must be a
         * Long no greater than processedSeq, and each pending event needs a sequence no greater
         * than processedSeq with both altitude flags stored as Booleans. Example: processedSeq 40
         * with a window that last observed 41 throws. Another number type for that sequence counts
         * as invalid.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun validateSmoothingCheckpoint(checkpoint: JSONObject, window: FrameWindow) {
            val processedSeq = checkpoint.optLong("processedSeq", 0L)
            val lastObservedSeq = window.toMap()["lastObservedSeq"] as? Long
                ?: throw IllegalStateException("RTS window checkpoint last sequence is invalid")
            if (lastObservedSeq > processedSeq) {
                throw IllegalArgumentException("RTS window is newer than processed checkpoint")
            }
            if (window.pendingEventKeys.isEmpty()) return
            val sourceRoot = checkpoint.optJSONObject("formalPointAltitudeSources")
                ?: throw IllegalStateException("RTS window checkpoint is missing altitude sources")
            for (eventKey in window.pendingEventKeys) {
                val sequence = eventKey.substringAfterLast(':').toLongOrNull()
                    ?: throw IllegalStateException("RTS window event sequence is invalid")
                if (sequence > processedSeq) {
                    throw IllegalArgumentException("RTS window source is newer than processed checkpoint")
                }
                val source = sourceRoot.optJSONObject(sequence.toString())
                    ?: throw IllegalStateException("RTS window source is missing")
                val hasOriginal = source.get("hasOriginalGpsAltitude") as? Boolean
                val usingBarometer = source.get("usingBarometer") as? Boolean
                if (hasOriginal == null || usingBarometer == null) {
                    throw IllegalArgumentException("RTS window source is incomplete or has invalid type")
                }
            }
        }
    }
}

/*
 * Buffers Kalman step frames for one session and emits each frame's output once later frames are
 * available for look-ahead smoothing, or once its deadline passes or continuity breaks. accept
 * validates a frame and checks its sequence against lastSequence. It checks timing and origin
 * against lastObserved and the pending frames, then flushes, appends and trims pending through
 * emitDue, drain and emitOldest. emitOldest smooths the oldest frame with up to two followers,
 * eases the result toward the previous emitted output in local metres, and records it as
 * previousOutput. toMap and restore write and read the same state as nested maps, and restore
 * checks everything before replacing any field.
 */
package app.tracking;

import app.core.KalmanSmoother;
import app.util.shared.GeoMath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

public final class FrameWindow {

    /**
     * Every event key must start with this id followed by a colon; parseSequence rejects keys from
     * other sessions, and restore rejects snapshots written for a different id.
     */
    public final String sessionId;
    /**
     * Frames waiting for look-ahead, oldest first, with strictly increasing sequences; accept
     * trims the list to at most two after each call, and restore accepts at most two.
     */
    public final ArrayList<PendingFrame> pending = new ArrayList<>(2);
    /**
     * Last output returned by emitOldest; it is the easing anchor for the next frame unless that
     * frame starts a segment, and drain(true) resets it to null.
     */
    public Output previousOutput;
    /**
     * Highest sequence accepted so far; accept requires each new sequence to be larger, and the
     * starting value 0 is below any sequence parseSequence can return.
     */
    public long lastSequence;
    /**
     * Timing and origin of the most recently accepted frame, kept after that frame leaves pending
     * so the next frame's continuity can still be checked; null before the first frame and after
     * drain(true).
     */
    public ObservedHeader lastObserved;


    /**
     * The id is stored before it is checked; a null id throws NullPointerException at length(),
     * and an empty id is rejected.
     */
    public FrameWindow(String str) {
        this.sessionId = str;
        if (str.length() <= 0) {
            throw new IllegalArgumentException("window_session_empty");
        }
    }

    /**
     * Decides whether next can join a chain running from first to last. First must not be
     * recentered and next must not start a segment. Next must name last's time as its previous
     * time and come strictly after it, the span from first to next must be at most 8000 ms, and
     * first and next must share an exact origin. For example, first at 1000, last at 4000 and next
     * at 9500 with previousTimeMs 4000 fail, because 9500 - 1000 = 8500.
     */
    public static boolean canChain(KalmanStepFrame kalmanStepFrame, KalmanStepFrame kalmanStepFrame2, KalmanStepFrame kalmanStepFrame3) {
        if (kalmanStepFrame.recenteredAfter || kalmanStepFrame3.segmentStart) {
            return false;
        }
        // A null previousTimeMs makes the chain test fail.
        Long l = kalmanStepFrame3.previousTimeMs;
        return l != null && l.longValue() == kalmanStepFrame2.timeMs && kalmanStepFrame3.timeMs > kalmanStepFrame2.timeMs && kalmanStepFrame3.timeMs - kalmanStepFrame.timeMs <= (long) 8000 && kalmanStepFrame.originLatitude == kalmanStepFrame3.originLatitude && kalmanStepFrame.originLongitude == kalmanStepFrame3.originLongitude && kalmanStepFrame.originCosLatitude == kalmanStepFrame3.originCosLatitude;
    }

    /**
     * A missing key, a null or a non-Boolean value throws, with the key appended to "window_", the
     * message convention every reader here uses.
     */
    public static boolean requireBoolean(String str, Map map) {
        Object obj = map.get(str);
        Boolean bool = obj instanceof Boolean ? (Boolean) obj : null;
        if (bool != null) {
            return bool.booleanValue();
        }
        throw new IllegalArgumentException("window_" + str);
    }

    /**
     * The abs <= MAX_VALUE test fails for NaN and both infinities, because any comparison with NaN
     * is false, so those values are rejected like a missing key.
     */
    public static double requireDouble(String str, Map map) {
        Object obj = map.get(str);
        Number number = obj instanceof Number ? (Number) obj : null;
        if (number != null) {
            Double d = number.doubleValue();
            if (!(Math.abs(((Number) d).doubleValue()) <= Double.MAX_VALUE)) {
                d = null;
            }
            if (d != null) {
                return d.doubleValue();
            }
        }
        throw new IllegalArgumentException("window_" + str);
    }

    /**
     * Accepts any Number whose double value is finite, inside the long range and integral, then
     * returns its longValue; for example 3.0 gives 3, while 2.5 and NaN throw. It takes the value
     * rather than the map, so callers pass map.get(key).
     */
    public static long requireLong(String str, Object obj) {
        Number number = obj instanceof Number ? (Number) obj : null;
        if (number != null) {
            double dDoubleValue = number.doubleValue();
            if (Math.abs(dDoubleValue) <= Double.MAX_VALUE && dDoubleValue >= ((double) Long.MIN_VALUE) && dDoubleValue <= ((double) Long.MAX_VALUE)) {
                double d = 1;
                if (dDoubleValue % d == 0.0d) {
                    return number.longValue();
                }
            }
        }
        // "window_" has seven characters, so inserting at index 7 gives the same message as plain
        // concatenation.
        throw new IllegalArgumentException(new StringBuilder("window_").insert(7, str).toString());
    }

    /**
     * An absent key and a null value both give null; a present value must be a finite Number,
     * otherwise it throws instead of being treated as absent.
     */
    public static Double optionalDouble(String str, Map map) {
        Object obj = map.get(str);
        if (obj == null) {
            return null;
        }
        Number number = obj instanceof Number ? (Number) obj : null;
        if (number != null) {
            Double d = number.doubleValue();
            if (!(Math.abs(((Number) d).doubleValue()) <= Double.MAX_VALUE)) {
                d = null;
            }
            if (d != null) {
                return Double.valueOf(d.doubleValue());
            }
        }
        throw new IllegalArgumentException("window_" + str);
    }

    /**
     * Handles null the same way as optionalDouble and leaves the integral and range checks to
     * requireLong.
     */
    public static Long optionalLong(String str, Map map) {
        Object obj = map.get(str);
        if (obj == null) {
            return null;
        }
        return Long.valueOf(requireLong(str, obj));
    }

    /**
     * Returns null for an absent or null value and the map itself for a Map value; any other type
     * throws.
     */
    public static Map optionalMap(String str, Map map) {
        Object obj = map.get(str);
        if (obj == null) {
            return null;
        }
        Map map2 = obj instanceof Map ? (Map) obj : null;
        if (map2 != null) {
            return map2;
        }
        throw new IllegalArgumentException("window_" + str);
    }

    /**
     * A null result is allowed here, but each caller later passes the key to parseSequence, which
     * throws on null.
     */
    public static String readEventKey(Map map) {
        Object obj = map.get("eventKey");
        if (obj == null) {
            return null;
        }
        String str = obj instanceof String ? (String) obj : null;
        if (str != null) {
            return str;
        }
        throw new IllegalArgumentException("window_eventKey");
    }

    /**
     * Parses an Output in the format toMap writes. elevationState and eventKey may hold null but
     * must be present as keys, so a map that dropped them is rejected instead of being read as
     * null.
     */
    public final Output readOutput(Map outputMap) {
        if (!outputMap.containsKey("elevationState") || !outputMap.containsKey("eventKey")) {
            throw new IllegalArgumentException("window_output_nullable_fields");
        }
        // elevationState is read as a long and narrowed to int, so values outside [-2^31, 2^31)
        // are rejected before the cast could wrap them.
        Long l = optionalLong("elevationState", outputMap);
        if (l != null && (l.longValue() < -2147483648L || l.longValue() >= 2147483648L)) {
            throw new IllegalArgumentException("window_elevation_state");
        }
        Output output = new Output(
                requireDouble("latitude", outputMap),
                requireDouble("longitude", outputMap),
                requireDouble("speedMps", outputMap),
                requireDouble("nis", outputMap),
                requireBoolean("downweighted", outputMap),
                requireBoolean("recovered", outputMap),
                requireDouble("altitudeM", outputMap),
                requireDouble("smoothAltitudeM", outputMap),
                l != null ? Integer.valueOf((int) l.longValue()) : null,
                requireLong("timeMs", outputMap.get("timeMs")),
                readEventKey(outputMap),
                requireBoolean("predicted", outputMap),
                requireString("decision", outputMap));
        // Range checks and key parsing run after construction, so this throws for a predicted
        // output, out-of-range coordinates or a key from another session.
        validateOutput(output);
        return output;
    }

    /**
     * All seven fields are required and must be finite numbers; they are passed in the order
     * KalmanState's constructor takes them.
     */
    public static KalmanState readStateVector(Map map) {
        return new KalmanState(
                requireDouble("x", map),
                requireDouble("y", map),
                requireDouble("vx", map),
                requireDouble("vy", map),
                requireDouble("p00", map),
                requireDouble("p01", map),
                requireDouble("p11", map)
        );
    }

    /**
     * Any non-String value, including null, throws with the key in the message.
     */
    public static String requireString(String str, Map map) {
        Object obj = map.get(str);
        String str2 = obj instanceof String ? (String) obj : null;
        if (str2 != null) {
            return str2;
        }
        throw new IllegalArgumentException("window_" + str);
    }

    /**
     * Checks one frame's invariants without touching window state and returns the sequence parsed
     * from its eventKey, so a frame without a key from this session is rejected. An attached input
     * output must be non-predicted and carry the same time and key as the frame.
     */
    public final long validateFrame(KalmanStepFrame kalmanStepFrame) {
        long frameTimeMs = kalmanStepFrame.timeMs;
        if (frameTimeMs < 0) {
            throw new IllegalArgumentException("window_frame_time");
        }
        String str = kalmanStepFrame.eventKey;
        long sequence = parseSequence(str);
        Output output = kalmanStepFrame.outputForInput;
        if (output != null) {
            if (output.predicted || output.timeMs != frameTimeMs || !Objects.equals(output.eventKey, str)) {
                throw new IllegalArgumentException("window_frame_output_identity");
            }
            validateOutput(output);
        }
        KalmanProjectionContext kalmanProjectionContext = kalmanStepFrame.projectionContext;
        double inputAccuracy = kalmanProjectionContext.inputAccuracy;
        double nis = kalmanProjectionContext.nis;
        // All six projection values must be finite before the sign checks below.
        List values = CollectionsKt.listOf(new Double[]{kalmanProjectionContext.outputX, kalmanProjectionContext.outputY, kalmanProjectionContext.motionVx, kalmanProjectionContext.motionVy, inputAccuracy, nis});
        for (Object value : values) {
            if (!(Math.abs(((Number) value).doubleValue()) <= Double.MAX_VALUE)) {
                throw new IllegalArgumentException("window_projection_context");
            }
        }
        // The negated form also fails for NaN, so accuracy and NIS must be non-negative numbers.
        if (!(inputAccuracy >= 0.0d) || !(nis >= 0.0d)) {
            throw new IllegalArgumentException("window_projection_range");
        }
        Long l = kalmanProjectionContext.stillSinceMs;
        // A still-since time may not lie after the frame time; for example, stillSinceMs 5000 with
        // a frame time of 4000 throws.
        if (l != null && (l.longValue() < 0 || l.longValue() > frameTimeMs)) {
            throw new IllegalArgumentException("window_still_time");
        }
        return sequence;
    }

    /**
     * Checks an output's ranges and returns its sequence. Predicted outputs are rejected here, so
     * neither a restored previous output nor an outputForInput can be predicted.
     */
    public final long validateOutput(Output output) {
        double latitude = output.latitude;
        if (!(Math.abs(latitude) <= Double.MAX_VALUE) || !(latitude >= -90.0d) || !(latitude <= 90.0d)) {
            throw new IllegalArgumentException("window_output_invalid");
        }
        double longitude = output.longitude;
        if (!(Math.abs(longitude) <= Double.MAX_VALUE) || !(longitude >= -180.0d) || !(longitude <= 180.0d)) {
            throw new IllegalArgumentException("window_output_invalid");
        }
        double speedMps = output.speedMps;
        if (!(Math.abs(speedMps) <= Double.MAX_VALUE) || !(speedMps >= 0.0d)) {
            throw new IllegalArgumentException("window_output_invalid");
        }
        double nis = output.nis;
        if (!(Math.abs(nis) <= Double.MAX_VALUE) || !(nis >= 0.0d) || !(Math.abs(output.altitudeM) <= Double.MAX_VALUE) || !(Math.abs(output.smoothAltitudeM) <= Double.MAX_VALUE) || output.timeMs < 0 || output.predicted) {
            throw new IllegalArgumentException("window_output_invalid");
        }
        return parseSequence(output.eventKey);
    }

    /**
     * Adds one frame and returns every output that becomes final because of it, in emission order.
     * Every check that can reject the frame runs before any field or list changes, so a rejected
     * frame leaves the window as it was.
     */
    public final ArrayList<Output> accept(KalmanStepFrame kalmanStepFrame, long nowMs) {
        boolean breaksHeader;
        boolean breaksChain;
        if (nowMs < 0) {
            throw new IllegalArgumentException("window_now_ms");
        }
        long sequence = validateFrame(kalmanStepFrame);
        // Sequences must strictly increase for the whole session, so a repeated or older event key
        // is rejected even after its frame has been emitted.
        if (sequence <= this.lastSequence) {
            throw new IllegalArgumentException("window_sequence_not_increasing");
        }
        // The smoother runs on the new frame alone before the frame is compared with any
        // neighbour.
        KalmanSmoother.smooth(CollectionsKt.listOf(kalmanStepFrame));
        long frameTimeMs = kalmanStepFrame.timeMs;
        // The comparison uses the last accepted frame even when pending is empty, so a time gap or
        // origin change is still detected after deadline emission has emptied the list.
        ObservedHeader observedHeader = this.lastObserved;
        if (observedHeader == null) {
            breaksHeader = false;
        } else if (observedHeader.recenteredAfter || kalmanStepFrame.segmentStart) {
            breaksHeader = true;
        } else {
            Long l = kalmanStepFrame.previousTimeMs;
            breaksHeader = l == null || l.longValue() != observedHeader.timeMs || frameTimeMs <= observedHeader.timeMs || frameTimeMs - observedHeader.timeMs > 8000
                    || !(kalmanStepFrame.originLatitude == observedHeader.originLatitude && kalmanStepFrame.originLongitude == observedHeader.originLongitude && kalmanStepFrame.originCosLatitude == observedHeader.originCosLatitude);
        }
        ArrayList arrayList = this.pending;
        if (!arrayList.isEmpty()) {
            // Here the 8000 ms limit covers the span from the oldest pending frame. For example,
            // pending frames at 0 and 5000 and a new frame at 9000 pass the header gap of 4000 but
            // break the chain, because 9000 > 8000.
            breaksChain = !canChain(((PendingFrame) CollectionsKt.first(arrayList)).frame, ((PendingFrame) CollectionsKt.last(arrayList)).frame, kalmanStepFrame);
        } else {
            breaksChain = false;
        }
        // On any break, the old frames are flushed without the new frame as look-ahead.
        // drain(true) also drops previousOutput, so the new segment is not eased toward an output
        // from before the break.
        boolean flushAll = kalmanStepFrame.segmentStart || breaksHeader || breaksChain;
        if (!flushAll && !arrayList.isEmpty()) {
            ArrayList<KalmanStepFrame> frames = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(arrayList, 10));
            for (Object item : arrayList) {
                frames.add(((PendingFrame) item).frame);
            }
            // Runs the smoother over the same window of at most three frames that emitOldest will
            // use, before anything is emitted; its result is not kept here.
            KalmanSmoother.smooth(CollectionsKt.take(CollectionsKt.plus(frames, kalmanStepFrame), 3));
        }
        ArrayList arrayList2 = new ArrayList();
        // Frames whose deadline has already passed are emitted before any flush, which keeps
        // outputs in pending order.
        arrayList2.addAll(emitDue(nowMs));
        if (flushAll) {
            arrayList2.addAll(drain(true));
        }
        // Deadline is 8 s after the earlier of now and the frame time, saturating at Long.MAX_VALUE
        long deadlineMs = Math.min(nowMs > 9223372036854767807L ? Long.MAX_VALUE : nowMs + 8000L,
                frameTimeMs <= 9223372036854767807L ? frameTimeMs + 8000L : Long.MAX_VALUE);
        // With a frame time of 10000 and now at 12000, the deadline is min(20000, 18000) = 18000.
        // The constant 9223372036854767807 is Long.MAX_VALUE minus 8000, the largest value that
        // can take +8000 without overflow.
        PendingFrame pendingFrame = new PendingFrame(kalmanStepFrame, deadlineMs);
        arrayList.add(pendingFrame);
        // lastSequence and lastObserved are set only after the flush, because drain(true) would
        // otherwise clear the new header.
        this.lastSequence = sequence;
        this.lastObserved = new ObservedHeader(kalmanStepFrame.timeMs, kalmanStepFrame.originLatitude, kalmanStepFrame.originLongitude, kalmanStepFrame.originCosLatitude, kalmanStepFrame.recenteredAfter);
        // A recentered frame is emitted at once together with everything before it. drain(true)
        // then clears lastObserved and previousOutput, so the next frame is neither checked
        // against nor eased toward this one.
        if (kalmanStepFrame.recenteredAfter) {
            arrayList2.addAll(drain(true));
            return arrayList2;
        }
        // Starting from at most two, pending now holds at most three frames. With three, the
        // oldest is emitted using the other two as look-ahead, which leaves two.
        while (arrayList.size() > 2) {
            arrayList2.addAll(emitOldest());
        }
        // A second pass emits anything due by nowMs, including the new frame when its deadline is
        // already past; for example, frame time 1000 with now 10000 gives a deadline of 9000.
        arrayList2.addAll(emitDue(nowMs));
        return arrayList2;
    }

    /**
     * Removes the first pending frame and returns its output, or nothing when it has none. When at
     * least one frame follows and the frame is not recentered, the position is replaced by the
     * smoothed position over up to three frames, eased toward previousOutput. A lone or recentered
     * frame keeps its output unchanged, and every returned output becomes previousOutput.
     */
    public final List emitOldest() {
        ArrayList arrayList = this.pending;
        KalmanStepFrame oldest = ((PendingFrame) CollectionsKt.first(arrayList)).frame;
        List window = CollectionsKt.take(arrayList, 3);
        ArrayList<KalmanStepFrame> frames = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(window, 10));
        for (Object item : window) {
            frames.add(((PendingFrame) item).frame);
        }
        Output output = oldest.outputForInput;
        Output anchor = null;
        if (output != null && !oldest.recenteredAfter && frames.size() != 1) {
            RtsMean smoothed = KalmanSmoother.smooth(frames);
            Output previous = this.previousOutput;
            if (output == null) {
                throw new IllegalArgumentException("frame_has_no_output");
            }
            // Frames that start a segment get no anchor, so anchorX and anchorY fall back to the
            // smoothed position.
            if (!oldest.segmentStart) {
                anchor = previous;
            }
            double smoothedX = smoothed.posX;
            double cosLatitude = oldest.originCosLatitude;
            double originLongitude = oldest.originLongitude;
            // 6.371E06 is the mean Earth radius in metres
            double anchorX;
            if (anchor != null) {
                // Longitude difference wrapped into [-180, 180) before conversion to metres
                double wrapped = (anchor.longitude - originLongitude + 180.0) % 360.0;
                // For example, an anchor longitude of 179 with origin -179 gives 538 % 360 = 178,
                // then -2 degrees rather than 358. A negative remainder such as -178 has 360
                // added, giving 182 and then 2 degrees.
                anchorX = ((wrapped != 0.0 && Math.signum(wrapped) != Math.signum(360.0) ? wrapped + 360.0 : wrapped) - 180.0)
                        * 3.141592653589793 / 180.0 * 6.371E06 * cosLatitude;
            } else {
                anchorX = smoothedX;
            }
            double smoothedY = smoothed.posY;
            double originLatitude = oldest.originLatitude;
            // Latitude needs no wrap and no cosine factor; one degree is about 111195 m at this
            // radius.
            double anchorY = anchor != null ? (anchor.latitude - originLatitude) * 3.141592653589793 / 180.0 * 6.371E06 : smoothedY;
            KalmanState posterior = oldest.posterior;
            KalmanProjectionContext context = oldest.projectionContext;
            // easeOutput returns the eased position as (x, y) in the same local metres, and the
            // next two lines invert the projection above to turn it back into degrees.
            Pair offset = GeoMath.easeOutput(smoothedX, smoothedY, anchorX, anchorY, posterior.p00, oldest.timeMs,
                    context.stillSinceMs, context.motionVx, context.motionVy, context.inputAccuracy, context.downweighted, context.recovered);
            double latitude = ((Number) offset.getSecond()).doubleValue() / 6.371E06 * 180.0 / 3.141592653589793 + originLatitude;
            // The longitude sum can leave [-180, 180] near the antimeridian, so it is normalized
            // before the output is built.
            double longitude = GeoMath.normalizeLongitude(((Number) offset.getFirst()).doubleValue() / (cosLatitude * 6.371E06) * 180.0 / 3.141592653589793 + originLongitude);
            // Only latitude and longitude change; every other field is copied from the frame's own
            // output.
            output = new Output(latitude, longitude, output.speedMps, output.nis, output.downweighted, output.recovered,
                    output.altitudeM, output.smoothAltitudeM, output.elevationState, output.timeMs, output.eventKey,
                    output.predicted, output.decision);
        }
        // The frame is removed only after smoothing, because the window above includes it.
        arrayList.remove(0);
        // A frame without an output is consumed silently and leaves previousOutput as it was.
        if (output == null) {
            return EmptyList.INSTANCE;
        }
        this.previousOutput = output;
        return CollectionsKt.listOf(output);
    }

    /**
     * Emits every pending frame oldest first; each later frame has fewer look-ahead frames, and
     * the last is not smoothed. Passing true also forgets previousOutput and lastObserved, and
     * every call in this class passes true.
     */
    public final ArrayList<Output> drain(boolean z) {
        ArrayList arrayList = new ArrayList();
        while (!this.pending.isEmpty()) {
            arrayList.addAll(emitOldest());
        }
        if (z) {
            this.previousOutput = null;
            this.lastObserved = null;
        }
        return arrayList;
    }

    /**
     * Collects the keys of frames still waiting, oldest first, and skips null keys; the caller
     * cannot modify the returned list.
     */
    public final List<String> getPendingEventKeys() {
        ArrayList arrayList = new ArrayList();
        for (Object item : this.pending) {
            String eventKey = ((PendingFrame) item).frame.eventKey;
            if (eventKey != null) {
                arrayList.add(eventKey);
            }
        }
        return Collections.unmodifiableList(arrayList);
    }

    /**
     * Emits from the front while the oldest deadline is at or before nowMs, so a deadline equal to
     * nowMs counts as due. Only the front frame is examined, so pending order decides emission
     * order.
     */
    public final ArrayList<Output> emitDue(long nowMs) {
        if (nowMs < 0) {
            throw new IllegalArgumentException("window_now_ms");
        }
        ArrayList arrayList = new ArrayList();
        while (true) {
            PendingFrame pendingFrame = (PendingFrame) CollectionsKt.firstOrNull(this.pending);
            if (pendingFrame == null || pendingFrame.deadlineMs > nowMs) {
                return arrayList;
            }
            arrayList.addAll(emitOldest());
        }
    }

    /**
     * Replaces the window's state with a snapshot in toMap's format. Every field is parsed and
     * cross-checked into locals and assigned only at the end, so a snapshot that throws leaves the
     * current state untouched.
     */
    public final void restore(Map map) {
        // Only format version 1 is read.
        if (requireLong("version", map.get("version")) != 1L) {
            throw new IllegalArgumentException("window_version");
        }
        if (!requireString("sessionId", map).equals(this.sessionId)) {
            throw new IllegalArgumentException("window_session_mismatch");
        }
        long lastObservedSeq = requireLong("lastObservedSeq", map.get("lastObservedSeq"));
        if (lastObservedSeq < 0) {
            throw new IllegalArgumentException("window_last_sequence");
        }
        // These keys must exist even when their values are null, so a truncated snapshot is not
        // mistaken for one without a header.
        List headerKeys = CollectionsKt.listOf(new String[]{"lastObservedTimeMs", "lastObservedOriginLatitude", "lastObservedOriginLongitude", "lastObservedOriginCosLatitude", "lastObservedRecenteredAfter"});
        for (Object key : headerKeys) {
            if (!map.containsKey(key)) {
                throw new IllegalArgumentException("window_header_missing");
            }
        }
        Long lastObservedTimeMs = optionalLong("lastObservedTimeMs", map);
        Double originLatitude = optionalDouble("lastObservedOriginLatitude", map);
        Double originLongitude = optionalDouble("lastObservedOriginLongitude", map);
        Double originCosLatitude = optionalDouble("lastObservedOriginCosLatitude", map);
        Object obj = map.get("lastObservedRecenteredAfter");
        Boolean recenteredAfter = obj == null ? null : obj instanceof Boolean ? (Boolean) obj : null;
        if (obj != null && recenteredAfter == null) {
            throw new IllegalArgumentException("window_lastObservedRecenteredAfter");
        }
        List headerValues = CollectionsKt.listOf(new Object[]{lastObservedTimeMs, originLatitude, originLongitude, originCosLatitude, recenteredAfter});
        boolean anyPresent = false;
        for (Object value : headerValues) {
            if (value != null) {
                anyPresent = true;
                break;
            }
        }
        // The header is all-or-nothing: either every field is absent or all are present and valid
        ObservedHeader observedHeader = null;
        if (anyPresent) {
            for (Object value : headerValues) {
                if (value == null) {
                    throw new IllegalArgumentException("window_header_partial");
                }
            }
            // A stored header may not be recentered, because accept clears lastObserved through
            // drain(true) after a recentered frame, so toMap never writes one.
            if (lastObservedTimeMs.longValue() >= 0L
                    && -90.0d <= originLatitude.doubleValue() && originLatitude.doubleValue() <= 90.0d
                    && -180.0d <= originLongitude.doubleValue() && originLongitude.doubleValue() <= 180.0d
                    && originCosLatitude.doubleValue() > 0.0d && originCosLatitude.doubleValue() <= 1.0d
                    && !recenteredAfter.booleanValue()) {
                observedHeader = new ObservedHeader(lastObservedTimeMs.longValue(), originLatitude.doubleValue(), originLongitude.doubleValue(), originCosLatitude.doubleValue(), recenteredAfter.booleanValue());
            } else {
                throw new IllegalArgumentException("window_header_invalid");
            }
        }
        // previousConfirmed must be present but may be null when nothing has been emitted since
        // the last reset.
        if (!map.containsKey("previousConfirmed")) {
            throw new IllegalArgumentException("window_previous_missing");
        }
        Map previousMap = optionalMap("previousConfirmed", map);
        Output output = previousMap == null ? null : readOutput(previousMap);
        Object obj2 = map.get("pending");
        List list = obj2 instanceof List ? (List) obj2 : null;
        if (list == null) {
            throw new IllegalArgumentException("window_pending_missing");
        }
        // More than two entries cannot come from accept, which trims pending to two.
        if (list.size() > 2) {
            throw new IllegalArgumentException("window_pending_count");
        }
        ArrayList arrayList = new ArrayList(list.size());
        // Starts at 0, so the first entry needs only a positive sequence, which parseSequence
        // already ensures.
        long previousSequence = 0;
        for (Object obj3 : list) {
            Map entryMap = obj3 instanceof Map ? (Map) obj3 : null;
            if (entryMap == null) {
                throw new IllegalArgumentException("window_pending_entry");
            }
            Map frameMap = optionalMap("frame", entryMap);
            if (frameMap == null) {
                throw new IllegalArgumentException("window_frame_missing");
            }
            // These frame fields may be null but must be written explicitly, as toMap does.
            List nullableKeys = CollectionsKt.listOf(new String[]{"eventKey", "previousTimeMs", "prediction", "transitionSeconds", "processNoise", "outputForInput"});
            for (Object key : nullableKeys) {
                if (!frameMap.containsKey(key)) {
                    throw new IllegalArgumentException("window_frame_nullable_fields");
                }
            }
            Map outputMap = optionalMap("outputForInput", frameMap);
            Map contextMap = optionalMap("projectionContext", frameMap);
            if (contextMap == null) {
                throw new IllegalArgumentException("window_projection_missing");
            }
            if (!contextMap.containsKey("stillSinceMs")) {
                throw new IllegalArgumentException("window_still_time_missing");
            }
            String eventKey = readEventKey(frameMap);
            long frameTimeMs = requireLong("timeMs", frameMap.get("timeMs"));
            Long previousTimeMs = optionalLong("previousTimeMs", frameMap);
            double frameOriginLatitude = requireDouble("originLatitude", frameMap);
            double frameOriginLongitude = requireDouble("originLongitude", frameMap);
            double frameOriginCosLatitude = requireDouble("originCosLatitude", frameMap);
            Map predictionMap = optionalMap("prediction", frameMap);
            KalmanState prediction = predictionMap != null ? readStateVector(predictionMap) : null;
            Object posteriorObj = frameMap.get("posterior");
            Map posteriorMap = posteriorObj instanceof Map ? (Map) posteriorObj : null;
            if (posteriorMap == null) {
                throw new IllegalArgumentException("window_posterior");
            }
            KalmanState posterior = readStateVector(posteriorMap);
            Double transitionSeconds = optionalDouble("transitionSeconds", frameMap);
            Double processNoise = optionalDouble("processNoise", frameMap);
            boolean segmentStart = requireBoolean("segmentStart", frameMap);
            boolean frameRecenteredAfter = requireBoolean("recenteredAfter", frameMap);
            Output outputForInput = outputMap != null ? readOutput(outputMap) : null;
            KalmanProjectionContext projectionContext = new KalmanProjectionContext(requireDouble("outputX", contextMap), requireDouble("outputY", contextMap), requireDouble("motionVx", contextMap), requireDouble("motionVy", contextMap), optionalLong("stillSinceMs", contextMap), requireDouble("inputAccuracy", contextMap), requireDouble("nis", contextMap), requireBoolean("downweighted", contextMap), requireBoolean("recovered", contextMap));
            KalmanStepFrame kalmanStepFrame = new KalmanStepFrame(eventKey, frameTimeMs, previousTimeMs, frameOriginLatitude, frameOriginLongitude, frameOriginCosLatitude, prediction, posterior, transitionSeconds, processNoise, segmentStart, frameRecenteredAfter, outputForInput, projectionContext);
            long frameSequence = validateFrame(kalmanStepFrame);
            long deadlineMs = requireLong("deadlineMs", entryMap.get("deadlineMs"));
            // A deadline may be earlier than frame time plus 8000 ms, since accept also caps it by
            // nowMs, but never later. Recentered frames are rejected because accept never leaves
            // one pending.
            if (deadlineMs < 0 || deadlineMs > (frameTimeMs > 9223372036854767807L ? Long.MAX_VALUE : frameTimeMs + 8000L) || frameRecenteredAfter) {
                throw new IllegalArgumentException("window_deadline_or_recenter");
            }
            // Sequences must increase and stay within lastObservedSeq; for example, entries 7 and
            // 9 with lastObservedSeq 9 pass, and the tail check below then needs the last one to
            // equal it.
            if (frameSequence <= previousSequence || frameSequence > lastObservedSeq) {
                throw new IllegalArgumentException("window_pending_sequence");
            }
            KalmanSmoother.smooth(CollectionsKt.listOf(kalmanStepFrame));
            // Each entry must chain with the entries before it under the rule accept uses, so the
            // restored list is one accept could have built.
            if (!arrayList.isEmpty() && !canChain(((PendingFrame) CollectionsKt.first(arrayList)).frame, ((PendingFrame) CollectionsKt.last(arrayList)).frame, kalmanStepFrame)) {
                throw new IllegalArgumentException("window_pending_boundary");
            }
            arrayList.add(new PendingFrame(kalmanStepFrame, deadlineMs));
            previousSequence = frameSequence;
        }
        if (!arrayList.isEmpty()) {
            // The newest pending frame must be the last one observed, since accept appends each
            // accepted frame at the tail and removes only from the front.
            if (previousSequence != lastObservedSeq) {
                throw new IllegalArgumentException("window_pending_tail_sequence");
            }
            ArrayList<KalmanStepFrame> frames = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(arrayList, 10));
            for (Object item : arrayList) {
                frames.add(((PendingFrame) item).frame);
            }
            KalmanSmoother.smooth(frames);
            if (observedHeader == null) {
                throw new IllegalArgumentException("window_header_tail_mismatch");
            }
            KalmanStepFrame kalmanStepFrame2 = ((PendingFrame) CollectionsKt.last(arrayList)).frame;
            // The header must describe the tail frame exactly, field by field.
            if (observedHeader.timeMs != kalmanStepFrame2.timeMs || observedHeader.originLatitude != kalmanStepFrame2.originLatitude || observedHeader.originLongitude != kalmanStepFrame2.originLongitude || observedHeader.originCosLatitude != kalmanStepFrame2.originCosLatitude || observedHeader.recenteredAfter != kalmanStepFrame2.recenteredAfter) {
                throw new IllegalArgumentException("window_header_tail_mismatch");
            }
        } else if (observedHeader == null && (output != null || !arrayList.isEmpty())) {
            throw new IllegalArgumentException("window_header_required");
        }
        if (output != null) {
            // The previous output may not be newer than the header by sequence or by time, and it
            // must come before the first pending frame, as emission order requires.
            long outputSequence = validateOutput(output);
            if (outputSequence > lastObservedSeq) {
                throw new IllegalArgumentException("window_previous_sequence");
            }
            if (observedHeader == null || output.timeMs > observedHeader.timeMs) {
                throw new IllegalArgumentException("window_previous_time");
            }
            if (!arrayList.isEmpty() && outputSequence >= validateFrame(((PendingFrame) CollectionsKt.first(arrayList)).frame)) {
                throw new IllegalArgumentException("window_previous_order");
            }
        }
        // Fields are assigned only here, after every check has passed.
        this.pending.clear();
        this.pending.addAll(arrayList);
        this.previousOutput = output;
        this.lastSequence = lastObservedSeq;
        this.lastObserved = observedHeader;
    }

    /**
     * Extracts the positive sequence after the "sessionId:" prefix, and the suffix must be written
     * canonically. For session s1, the key s1:42 gives 42, while s1:042, s1:0 and s2:42 all throw.
     */
    public final long parseSequence(String str) {
        String prefix = this.sessionId + ":";
        if (str == null || !StringsKt.startsWith(str, prefix, false)) {
            throw new IllegalArgumentException("window_event_session");
        }
        String suffix = str.substring(prefix.length());
        Long sequence = StringsKt.toLongOrNull(suffix);
        if (sequence == null || sequence.longValue() <= 0 || !suffix.equals(String.valueOf(sequence.longValue()))) {
            throw new IllegalArgumentException("window_event_sequence");
        }
        return sequence.longValue();
    }

    /**
     * Writes the full state as nested maps that restore reads back, using the same key names.
     * Header fields are written as explicit nulls when there is no lastObserved, and nullable
     * frame and output fields are always present as keys, which restore requires.
     */
    public final Map<String, Object> toMap() {
        Pair versionPair = new Pair("version", 1);
        Pair sessionPair = new Pair("sessionId", this.sessionId);
        Pair sequencePair = new Pair("lastObservedSeq", this.lastSequence);
        ObservedHeader header = this.lastObserved;
        Pair timePair = new Pair("lastObservedTimeMs", header != null ? Long.valueOf(header.timeMs) : null);
        header = this.lastObserved;
        Pair latitudePair = new Pair("lastObservedOriginLatitude", header != null ? Double.valueOf(header.originLatitude) : null);
        header = this.lastObserved;
        Pair longitudePair = new Pair("lastObservedOriginLongitude", header != null ? Double.valueOf(header.originLongitude) : null);
        header = this.lastObserved;
        Pair cosLatitudePair = new Pair("lastObservedOriginCosLatitude", header != null ? Double.valueOf(header.originCosLatitude) : null);
        header = this.lastObserved;
        Pair recenteredPair = new Pair("lastObservedRecenteredAfter", header != null ? Boolean.valueOf(header.recenteredAfter) : null);
        Output output = this.previousOutput;
        Map previousMap;
        if (output != null) {
            previousMap = MapsKt.mapOf(new Pair[]{
                    new Pair("latitude", output.latitude),
                    new Pair("longitude", output.longitude),
                    new Pair("speedMps", output.speedMps),
                    new Pair("nis", output.nis),
                    new Pair("downweighted", output.downweighted),
                    new Pair("recovered", output.recovered),
                    new Pair("altitudeM", output.altitudeM),
                    new Pair("smoothAltitudeM", output.smoothAltitudeM),
                    new Pair("elevationState", output.elevationState),
                    new Pair("timeMs", output.timeMs),
                    new Pair("eventKey", output.eventKey),
                    new Pair("predicted", output.predicted),
                    new Pair("decision", output.decision)});
        } else {
            previousMap = null;
        }
        Pair previousPair = new Pair("previousConfirmed", previousMap);
        // Each pending entry pairs the serialized frame with its deadline; posterior is always
        // written, while prediction may be null.
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(this.pending, 10));
        for (Object item : this.pending) {
            PendingFrame pendingFrame = (PendingFrame) item;
            KalmanStepFrame kalmanStepFrame = pendingFrame.frame;
            KalmanState prediction = kalmanStepFrame.prediction;
            Map predictionMap = prediction != null ? prediction.toMap() : null;
            Map posteriorMap = kalmanStepFrame.posterior.toMap();
            Output frameOutput = kalmanStepFrame.outputForInput;
            Map outputMap;
            if (frameOutput != null) {
                outputMap = MapsKt.mapOf(new Pair[]{
                        new Pair("latitude", frameOutput.latitude),
                        new Pair("longitude", frameOutput.longitude),
                        new Pair("speedMps", frameOutput.speedMps),
                        new Pair("nis", frameOutput.nis),
                        new Pair("downweighted", frameOutput.downweighted),
                        new Pair("recovered", frameOutput.recovered),
                        new Pair("altitudeM", frameOutput.altitudeM),
                        new Pair("smoothAltitudeM", frameOutput.smoothAltitudeM),
                        new Pair("elevationState", frameOutput.elevationState),
                        new Pair("timeMs", frameOutput.timeMs),
                        new Pair("eventKey", frameOutput.eventKey),
                        new Pair("predicted", frameOutput.predicted),
                        new Pair("decision", frameOutput.decision)});
            } else {
                outputMap = null;
            }
            KalmanProjectionContext context = kalmanStepFrame.projectionContext;
            // stillSinceMs is written even when null, because restore requires the key.
            Map contextMap = MapsKt.mapOf(new Pair[]{
                    new Pair("outputX", context.outputX),
                    new Pair("outputY", context.outputY),
                    new Pair("motionVx", context.motionVx),
                    new Pair("motionVy", context.motionVy),
                    new Pair("stillSinceMs", context.stillSinceMs),
                    new Pair("inputAccuracy", context.inputAccuracy),
                    new Pair("nis", context.nis),
                    new Pair("downweighted", context.downweighted),
                    new Pair("recovered", context.recovered)});
            Map frameMap = MapsKt.mapOf(new Pair[]{
                    new Pair("eventKey", kalmanStepFrame.eventKey),
                    new Pair("timeMs", kalmanStepFrame.timeMs),
                    new Pair("previousTimeMs", kalmanStepFrame.previousTimeMs),
                    new Pair("originLatitude", kalmanStepFrame.originLatitude),
                    new Pair("originLongitude", kalmanStepFrame.originLongitude),
                    new Pair("originCosLatitude", kalmanStepFrame.originCosLatitude),
                    new Pair("prediction", predictionMap),
                    new Pair("posterior", posteriorMap),
                    new Pair("transitionSeconds", kalmanStepFrame.transitionSeconds),
                    new Pair("processNoise", kalmanStepFrame.processNoise),
                    new Pair("segmentStart", kalmanStepFrame.segmentStart),
                    new Pair("recenteredAfter", kalmanStepFrame.recenteredAfter),
                    new Pair("outputForInput", outputMap),
                    new Pair("projectionContext", contextMap)});
            arrayList.add(MapsKt.mapOf(new Pair[]{
                    new Pair("frame", frameMap),
                    new Pair("deadlineMs", pendingFrame.deadlineMs)}));
        }
        Pair pendingPair = new Pair("pending", arrayList);
        return MapsKt.mapOf(new Pair[]{versionPair, sessionPair, sequencePair, timePair, latitudePair, longitudePair, cosLatitudePair, recenteredPair, previousPair, pendingPair});
    }
}

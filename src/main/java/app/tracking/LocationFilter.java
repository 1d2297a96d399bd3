/*
 * Filters a stream of position fixes with a constant-velocity Kalman filter in a local metre
 * frame, and also smooths altitude and totals climb and descent. update projects each fix to
 * metres around an origin, predicts, and gates the residual by NIS. It then either applies a
 * correction, possibly down-weighted, or hands the fix to handleCandidate, which restarts the
 * filter after three mutually consistent rejected fixes or after a long pause. buildResults runs
 * the altitude logic and calls makeResult, which may shift the origin, and can put altitude
 * predictions queued during an outlier ahead of the estimate. All state lives in public fields
 * shared by these methods, and saveState flattens it into maps.
 */
package app.tracking;

import app.util.shared.GeoMath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

/**
 * No method is synchronized, and every processing step reads and writes the same public fields.
 */
public final class LocationFilter {

    /**
     * Geographic origin of the local frame; null until the first valid fix, and moved by
     * makeResult once the state drifts more than 10 km from it.
     */
    public Double originLat;
    public Double originLon;
    /**
     * Cosine of the origin latitude, floored at 1e-6 by setOrigin; east–west metres are the
     * longitude difference in radians times 6371000 times this value.
     */
    public double cosLat = 1.0;

    /**
     * Filtered position in metres east (x) and north (y) of the origin; the velocity fields below
     * are in metres per second.
     */
    public double stateX;
    public double stateY;
    public double velocityX;
    public double velocityY;

    /**
     * One covariance matrix shared by both axes: position variance, position–velocity covariance
     * and velocity variance. The x and y axes are treated as independent and identical, so one 2×2
     * matrix serves both.
     */
    public double covariance00;
    public double covariance01;
    public double covariance11;
    /**
     * Intensity of the white-acceleration process noise; it is raised fourfold (capped at 24)
     * during a manoeuvre, relaxes toward 0.002 on each accepted update, and is set to 24 after a
     * recovery.
     */
    public double processNoise = 0.002;

    /**
     * Residual of the last accepted update, used to test whether the next residual points the same
     * way.
     */
    public double lastResidualX;
    public double lastResidualY;

    /**
     * Velocity smoothed with an 8 s time constant; used for the stillness test and passed to the
     * output easing.
     */
    public double motionVelocityX;
    public double motionVelocityY;

    /**
     * Last eased output position in local metres; makeResult feeds it back as the starting point
     * of the next easing.
     */
    public Double outputX;
    public Double outputY;
    /**
     * Time at which the smoothed speed first fell below 0.5 m/s, or null while moving.
     */
    public Long stillSinceMs;

    /**
     * lastTimeMs is the time the filter state was last advanced to, and null means no fix has been
     * accepted yet. lastInputTimeMs is the time of the last valid input whatever its outcome, and
     * it is used to reject non-increasing timestamps.
     */
    public Long lastTimeMs;
    public Long lastInputTimeMs;
    /**
     * The spacing between consecutive usable fixes becomes normalIntervalMs, the baseline for
     * deciding when a pause counts as a gap.
     */
    public Long lastUsableTimeMs;
    public Long normalIntervalMs;
    /**
     * While true, every fix goes to handleCandidate until three fixes agree.
     */
    public boolean gapRecoveryActive;

    /**
     * Up to two earlier rejected fixes, the oldest in candidateA; a third consistent fix restarts
     * the filter.
     */
    public Observation candidateA;
    public Observation candidateB;

    /**
     * Last input and the list returned for it, so a repeated delivery gets the same list without
     * running the filter again.
     */
    public Input cachedInput;
    public List cachedResult = CollectionsKt.emptyList();

    /**
     * Last two altitude points of the current continuous segment; elevationPrevious is null right
     * after a restart of the segment, which disables altitude extrapolation in update.
     */
    public HeightPoint elevationLast;
    public HeightPoint elevationPrevious;
    /**
     * Smoothed altitude at which climb or descent was last booked; gain and loss only grow by
     * moves of at least 4 m from it.
     */
    public Double elevationAnchor;
    public double elevationGain;
    public double elevationLoss;
    /**
     * Working state of confirmElevationJump: the candidate level, when it was first and last seen,
     * and how many strictly newer readings matched it.
     */
    public Double pendingElevation;
    public Long pendingElevationSince;
    public Long pendingElevationLast;
    public int pendingElevationCount;
    /**
     * True once an untrusted altitude level has been confirmed; while false, untrusted readings
     * must pass confirmElevationJump.
     */
    public boolean lowConfidenceElevationActive;

    /**
     * Predicted positions and extrapolated altitudes for outlier fixes, in local metres; update
     * queues at most two, and buildResults either emits or drops them.
     */
    public final ArrayList<PendingPrediction> pending = new ArrayList<>(2);

    /**
     * Outcome label of the latest step, copied into each output's decision field by makeResult.
     */
    public String state = "uninitialized";
    public KalmanStepFrame lastResult;
    /**
     * Sanitized vertical accuracy of the last accepted altitude, combined with the new accuracy to
     * bound an altitude jump.
     */
    public double lastVerticalAccuracy;

    public LocationFilter() {
        // Sanity checks on the configured constants.
        if (!(Math.abs(1.0) <= Double.MAX_VALUE)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (!(Math.abs(300.0) <= Double.MAX_VALUE)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (!(Math.abs(200.0) <= Double.MAX_VALUE)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Same starting value that reset restores.
        lastVerticalAccuracy = 5.0;
    }

    /**
     * Returns a double only when the entry is a Number with a finite value; a missing key, a
     * non-number, NaN or an infinity all give null.
     */
    public static Double getDouble(String key, Map<String, ?> data) {
        Object raw = data.get(key);
        Number value = raw instanceof Number ? (Number) raw : null;
        if (value == null || !Double.isFinite(value.doubleValue())) return null;
        return Double.valueOf(value.doubleValue());
    }

    /**
     * Returns currentMs minus previousMs, or null unless currentMs is strictly later. A negative
     * previousMs can make the difference exceed Long.MAX_VALUE, so it saturates there instead of
     * wrapping: previousMs = Long.MIN_VALUE with currentMs = 1 gives Long.MAX_VALUE, while
     * safeDelta(5000, 2000) gives 3000.
     */
    public static Long safeDelta(long currentMs, long previousMs) {
        if (currentMs <= previousMs) return null;
        if (previousMs < 0 && currentMs > previousMs + Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        return currentMs - previousMs;
    }

    /**
     * Rebuilds a HeightPoint from the map written by elevationToMap; if any of the three keys is
     * missing or not numeric, the result is null rather than a partial point.
     */
    public static HeightPoint elevationFromMap(Map<String, ?> data) {
        Long timeMs = getLong("timeMs", data);
        if (timeMs == null) return null;

        Double raw = getDouble("raw", data);
        if (raw == null) return null;

        Double smooth = getDouble("smooth", data);
        if (smooth == null) return null;

        return new HeightPoint(timeMs, raw, smooth);
    }

    /**
     * A null point maps to null, so saveState can store absent altitude history.
     */
    public static Map<String, Object> elevationToMap(HeightPoint point) {
        return point == null ? null : MapsKt.mapOf(
                new Pair<>("timeMs", point.timeMs),
                new Pair<>("raw", point.raw),
                new Pair<>("smooth", point.smooth)
        );
    }

    /**
     * Latitude, longitude, horizontal accuracy and time are required, and a missing one yields
     * null. The other fields are optional: absent flags read as false and absent numbers as null.
     */
    public static Input inputFromMap(Map<String, ?> data) {
        Double latitude = getDouble("latitude", data);
        if (latitude == null) return null;

        Double longitude = getDouble("longitude", data);
        if (longitude == null) return null;

        Double horizontalAccuracyM = getDouble("horizontalAccuracyM", data);
        if (horizontalAccuracyM == null) return null;

        Long timeMs = getLong("timeMs", data);
        if (timeMs == null) return null;

        Object eventKeyRaw = data.get("eventKey");
        String eventKey = eventKeyRaw instanceof String ? (String) eventKeyRaw : null;
        Double altitudeM = getDouble("altitudeM", data);
        Object hasAltitudeRaw = data.get("hasAltitude");
        boolean hasAltitude = hasAltitudeRaw instanceof Boolean ? (Boolean) hasAltitudeRaw : false;
        Double verticalAccuracyM = getDouble("verticalAccuracyM", data);
        Object hasVerticalAccuracyRaw = data.get("hasVerticalAccuracy");
        boolean hasVerticalAccuracy = hasVerticalAccuracyRaw instanceof Boolean ? (Boolean) hasVerticalAccuracyRaw : false;
        Object usingBarometerRaw = data.get("usingBarometer");
        boolean usingBarometer = usingBarometerRaw instanceof Boolean ? (Boolean) usingBarometerRaw : false;

        return new Input(
                latitude.doubleValue(),
                longitude.doubleValue(),
                horizontalAccuracyM.doubleValue(),
                timeMs.longValue(),
                eventKey,
                altitudeM,
                hasAltitude,
                verticalAccuracyM,
                hasVerticalAccuracy,
                usingBarometer
        );
    }

    /**
     * Unlike getDouble, this does no finiteness check, and fractions are truncated by longValue,
     * so 2.9 becomes 2.
     */
    public static Long getLong(String key, Map<String, ?> data) {
        Object value = data.get(key);
        return value instanceof Number n ? Long.valueOf(n.longValue()) : null;
    }

    /**
     * All four keys are required; this reads exactly what pointToMap writes.
     */
    public static Observation pointFromMap(Map<String, ?> data) {
        Double x = getDouble("x", data);
        if (x == null) return null;

        Double y = getDouble("y", data);
        if (y == null) return null;

        Double variance = getDouble("variance", data);
        if (variance == null) return null;

        Long timeMs = getLong("timeMs", data);
        if (timeMs == null) return null;

        return new Observation(x, y, variance, timeMs);
    }

    /**
     * A null candidate stays null, so an empty candidate slot survives saveState.
     */
    public static Map<String, Object> pointToMap(Observation point) {
        return point == null ? null : MapsKt.mapOf(
                new Pair<>("x", point.x),
                new Pair<>("y", point.y),
                new Pair<>("variance", point.variance),
                new Pair<>("timeMs", point.timeMs)
        );
    }

    /**
     * Rebuilds a cached Output from the keys saveState writes. elevationState is optional, a
     * missing decision defaults to "restored", and missing flags read as false.
     */
    public static Output resultFromMap(Map<String, ?> data) {
        Double latitude = getDouble("latitude", data);
        if (latitude == null) return null;

        Double longitude = getDouble("longitude", data);
        if (longitude == null) return null;

        Double speedMps = getDouble("speedMps", data);
        if (speedMps == null) return null;

        Double nis = getDouble("nis", data);
        if (nis == null) return null;

        Double altitudeM = getDouble("altitudeM", data);
        if (altitudeM == null) return null;

        Double smoothAltitudeM = getDouble("smoothAltitudeM", data);
        if (smoothAltitudeM == null) return null;

        Long elevationStateL = getLong("elevationState", data);
        // A plain cast narrows the long, which leaves small state codes such as 1 and 2 unchanged.
        Integer elevationState = elevationStateL != null ? Integer.valueOf((int) elevationStateL.longValue()) : null;

        Long timeMs = getLong("timeMs", data);
        if (timeMs == null) return null;

        Object downweightedRaw = data.get("downweighted");
        boolean downweighted = downweightedRaw instanceof Boolean ? (Boolean) downweightedRaw : false;
        Object recoveredRaw = data.get("recovered");
        boolean recovered = recoveredRaw instanceof Boolean ? (Boolean) recoveredRaw : false;
        Object eventKeyRaw = data.get("eventKey");
        String eventKey = eventKeyRaw instanceof String ? (String) eventKeyRaw : null;
        Object predictedRaw = data.get("predicted");
        boolean predicted = predictedRaw instanceof Boolean ? (Boolean) predictedRaw : false;
        Object decisionRaw = data.get("decision");
        String decision = decisionRaw instanceof String ? (String) decisionRaw : null;

        return new Output(
                latitude.doubleValue(),
                longitude.doubleValue(),
                speedMps.doubleValue(),
                nis.doubleValue(),
                downweighted,
                recovered,
                altitudeM.doubleValue(),
                smoothAltitudeM.doubleValue(),
                elevationState,
                timeMs.longValue(),
                eventKey,
                predicted,
                decision == null ? "restored" : decision
        );
    }

    /**
     * Like getDouble, but a missing, non-numeric or non-finite value throws
     * IllegalArgumentException carrying the key.
     */
    public static double requireNumber(String key, Map<String, ?> data) {
        Double r0 = getDouble(key, data);
        if (r0 != null) {
            return r0.doubleValue();
        }
        throw new IllegalArgumentException(key);
    }

    /**
     * Returns null only when the key is absent or maps to null; any other non-number, or a number
     * that is not finite or not whole, throws. For example 3.0 gives 3, while 2.5 throws because
     * longValue truncates it to 2 and 2 ≠ 2.5.
     */
    public static Long getLongStrict(String key, Map<String, ?> data) {
        if (!data.containsKey(key) || data.get(key) == null) return null;
        Object raw = data.get(key);
        Number value = raw instanceof Number ? (Number) raw : null;
        if (value == null) throw new IllegalArgumentException(key);
        long longValue = value.longValue();
        if (!Double.isFinite(value.doubleValue()) || (double) longValue != value.doubleValue()) {
            throw new IllegalArgumentException(key);
        }
        return Long.valueOf(longValue);
    }

    // A large altitude jump is only accepted after it has been seen repeatedly for a while.
    public final boolean confirmElevationJump(double altitudeM, long timeMs) {
        // A reading continues the pending level when it lies within 20 m of it and no more than 30
        // s after the previous reading; otherwise it becomes the new pending level with count 1.
        // Confirmation needs a count of 3 and at least 8 s since the level was first seen.
        // Readings at 0, 3000 and 9000 ms within 20 m give counts 1, 2, 3, and 9000 ≥ 8000, so the
        // third call returns true.
        if (pendingElevation != null
                && !(Math.abs(altitudeM - pendingElevation) > 20.0)
                && timeMs - (pendingElevationLast != null ? pendingElevationLast : timeMs) <= 30_000L) {
            // Only strictly later readings add to the count, so a repeated timestamp cannot
            // confirm a level by itself.
            if (timeMs > (pendingElevationLast != null ? pendingElevationLast : 0L)) {
                pendingElevationCount++;
            }
        } else {
            pendingElevation = altitudeM;
            pendingElevationSince = timeMs;
            pendingElevationCount = 1;
        }
        // Set on every call, so the 30 s window is measured from the most recent reading.
        pendingElevationLast = timeMs;

        return pendingElevationCount >= 3
                && timeMs - (pendingElevationSince != null ? pendingElevationSince : timeMs) >= 8_000L;
    }

    /**
     * Runs the altitude logic for the current fix, builds its Output through makeResult, and puts
     * queued outlier predictions ahead of it when they agree with it; the returned list also
     * becomes cachedResult. makeResult runs before the pending check, so an origin shift inside it
     * clears pending, and no prediction is ever converted with a different origin.
     */
    public final List<Output> buildResults(Input input, Elevation elevation, double nis, boolean downweighted, boolean recovered) {
        List output = CollectionsKt.emptyList();
        // Without altitude no Output is produced for the fix, and the queued predictions are
        // dropped.
        if (elevation == null) {
            pending.clear();
            return output;
        }

        // Captured before the evaluation overwrites lastVerticalAccuracy, so the prediction bound
        // below uses the accuracy of the previous reading.
        double lastVerticalAccuracyM = lastVerticalAccuracy;
        boolean trusted = elevation.trusted;
        Double verticalAccuracyM = elevation.accuracy;
        double altitudeRaw = elevation.altitude;
        Triple<Double, Double, Integer> elevationResult = null;
        // Each break out of this block leaves elevationResult null, and that case is handled after
        // the block.
        evaluation:
        {
            double sanitizedRawAccuracy;
            // Untrusted accuracy is clamped to [1, 20] m and defaults to 20 m when absent; a
            // reading with the trusted flag but no accuracy cannot be evaluated.
            if (!trusted) {
                sanitizedRawAccuracy = verticalAccuracyM != null ? RangesKt.coerceIn(verticalAccuracyM.doubleValue(), 1.0, 20.0) : 20.0;
            } else {
                if (verticalAccuracyM == null) {
                    break evaluation;
                }
                sanitizedRawAccuracy = verticalAccuracyM;
            }
            HeightPoint last = elevationLast;
            long timeMs = input.timeMs;
            // Readings that are not later than the last accepted one are ignored.
            if (last != null && timeMs <= last.timeMs) {
                break evaluation;
            }
            // A pause of 60 s or more since the last altitude restarts the smoothed track.
            boolean gap = last != null && timeMs - last.timeMs >= 60000L;
            // Untrusted readings take this branch unless a level is already active, no gap
            // occurred, and the reading stays within 20 m of the last raw altitude.
            if (!trusted && (!lowConfidenceElevationActive || gap || last != null && Math.abs(altitudeRaw - last.raw) > 20.0)) {
                // Untrusted readings restart the track only once a new level is confirmed.
                lowConfidenceElevationActive = false;
                // On confirmation the track restarts at this altitude with state 1 and the
                // confirmation counters are cleared; until then elevationResult stays null.
                if (confirmElevationJump(altitudeRaw, timeMs)) {
                    lowConfidenceElevationActive = true;
                    pendingElevation = null;
                    pendingElevationSince = null;
                    pendingElevationLast = null;
                    pendingElevationCount = 0;
                    elevationPrevious = null;
                    elevationLast = new HeightPoint(timeMs, elevation.altitude, elevation.altitude);
                    elevationAnchor = Double.valueOf(elevation.altitude);
                    lastVerticalAccuracy = sanitizedRawAccuracy;
                    elevationResult = new Triple<>(altitudeRaw, altitudeRaw, 1);
                }
            } else if (gap) {
                // Only readings with the trusted flag reach this branch; a gap restarts their
                // track directly, without confirmation.
                elevationPrevious = null;
                elevationLast = new HeightPoint(timeMs, elevation.altitude, elevation.altitude);
                elevationAnchor = Double.valueOf(elevation.altitude);
                lastVerticalAccuracy = sanitizedRawAccuracy;
                pendingElevation = null;
                pendingElevationSince = null;
                pendingElevationLast = null;
                pendingElevationCount = 0;
                lowConfidenceElevationActive = false;
                elevationResult = new Triple<>(altitudeRaw, altitudeRaw, 1);
            } else {
                // State 1 marks the first point of a track or a confirmed jump, and null marks a
                // normal continuation.
                Integer elevationState = last == null ? Integer.valueOf(1) : null;
                if (last != null) {
                    // The allowed jump grows 3 m per second of elapsed time (counting at most 10
                    // s), plus twice the combined accuracy, and is never below 12 m. For 5 s with
                    // accuracies 4 m and 3 m: 15 + 2·√(16+9) = 25 m.
                    double dtSec = Math.min(10.0, (timeMs - last.timeMs) / 1000.0);
                    double previousAccuracyM = lastVerticalAccuracy;
                    double maxJump = Math.max(12.0, dtSec * 3.0
                            + Math.sqrt(sanitizedRawAccuracy * sanitizedRawAccuracy + previousAccuracyM * previousAccuracyM) * 2.0);
                    if (Math.abs(altitudeRaw - last.raw) > maxJump) {
                        // A jump beyond the bound is held back until confirmElevationJump accepts
                        // it; until then no altitude result is produced.
                        if (!confirmElevationJump(altitudeRaw, timeMs)) {
                            break evaluation;
                        }
                        elevationState = 1;
                    }
                }

                // Any accepted reading ends a pending confirmation.
                pendingElevation = null;
                pendingElevationSince = null;
                pendingElevationLast = null;
                pendingElevationCount = 0;

                // Barometric readings get weight 0.8, others 0.5; with weight 0.5, a previous
                // smooth value of 100 m and a raw reading of 110 m give 105 m.
                double weight = elevation.usingBarometer ? 0.8 : 0.5;
                double smooth;
                // After a restart, smoothing starts from the raw value instead of blending with
                // the old level.
                if (last != null && (elevationState == null || elevationState.intValue() != 1)) {
                    smooth = (1.0 - weight) * last.smooth + weight * altitudeRaw;
                } else {
                    smooth = altitudeRaw;
                }

                // elevationPrevious is kept only within a continuous segment, so the extrapolation
                // in update never spans a restart.
                elevationPrevious = elevationState == null || elevationState.intValue() != 1 ? last : null;
                elevationLast = new HeightPoint(timeMs, elevation.altitude, smooth);
                lastVerticalAccuracy = sanitizedRawAccuracy;

                // Gain and loss only count once the smoothed altitude moved at least 4 m from the anchor.
                Double anchor = elevationAnchor;
                // Example: with the anchor at 100 m, a smooth value of 103 m books nothing, while
                // 105 m adds 5 m to elevationGain and moves the anchor to 105 m.
                if (anchor == null) {
                    elevationAnchor = Double.valueOf(smooth);
                } else if (Math.abs(smooth - anchor.doubleValue()) >= 4.0) {
                    if (smooth > anchor.doubleValue()) {
                        elevationGain = smooth - anchor.doubleValue() + elevationGain;
                    } else {
                        elevationLoss = anchor.doubleValue() - smooth + elevationLoss;
                    }
                    elevationAnchor = Double.valueOf(smooth);
                }

                elevationResult = new Triple<>(altitudeRaw, smooth, elevationState);
            }
        }

        // A reading with the trusted flag that could not be evaluated yields no Output. An
        // untrusted one yields the position with the raw altitude in both altitude fields and
        // state 2, and clears pending.
        if (elevationResult == null) {
            if (trusted) {
                return output;
            }
            pending.clear();
            Output estimate = makeResult(input, nis, downweighted, recovered, altitudeRaw, altitudeRaw, 2);
            List<Output> stored = CollectionsKt.listOf(estimate);
            cachedResult = stored;
            return stored;
        }

        Output estimate = makeResult(input, nis, downweighted, recovered, elevationResult.getFirst(), elevationResult.getSecond(), elevationResult.getThird());
        // Repeats the accuracy sanitizing from above, for the prediction check.
        double sanitizedAccuracy;
        if (trusted) {
            sanitizedAccuracy = verticalAccuracyM;
        } else if (verticalAccuracyM != null) {
            sanitizedAccuracy = RangesKt.coerceIn(verticalAccuracyM.doubleValue(), 1.0, 20.0);
        } else {
            sanitizedAccuracy = 20.0;
        }

        // Only the oldest queued prediction is tested; the whole queue is then emitted or dropped
        // together.
        if (!pending.isEmpty()) {
            PendingPrediction firstPending = CollectionsKt.first(pending);
            double dtSec = Math.min(10.0, (estimate.timeMs - firstPending.timeMs) / 1000.0);
            double predictionMaxJump = Math.max(12.0, dtSec * 3.0
                    + Math.sqrt(sanitizedAccuracy * sanitizedAccuracy + lastVerticalAccuracyM * lastVerticalAccuracyM) * 2.0);
            // Predictions more than 6 s older than the new fix are discarded.
            if (estimate.timeMs - firstPending.timeMs > 6000L) {
                pending.clear();
            } else {
                double deltaX = firstPending.x - stateX;
                double deltaY = firstPending.y - stateY;
                double distance = Math.sqrt(deltaY * deltaY + deltaX * deltaX);
                // The prediction must lie within three standard deviations of the updated state,
                // and at least 20 m is always allowed.
                double maxDistance = Math.max(20.0, Math.sqrt(covariance00) * 3.0);

                // Predictions made during an outlier are kept only if the new estimate agrees with them.
                if (distance > maxDistance || estimate.elevationState != null
                        || Math.abs(firstPending.altitude - estimate.altitudeM) > predictionMaxJump) {
                    pending.clear();
                } else {
                    // Predicted points are converted with the current origin and reported with the
                    // current filter speed, zero NIS and decision "confirmed_prediction".
                    List<Output> predictions = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(pending, 10));
                    output = predictions;
                    for (PendingPrediction predictedPoint : pending) {
                        // Inverse of the projection in update: degrees are metres divided by
                        // 6371000 times 180/π, with east–west metres first divided by cosLat.
                        double lat = predictedPoint.y / 6371000.0 * 180.0 / Math.PI + originLat;
                        double mPerLonDeg = cosLat * 6371000.0;
                        double lon = GeoMath.normalizeLongitude(predictedPoint.x / mPerLonDeg * 180.0 / Math.PI + originLon);

                        double d4 = velocityX;
                        double d5 = velocityY;
                        double speedMps = Math.sqrt(d5 * d5 + d4 * d4);
                        predictions.add(new Output(lat, lon, speedMps, 0.0, false, false, predictedPoint.altitude,
                                predictedPoint.smooth, null, predictedPoint.timeMs, predictedPoint.eventKey, true,
                                "confirmed_prediction"));
                    }
                    pending.clear();
                }
            }
        }

        List<Output> stored;
        // Emitted predictions come first and the current estimate last; the predictions belong to
        // earlier inputs, because input times strictly increase.
        if (output.isEmpty()) {
            stored = CollectionsKt.listOf(estimate);
        } else {
            stored = CollectionsKt.plus((Collection) output, estimate);
        }
        cachedResult = stored;
        return stored;
    }

    /**
     * Frame stored by storeResult for the latest step; null after an input that was rejected or
     * only collected as a candidate, because update clears it before processing.
     */
    public final KalmanStepFrame getLastResult() {
        return lastResult;
    }

    /**
     * Restarts the state at one fix: position variance from the fix, velocity variance 900 (a 30
     * m/s standard deviation), no correlation and base process noise. Candidates, residuals and
     * stillness are cleared, and the output position is reset to the fix so easing starts there.
     */
    public final void initFromPoint(Observation point, double vx, double vy) {
        stateX = point.x;
        stateY = point.y;
        velocityX = vx;
        velocityY = vy;
        covariance00 = point.variance;
        covariance01 = 0.0;
        covariance11 = 30.0 * 30.0;
        lastTimeMs = point.timeMs;
        candidateA = null;
        candidateB = null;
        lastResidualX = 0.0;
        lastResidualY = 0.0;
        processNoise = 0.002;
        motionVelocityX = vx;
        motionVelocityY = vy;
        outputX = stateX;
        outputY = stateY;
        stillSinceMs = null;
    }

    /**
     * Captures the current state and covariance for storeResult.
     */
    public final KalmanState snapshotState() {
        return new KalmanState(stateX, stateY, velocityX, velocityY, covariance00, covariance01, covariance11);
    }

    /**
     * Processes one fix and returns its outputs, possibly none. The checks run in this order:
     * duplicate, invalid coordinates or accuracy, non-increasing time, accuracy limit, gap
     * detection, first fix, then prediction and NIS gating. Only the first-fix, accepted,
     * downweighted and recovered paths produce output and a lastResult frame.
     */
    public final List<Output> update(Input input) {
        Input previousInput = cachedInput;
        Double altitudeM = input.altitudeM;
        double longitude = input.longitude;
        double latitude = input.latitude;
        double accuracy = input.horizontalAccuracyM;
        long timeMs = input.timeMs;

        // The same input delivered twice returns the cached result.
        boolean sameInput = false;
        if (previousInput != null) {
            String eventKey = input.eventKey;
            String previousEventKey = previousInput.eventKey;
            // With an event key, equality of keys alone decides. Without one, time, position,
            // accuracy and altitude must all match, and the earlier input must also lack a key.
            if (eventKey != null) {
                sameInput = eventKey.equals(previousEventKey);
            } else if (previousEventKey == null && timeMs == previousInput.timeMs && latitude == previousInput.latitude
                    && longitude == previousInput.longitude && accuracy == previousInput.horizontalAccuracyM) {
                Double previousAltitude = previousInput.altitudeM;
                sameInput = altitudeM == null
                        ? previousAltitude == null
                        : previousAltitude != null && altitudeM.doubleValue() == previousAltitude.doubleValue();
            }
        }
        if (sameInput) {
            return cachedResult;
        }

        // From here on the input replaces the cache even if it is rejected later, so a repeat of
        // it returns the empty list.
        lastResult = null;
        cachedInput = input;
        List empty = CollectionsKt.emptyList();
        cachedResult = empty;

        // An invalid input returns before lastInputTimeMs is updated, so it does not affect the
        // monotonic check.
        if (!(GeoMath.isValidCoordinate(latitude, longitude) && Double.isFinite(accuracy) && !(accuracy < 0.0))) {
            state = "invalid";
            return empty;
        }

        Long previousInputTimeMs = lastInputTimeMs;
        // Timestamps must strictly increase across all valid inputs, including those later
        // rejected for accuracy or as outliers.
        if (previousInputTimeMs != null && timeMs <= previousInputTimeMs) {
            state = "non_monotonic";
            return empty;
        }
        lastInputTimeMs = timeMs;

        // The accuracy limit is 200 m before the first accepted fix and 300 m afterwards.
        if (accuracy > (lastTimeMs != null ? 300.0 : 200.0)) {
            state = "bad_accuracy";
            return empty;
        }
        // Accuracy is floored at 3 m, so the smallest observation variance is 9 m².
        double adjusted = Math.max(3.0, accuracy * 1.0);
        double observationVariance = adjusted * adjusted;
        if (!Double.isFinite(observationVariance)) {
            state = "bad_accuracy";
            return empty;
        }

        // The first valid fix becomes the origin of the local frame.
        if (originLat == null) {
            setOrigin(latitude, longitude);
        }
        // Equirectangular projection into metres; the longitude difference goes through
        // GeoMath.normalizeLongitude before it is scaled.
        double observedX = GeoMath.normalizeLongitude(longitude - originLon) * Math.PI / 180.0 * 6371000.0 * cosLat;
        double observedY = (latitude - originLat) * Math.PI / 180.0 * 6371000.0;
        Observation observation = new Observation(observedX, observedY, observationVariance, input.timeMs);

        Elevation elevation;
        // Altitude is used only when it is flagged present and finite. Barometric altitude is
        // always trusted; otherwise the vertical accuracy must be reported and lie in [0, 20] m.
        if (input.hasAltitude && altitudeM != null && Double.isFinite(altitudeM)) {
            Double verticalAccuracyM = input.verticalAccuracyM;
            boolean trusted;
            if (!input.usingBarometer) {
                trusted = input.hasVerticalAccuracy && verticalAccuracyM != null && Double.isFinite(verticalAccuracyM)
                        && 0.0 <= verticalAccuracyM && verticalAccuracyM <= 20.0;
            } else {
                trusted = true;
            }
            double altitude = altitudeM;
            // Unusable accuracy values become null, so buildResults applies its 20 m default to
            // untrusted readings.
            if (verticalAccuracyM == null || !Double.isFinite(verticalAccuracyM) || !(verticalAccuracyM >= 0.0)) {
                verticalAccuracyM = null;
            }
            elevation = new Elevation(altitude, verticalAccuracyM, input.usingBarometer, trusted);
        } else {
            elevation = null;
        }

        // safeDelta yields null when the time did not advance, and that leaves both the gap test
        // and the interval update out.
        Long sinceUsableMs = lastUsableTimeMs != null ? safeDelta(timeMs, lastUsableTimeMs) : null;
        Long sinceLastMs = lastTimeMs != null ? safeDelta(timeMs, lastTimeMs) : null;

        // A pause of at least a minute that is clearly longer than the usual interval starts gap recovery.
        boolean gapStarted = false;
        if (lastTimeMs != null && !gapRecoveryActive && sinceLastMs != null) {
            long elapsed = sinceLastMs;
            Long interval = normalIntervalMs;
            if (elapsed >= 60000L) {
                // Example: with a 50 s normal interval, a 120 s pause starts recovery (120 − 50 >
                // 50) and a 90 s pause does not. A missing interval also starts recovery; a
                // non-positive one never does.
                gapStarted = interval == null || !(interval <= 0L || elapsed <= interval || elapsed - interval <= interval);
            }
        }
        // Old candidates and predictions belong to the state before the pause, so they are
        // dropped.
        if (gapStarted) {
            candidateA = null;
            candidateB = null;
            pending.clear();
            gapRecoveryActive = true;
        }
        // During recovery the state is neither predicted nor corrected; each fix goes to
        // handleCandidate with the recovery relaxations.
        if (gapRecoveryActive) {
            lastUsableTimeMs = timeMs;
            return handleCandidate(input, observation, elevation, true);
        }
        // The normal interval is the spacing between consecutive usable fixes outside recovery.
        if (sinceUsableMs != null) {
            normalIntervalMs = sinceUsableMs;
        }
        lastUsableTimeMs = timeMs;

        Long previousTimeMs = lastTimeMs;
        // On the first fix the state starts at rest at the observation, and no prediction or NIS
        // is computed.
        if (previousTimeMs == null) {
            initFromPoint(observation, 0.0, 0.0);
            state = "initialized";
            // The origin values are captured before buildResults, because makeResult inside it may
            // move the origin; storeResult compares them to flag that change.
            double lat0 = originLat;
            double lon0 = originLon;
            double cos0 = cosLat;
            KalmanState posterior = snapshotState();
            KalmanProjectionContext projection = makeEstimate(input, 0.0, false, false);
            List<Output> results = buildResults(input, elevation, 0.0, false, false);
            storeResult(input, null, lat0, lon0, cos0, null, posterior, null, null, true, projection, results);
            return results;
        }

        // Constant-velocity prediction; the covariance gains the white-acceleration terms q·dt³/3,
        // q·dt²/2 and q·dt. Example: dt = 2 s, q = 0.002 and P = [9, 0; 0, 1] give p00 ≈ 9 + 4 +
        // 0.0053 = 13.005.
        double dt = (timeMs - previousTimeMs) / 1000.0;
        double previousVelocityX = velocityX;
        double predictedX = previousVelocityX * dt + stateX;
        double previousVelocityY = velocityY;
        double predictedY = previousVelocityY * dt + stateY;
        double residualX = observedX - predictedX;
        double residualY = observedY - predictedY;
        double residualSq = residualY * residualY + residualX * residualX;
        double q = processNoise;
        double qdt = q * dt;
        double qdt2 = qdt * dt;
        double p00 = qdt2 * dt / 3.0 + (dt * dt * covariance11 + (dt * 2.0 * covariance01 + covariance00));
        double p01 = qdt2 / 2.0 + (dt * covariance11 + covariance01);
        double p11 = qdt + covariance11;
        // NIS is the squared two-axis residual over the one-axis predicted variance plus the
        // observation variance; 5.99 is the 95% point of a chi-square with two degrees of freedom.
        double nis = residualSq / (p00 + observationVariance);
        double lastRx = lastResidualX;
        double lastRy = lastResidualY;
        // True when the residual lies within 60° of the previous one (cosine above 0.5); with no
        // previous residual both sides are zero and the test fails.
        boolean sameDirection = residualY * lastRy + residualX * lastRx
                > Math.sqrt((lastRy * lastRy + lastRx * lastRx) * residualSq) * 0.5;
        // Only moderate outliers from fixes of 30 m accuracy or better trigger adaptation, and the
        // prediction and NIS are then recomputed with the raised noise.
        if (nis > 5.99 && nis <= 25.0 && sameDirection && accuracy <= 30.0) {
            // Repeated residuals in one direction: raise the process noise to follow the manoeuvre.
            q = processNoise = Math.min(24.0, processNoise * 4.0);
            qdt = q * dt;
            qdt2 = qdt * dt;
            p00 = qdt2 * dt / 3.0 + (dt * dt * covariance11 + (dt * 2.0 * covariance01 + covariance00));
            p01 = qdt2 / 2.0 + (dt * covariance11 + covariance01);
            p11 = qdt + covariance11;
            nis = residualSq / (p00 + observationVariance);
        }

        // Strong outliers leave the filter state, lastTimeMs and the residuals untouched.
        if (nis > 25.0) {
            // Extrapolate the altitude so it can be confirmed if the outlier turns out to be real.
            if (elevation != null && pending.size() < 2) {
                HeightPoint last = elevationLast;
                if (last != null) {
                    HeightPoint previous = elevationPrevious;
                    if (previous != null) {
                        long lastTime = last.timeMs;
                        // Linear extrapolation from the last two altitude points, at most 6 s
                        // ahead; 100 m then 102 m two seconds apart gives 103 m one second later.
                        double span = (lastTime - previous.timeMs) / 1000.0;
                        long observationTime = input.timeMs;
                        double ahead = (observationTime - lastTime) / 1000.0;
                        if (!(span <= 0.0) && !(ahead <= 0.0) && !(ahead > 6.0)) {
                            double rawPredicted = (last.raw - previous.raw) * ahead / span + last.raw;
                            double smoothPredicted = (last.smooth - previous.smooth) * ahead / span + last.smooth;
                            if (Double.isFinite(rawPredicted) && Double.isFinite(smoothPredicted)) {
                                // The queued position is the predicted filter position, not the
                                // rejected observation.
                                pending.add(new PendingPrediction(predictedX, predictedY, observationTime,
                                        rawPredicted, smoothPredicted, input.eventKey));
                            }
                        }
                    }
                }
            }
            return handleCandidate(input, observation, elevation, false);
        }

        // Any accepted fix clears the candidate window.
        boolean downweighted = false;
        candidateA = null;
        candidateB = null;
        if (nis > 5.99) {
            downweighted = true;
        }
        // Downweighting inflates the observation variance by √(nis/5.99); nis = 23.96 doubles it.
        double measurementVariance = observationVariance / (downweighted ? Math.sqrt(5.99 / nis) : 1.0);
        double innovationVariance = p00 + measurementVariance;
        // Scalar gains per axis; x and y use the same gains because they share one covariance.
        double gainPosition = p00 / innovationVariance;
        double gainVelocity = p01 / innovationVariance;
        stateX = gainPosition * residualX + predictedX;
        stateY = gainPosition * residualY + predictedY;
        velocityX = gainVelocity * residualX + velocityX;
        velocityY = gainVelocity * residualY + velocityY;

        // Exponential smoothing with an 8 s time constant; dt = 8 s gives a factor of about 0.63.
        double smoothing = 1.0 - Math.exp(-dt / 8.0);
        double motionX = motionVelocityX;
        double newMotionX = motionVelocityX = (velocityX - motionX) * smoothing + motionX;
        double motionY = motionVelocityY;
        double newMotionY = (velocityY - motionY) * smoothing + motionY;
        motionVelocityY = newMotionY;
        // A smoothed speed below 0.5 m/s (squared 0.25) counts as still, and stillSinceMs keeps
        // the start of the still period.
        if (newMotionY * newMotionY + newMotionX * newMotionX < 0.25) {
            if (stillSinceMs == null) {
                stillSinceMs = timeMs;
            }
        } else {
            stillSinceMs = null;
        }

        double remaining = 1.0 - gainPosition;
        // The position variance uses the Joseph form, a sum of non-negative terms for any gain, so
        // it stays non-negative with the inflated variance too; the cross and velocity terms are
        // updated with the same gains.
        covariance00 = gainPosition * gainPosition * measurementVariance + remaining * remaining * p00;
        covariance01 = gainPosition * gainVelocity * measurementVariance + (p01 - gainVelocity * p00) * remaining;
        covariance11 = gainVelocity * gainVelocity * innovationVariance + (p11 - 2.0 * gainVelocity * p01);
        lastTimeMs = timeMs;
        lastResidualX = residualX;
        lastResidualY = residualY;
        // Process noise relaxes toward 0.002 by 20% of the excess per accepted fix, so 24 becomes
        // about 19.2.
        processNoise = (processNoise - 0.002) * 0.8 + 0.002;
        state = downweighted ? "downweighted" : "accepted";

        double lat0 = originLat;
        double lon0 = originLon;
        double cos0 = cosLat;
        // Prior built with the velocities used for the prediction, recorded in lastResult.
        KalmanState prediction = new KalmanState(predictedX, predictedY, previousVelocityX, previousVelocityY, p00, p01, p11);
        KalmanState posterior = snapshotState();
        KalmanProjectionContext projection = makeEstimate(input, nis, downweighted, false);
        List<Output> results = buildResults(input, elevation, nis, downweighted, false);
        storeResult(input, previousTimeMs, lat0, lon0, cos0, prediction, posterior, dt, q, false, projection, results);
        return results;
    }

    /**
     * Packs the current output position (or the state when none exists yet), the smoothed motion
     * and stillness with the fix's accuracy and gating flags. It is called before buildResults, so
     * it captures the output position from before this step's easing.
     */
    public final KalmanProjectionContext makeEstimate(Input input, double nis, boolean downweighted, boolean recovered) {
        Double d = outputX;
        double estimateX = d != null ? d.doubleValue() : stateX;
        Double d2 = outputY;
        double estimateY = d2 != null ? d2.doubleValue() : stateY;
        return new KalmanProjectionContext(
                estimateX,
                estimateY,
                motionVelocityX,
                motionVelocityY,
                stillSinceMs,
                input.horizontalAccuracyM,
                nis,
                downweighted,
                recovered
        );
    }

    /**
     * Records the step's frame for getLastResult. originChanged is true when the origin captured
     * before buildResults differs from the current one, which happens when makeResult shifted the
     * frame.
     */
    public final void storeResult(Input input, Long previousTimeMs,
                                  double lat0, double lon0, double cos0,
                                  KalmanState prediction, KalmanState posterior,
                                  Double transitionSeconds, Double processNoiseAfter,
                                  boolean initializedThisStep, KalmanProjectionContext projection, List<Output> output) {
        Double d = originLat;
        boolean originChanged = d == null || d.doubleValue() != lat0;
        Double d2 = originLon;
        if (d2 == null || d2.doubleValue() != lon0) originChanged = true;
        if (cosLat != cos0) originChanged = true;

        Output matched = null;
        Iterator<Output> it = output.iterator();
        while (true) {
            if (!it.hasNext()) break;
            Output it2 = it.next();
            // The matched output is the first non-predicted one with this input's time and event
            // key, and null when there is none.
            if (!it2.predicted && it2.timeMs == input.timeMs && Objects.equals(it2.eventKey, input.eventKey)) {
                matched = it2;
                break;
            }
        }

        lastResult = new KalmanStepFrame(
                input.eventKey, input.timeMs, previousTimeMs, lat0, lon0, cos0,
                prediction, posterior,
                transitionSeconds, processNoiseAfter, initializedThisStep, originChanged, matched, projection
        );
    }

    // Collects rejected observations and restarts the filter once three of them form a consistent track.
    public final List<Output> handleCandidate(Input input, Observation inputObservation, Elevation elevation, boolean recoveredAfterGap) {
        // The state label shows the candidate path even when no restart follows.
        state = recoveredAfterGap ? "gap_pending" : "outlier";
        List output = CollectionsKt.emptyList();

        // Outside gap recovery, a fix worse than 60 m clears the window instead of becoming a
        // candidate.
        if (!recoveredAfterGap && input.horizontalAccuracyM > 60.0) {
            candidateA = null;
            candidateB = null;
            return output;
        }

        Observation olderCandidate = candidateA;
        Observation newerCandidate = candidateB;
        // The first two candidates are only stored.
        if (olderCandidate == null) {
            candidateA = inputObservation;
            candidateB = null;
            return output;
        }

        if (newerCandidate == null) {
            candidateB = inputObservation;
            return output;
        }

        double deltaTA = (newerCandidate.timeMs - olderCandidate.timeMs) / 1000.0;
        double deltaTB = (inputObservation.timeMs - newerCandidate.timeMs) / 1000.0;
        // Non-increasing spacing leaves the window unchanged.
        if (deltaTA <= 0.0 || deltaTB <= 0.0) return output;

        // The third fix is compared with a straight-line extrapolation of the first two. Example:
        // A at 0 s with x = 0, B at 1 s with x = 10 and C at 3 s with x = 30 give ratio 2, a step
        // of 20 and an innovation of 0.
        double ratio = deltaTB / deltaTA;
        double stepX = inputObservation.x - newerCandidate.x;
        double innovationX = stepX - (newerCandidate.x - olderCandidate.x) * ratio;
        double stepY = inputObservation.y - newerCandidate.y;
        double innovationY = stepY - (newerCandidate.y - olderCandidate.y) * ratio;
        double scale = ratio + 1.0;
        // Variance of that innovation: coefficients ratio, 1 + ratio and 1 on the three fix
        // variances, plus process noise of intensity 24 over the span.
        double varianceSum = ratio * ratio * olderCandidate.variance
                + (scale * scale * newerCandidate.variance + inputObservation.variance);
        double processVariance = (deltaTA + deltaTB) * (deltaTB * 24.0 * deltaTB) / 3.0;
        // An inconsistent triple slides the window: the oldest fix is dropped and the next fix
        // repeats the test.
        if ((innovationY * innovationY + innovationX * innovationX) / (processVariance + varianceSum) > 5.99) {
            candidateA = newerCandidate;
            candidateB = inputObservation;
            return output;
        }

        // Velocity of the new track, taken from the last step.
        double velocityCandidateX = stepX / deltaTB;
        double velocityCandidateY = stepY / deltaTB;

        // Outside gap recovery, the new track must also be reachable from the old state. The
        // oldest candidate is compared with the state moved forward using the mean of the old
        // velocity and the candidate velocity.
        if (!recoveredAfterGap) {
            Long previousTimeMs = lastTimeMs;
            if (previousTimeMs == null) return output;
            double timeSincePredictionS = (olderCandidate.timeMs - previousTimeMs) / 1000.0;
            double predictResidualX = olderCandidate.x - stateX - (velocityX + velocityCandidateX) * timeSincePredictionS / 2.0;
            double predictResidualY = olderCandidate.y - stateY - (velocityY + velocityCandidateY) * timeSincePredictionS / 2.0;
            double positionVariance = covariance00 + olderCandidate.variance;
            double predictVariance = timeSincePredictionS * 24.0 * timeSincePredictionS * timeSincePredictionS / 3.0
                    + ((covariance11 + (inputObservation.variance + newerCandidate.variance) / (deltaTB * deltaTB))
                    * (timeSincePredictionS * timeSincePredictionS) / 4.0 + positionVariance);
            double metric = (predictResidualY * predictResidualY + predictResidualX * predictResidualX) / predictVariance;
            // If it is not reachable, the oldest candidate is kept and the newest one is replaced,
            // so the next fix is tested against it again.
            if (metric > 25.0) {
                candidateB = inputObservation;
                return output;
            }
        }

        Long sinceLastMs = safeDelta(inputObservation.timeMs, newerCandidate.timeMs);
        if (sinceLastMs == null) return output;

        // Restart at the newest fix with the candidate velocity; the covariances follow the
        // two-point velocity estimate, and process noise starts high so the filter can follow the
        // new track.
        initFromPoint(inputObservation, velocityCandidateX, velocityCandidateY);
        covariance01 = inputObservation.variance / deltaTB;
        covariance11 = (inputObservation.variance + newerCandidate.variance) / (deltaTB * deltaTB);
        processNoise = 24.0;
        pending.clear();

        // After a gap, the spacing of the last two candidates becomes the new normal interval and
        // normal filtering resumes.
        if (recoveredAfterGap) {
            normalIntervalMs = sinceLastMs;
            lastUsableTimeMs = inputObservation.timeMs;
            gapRecoveryActive = false;
        }

        state = "recovered";
        // Captured before buildResults for the same origin-change check as in update.
        double lat0 = originLat;
        double lon0 = originLon;
        double cos0 = cosLat;
        KalmanState recoveredPosterior = snapshotState();
        KalmanProjectionContext recoveredProjection = makeEstimate(input, 0.0, false, true);
        List<Output> recoveredOutput = buildResults(input, elevation, 0.0, false, true);
        storeResult(input, null, lat0, lon0, cos0, null, recoveredPosterior, null, null, true, recoveredProjection, recoveredOutput);
        return recoveredOutput;
    }

    /**
     * Restores all fields to their starting values, including the origin and caches, so the next
     * fix reinitializes the filter.
     */
    public final void reset() {
        originLat = null;
        originLon = null;
        cosLat = 1.0;
        stateX = 0.0;
        stateY = 0.0;
        velocityX = 0.0;
        velocityY = 0.0;
        covariance00 = 0.0;
        covariance01 = 0.0;
        covariance11 = 0.0;
        processNoise = 0.002;
        lastResidualX = 0.0;
        lastResidualY = 0.0;
        motionVelocityX = 0.0;
        motionVelocityY = 0.0;
        outputX = null;
        outputY = null;
        stillSinceMs = null;
        lastTimeMs = null;
        lastInputTimeMs = null;
        lastUsableTimeMs = null;
        normalIntervalMs = null;
        gapRecoveryActive = false;
        candidateA = null;
        candidateB = null;
        cachedInput = null;
        cachedResult = CollectionsKt.emptyList();
        elevationLast = null;
        elevationPrevious = null;
        elevationAnchor = null;
        elevationGain = 0.0;
        elevationLoss = 0.0;
        lastVerticalAccuracy = 5.0;
        pendingElevation = null;
        pendingElevationSince = null;
        pendingElevationLast = null;
        pendingElevationCount = 0;
        lowConfidenceElevationActive = false;
        pending.clear();
        state = "uninitialized";
        lastResult = null;
    }

    /**
     * Builds the Output for the current fix. GeoMath.easeOutput returns the displayed point from
     * the state, the previous output and the motion inputs; that point is stored in
     * outputX/outputY and converted to degrees. Speed is the filter velocity magnitude, and
     * decision is the current state label.
     */
    public final Output makeResult(Input input, double nis, boolean downweighted, boolean recovered,
                                   double altitudeM, double smoothAltitudeM, Integer elevationState) {
        Double d = outputX;
        double estimateX = d != null ? d.doubleValue() : stateX;
        Double d2 = outputY;
        double estimateY = d2 != null ? d2.doubleValue() : stateY;

        Pair<Double, Double> easedPoint = GeoMath.easeOutput(
                stateX, stateY, estimateX, estimateY,
                covariance00,
                input.timeMs,
                stillSinceMs,
                motionVelocityX, motionVelocityY,
                input.horizontalAccuracyM,
                downweighted, recovered
        );
        outputX = easedPoint.getFirst();
        outputY = easedPoint.getSecond();
        double finalX = outputX;
        double finalY = outputY;

        double lat = finalY / 6371000.0 * 180.0 / Math.PI + originLat;
        double lon = GeoMath.normalizeLongitude(finalX / (cosLat * 6371000.0) * 180.0 / Math.PI + originLon);

        double velX = velocityX;
        double velY = velocityY;
        double speedMps = Math.sqrt(velY * velY + velX * velX);

        Output meters = new Output(
                lat,
                lon,
                speedMps,
                nis,
                downweighted,
                recovered,
                altitudeM,
                smoothAltitudeM,
                elevationState,
                input.timeMs,
                input.eventKey,
                false,
                state
        );

        // 1e8 m² is a radius of 10 km; within it the frame is kept.
        if (stateY * stateY + stateX * stateX <= 1e8) {
            return meters;
        }

        // Move the local origin to the current position once the state drifts more than 10 km from it.
        double c = cosLat;
        // The new origin is the output point just reported, so the output moves to (0, 0) and the
        // state is expressed relative to it.
        setOrigin(lat, lon);
        // East–west metres scale with cosLat, so x terms are multiplied by the ratio of new to old
        // cosine, while north values need no scaling. The covariances are only ever enlarged by
        // this factor, never shrunk.
        double d9 = cosLat / c;
        velocityX *= d9;
        double i2 = Math.max(1.0, d9 * d9);
        covariance00 *= i2;
        covariance01 *= i2;
        covariance11 *= i2;
        stateX = (stateX - finalX) * d9;
        stateY -= finalY;
        outputX = 0.0;
        outputY = 0.0;
        motionVelocityX *= d9;
        // Candidates and predictions are in the old frame, so they are dropped.
        candidateA = null;
        candidateB = null;
        pending.clear();

        return meters;
    }

    /**
     * The 1e-6 floor keeps cosLat positive near the poles, where the divisions by cosLat would
     * otherwise blow up.
     */
    public final void setOrigin(double latitude, double longitude) {
        originLat = Double.valueOf(latitude);
        originLon = Double.valueOf(longitude);
        cosLat = Math.max(1e-6, Math.cos((latitude * Math.PI) / 180.0));
    }

    /**
     * Flattens all filter state into maps of boxed values. Nested points use pointToMap and
     * elevationToMap, and cachedInput and cachedResult use the key names that inputFromMap and
     * resultFromMap read.
     */
    public final Map<String, Object> saveState() {
        List<Map<String, Object>> pendingMaps = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(pending, 10));
        for (PendingPrediction pendingEntry : pending) {
            pendingMaps.add(MapsKt.mapOf(
                    new Pair<>("x", pendingEntry.x),
                    new Pair<>("y", pendingEntry.y),
                    new Pair<>("timeMs", pendingEntry.timeMs),
                    new Pair<>("altitude", pendingEntry.altitude),
                    new Pair<>("smooth", pendingEntry.smooth),
                    new Pair<>("eventKey", pendingEntry.eventKey)
            ));
        }

        List<Map<String, Object>> cachedResultMaps = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(cachedResult, 10));
        // cachedResult is a raw List, so each element is cast to Output.
        for (Object item : cachedResult) {
            Output output = (Output) item;
            cachedResultMaps.add(MapsKt.mapOf(
                    new Pair<>("latitude", output.latitude),
                    new Pair<>("longitude", output.longitude),
                    new Pair<>("speedMps", output.speedMps),
                    new Pair<>("nis", output.nis),
                    new Pair<>("downweighted", output.downweighted),
                    new Pair<>("recovered", output.recovered),
                    new Pair<>("altitudeM", output.altitudeM),
                    new Pair<>("smoothAltitudeM", output.smoothAltitudeM),
                    new Pair<>("elevationState", output.elevationState),
                    new Pair<>("timeMs", output.timeMs),
                    new Pair<>("eventKey", output.eventKey),
                    new Pair<>("predicted", output.predicted),
                    new Pair<>("decision", output.decision)
            ));
        }

        // Several keys use short names such as x, p00 and q that differ from the field names, so a
        // reader must use these exact keys.
        return MapsKt.mapOf(
                new Pair<>("lat0", originLat),
                new Pair<>("lon0", originLon),
                new Pair<>("cosLat", cosLat),
                new Pair<>("x", stateX),
                new Pair<>("y", stateY),
                new Pair<>("vx", velocityX),
                new Pair<>("vy", velocityY),
                new Pair<>("p00", covariance00),
                new Pair<>("p01", covariance01),
                new Pair<>("p11", covariance11),
                new Pair<>("q", processNoise),
                new Pair<>("lastRx", lastResidualX),
                new Pair<>("lastRy", lastResidualY),
                new Pair<>("motionVx", motionVelocityX),
                new Pair<>("motionVy", motionVelocityY),
                new Pair<>("outputX", outputX),
                new Pair<>("outputY", outputY),
                new Pair<>("stillSinceMs", stillSinceMs),
                new Pair<>("timeMs", lastTimeMs),
                new Pair<>("inputTimeMs", lastInputTimeMs),
                new Pair<>("lastVerticalAccuracy", lastVerticalAccuracy),
                new Pair<>("lastUsableObservationTime", lastUsableTimeMs),
                new Pair<>("normalObservationIntervalMs", normalIntervalMs),
                new Pair<>("gapRecoveryActive", gapRecoveryActive),
                new Pair<>("elevationLast", elevationToMap(elevationLast)),
                new Pair<>("elevationPrevious", elevationToMap(elevationPrevious)),
                new Pair<>("elevationAnchor", elevationAnchor),
                new Pair<>("elevationGain", elevationGain),
                new Pair<>("elevationLoss", elevationLoss),
                new Pair<>("pendingElevation", pendingElevation),
                new Pair<>("pendingElevationSince", pendingElevationSince),
                new Pair<>("pendingElevationLast", pendingElevationLast),
                new Pair<>("pendingElevationCount", pendingElevationCount),
                new Pair<>("lowConfidenceElevationActive", lowConfidenceElevationActive),
                new Pair<>("candidateA", pointToMap(candidateA)),
                new Pair<>("candidateB", pointToMap(candidateB)),
                new Pair<>("pending", pendingMaps),
                new Pair<>("cachedInput", cachedInput != null ? MapsKt.mapOf(
                        new Pair<>("latitude", cachedInput.latitude),
                        new Pair<>("longitude", cachedInput.longitude),
                        new Pair<>("horizontalAccuracyM", cachedInput.horizontalAccuracyM),
                        new Pair<>("timeMs", cachedInput.timeMs),
                        new Pair<>("eventKey", cachedInput.eventKey),
                        new Pair<>("altitudeM", cachedInput.altitudeM),
                        new Pair<>("hasAltitude", cachedInput.hasAltitude),
                        new Pair<>("verticalAccuracyM", cachedInput.verticalAccuracyM),
                        new Pair<>("hasVerticalAccuracy", cachedInput.hasVerticalAccuracy),
                        new Pair<>("usingBarometer", cachedInput.usingBarometer)
                ) : null),
                new Pair<>("cachedResult", cachedResultMaps)
        );
    }
}

/*
 * Immutable record of one step, keyed by eventKey and timeMs, holding the origin coordinates, the
 * predicted and posterior KalmanState, the step's transition and noise values, two boolean flags,
 * the Output tied to the input and a KalmanProjectionContext. It computes nothing: equals compares
 * every field, hashCode mixes the same fields in the same order, and toString prints them all, so
 * frames behave as plain values in collections and logs.
 */
package app.tracking;

import kotlin.jvm.internal.Intrinsics;

public final class KalmanStepFrame {
    public final String eventKey;
    public final long timeMs;
    /**
     * Boxed so it can be null; equals and hashCode accept null as a valid value.
     */
    public final Long previousTimeMs;
    public final double originLatitude;
    public final double originLongitude;
    public final double originCosLatitude;
    /**
     * May be null: hashCode guards it, and equals treats two null predictions as equal.
     */
    public final KalmanState prediction;
    public final KalmanState posterior;
    /**
     * transitionSeconds and processNoise are boxed Doubles that may be null and are compared with
     * null-safe equality.
     */
    public final Double transitionSeconds;
    public final Double processNoise;
    public final boolean segmentStart;
    public final boolean recenteredAfter;
    public final Output outputForInput;
    public final KalmanProjectionContext projectionContext;

    public KalmanStepFrame(String eventKey, long timeMs, Long previousTimeMs, double originLatitude, double originLongitude,
                           double originCosLatitude, KalmanState prediction, KalmanState posterior, Double transitionSeconds,
                           Double processNoise, boolean segmentStart, boolean recenteredAfter,
                           Output outputForInput, KalmanProjectionContext projectionContext) {
        this.eventKey = eventKey;
        this.timeMs = timeMs;
        this.previousTimeMs = previousTimeMs;
        this.originLatitude = originLatitude;
        this.originLongitude = originLongitude;
        this.originCosLatitude = originCosLatitude;
        this.prediction = prediction;
        this.posterior = posterior;
        this.transitionSeconds = transitionSeconds;
        this.processNoise = processNoise;
        this.segmentStart = segmentStart;
        this.recenteredAfter = recenteredAfter;
        this.outputForInput = outputForInput;
        this.projectionContext = projectionContext;
    }

    /**
     * These accessors return the same values as the public fields they mirror.
     */
    public final Output getOutputForInput() { return outputForInput; }
    public final boolean isRecenteredAfter() { return recenteredAfter; }
    public final boolean isSegmentStart() { return segmentStart; }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof KalmanStepFrame)) return false;
        KalmanStepFrame that = (KalmanStepFrame) obj;
        // Intrinsics.areEqual is null-safe: two nulls are equal; otherwise it calls equals on the
        // first value.
        if (!Intrinsics.areEqual(eventKey, that.eventKey)) return false;
        if (timeMs != that.timeMs) return false;
        if (!Intrinsics.areEqual(previousTimeMs, that.previousTimeMs)) return false;
        // Double.compare makes NaN equal to NaN and separates 0.0 from -0.0, matching
        // Double.hashCode so that equal frames hash alike.
        if (Double.compare(originLatitude, that.originLatitude) != 0) return false;
        if (Double.compare(originLongitude, that.originLongitude) != 0) return false;
        if (Double.compare(originCosLatitude, that.originCosLatitude) != 0) return false;
        if (!Intrinsics.areEqual(prediction, that.prediction)) return false;
        if (!Intrinsics.areEqual(posterior, that.posterior)) return false;
        // The boxed Double.equals compares bit patterns, which gives the same NaN and signed-zero
        // rules as Double.compare above.
        if (!Intrinsics.areEqual((Object) transitionSeconds, that.transitionSeconds)) return false;
        if (!Intrinsics.areEqual((Object) processNoise, that.processNoise)) return false;
        if (segmentStart != that.segmentStart) return false;
        if (recenteredAfter != that.recenteredAfter) return false;
        if (!Intrinsics.areEqual(outputForInput, that.outputForInput)) return false;
        if (!Intrinsics.areEqual(projectionContext, that.projectionContext)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Starts from the eventKey hash (0 for null), then for each later field computes 31 *
        // result + fieldHash; for example, two fields hashing to 1 and 2 give 31 * 1 + 2 = 33.
        int result = eventKey != null ? eventKey.hashCode() : 0;
        result = 31 * result + Long.hashCode(timeMs);
        result = 31 * result + (previousTimeMs != null ? previousTimeMs.hashCode() : 0);
        result = 31 * result + Double.hashCode(originLatitude);
        result = 31 * result + Double.hashCode(originLongitude);
        result = 31 * result + Double.hashCode(originCosLatitude);
        result = 31 * result + (prediction != null ? prediction.hashCode() : 0);
        result = 31 * result + posterior.hashCode();
        result = 31 * result + (transitionSeconds != null ? transitionSeconds.hashCode() : 0);
        result = 31 * result + (processNoise != null ? processNoise.hashCode() : 0);
        result = 31 * result + Boolean.hashCode(segmentStart);
        result = 31 * result + Boolean.hashCode(recenteredAfter);
        result = 31 * result + (outputForInput != null ? outputForInput.hashCode() : 0);
        result = 31 * result + projectionContext.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        // Prints every field in declaration order, with nested objects rendered by their own
        // toString.
        return "KalmanStepFrame(eventKey=" + eventKey + ", timeMs=" + timeMs + ", previousTimeMs=" + previousTimeMs
                + ", originLatitude=" + originLatitude + ", originLongitude=" + originLongitude
                + ", originCosLatitude=" + originCosLatitude + ", prediction=" + prediction
                + ", posterior=" + posterior + ", transitionSeconds=" + transitionSeconds
                + ", processNoise=" + processNoise + ", segmentStart=" + segmentStart
                + ", recenteredAfter=" + recenteredAfter + ", outputForInput=" + outputForInput
                + ", projectionContext=" + projectionContext + ")";
    }
}

/*
 * Immutable result record for one processed sample: position, speed, a nis value, downweighted,
 * recovered and predicted flags, raw and smoothed altitude, an optional elevation state, a
 * timestamp, an optional event key and a required decision string. The constructor rejects a null
 * decision, which lets hashCode call decision.hashCode() directly. elevationState and eventKey may
 * be null and are compared null-safely. Three getters expose the predicted flag, the smoothed
 * altitude and the speed.
 */
package app.tracking;

import app.common.DataClassUtils;

import kotlin.jvm.internal.Intrinsics;

public final class Output {
    public final double latitude;
    public final double longitude;
    public final double speedMps;
    public final double nis;
    public final boolean downweighted;
    public final boolean recovered;
    public final double altitudeM;
    public final double smoothAltitudeM;
    /**
     * Nullable; contributes 0 to the hash when absent.
     */
    public final Integer elevationState;
    public final long timeMs;
    public final String eventKey;
    public final boolean predicted;
    /**
     * Compared with equals, so two outputs with different decision text are unequal even when
     * every number matches.
     */
    public final String decision;

    public Output(double latitude, double longitude, double speedMps, double nis,
                  boolean downweighted, boolean recovered, double altitudeM,
                  double smoothAltitudeM, Integer elevationState, long timeMs,
                  String eventKey, boolean predicted, String decision) {
        // Fails fast on a null decision, so every constructed Output carries a non-null decision
        // into equals and hashCode.
        Intrinsics.checkNotNullParameter(decision, "decision");
        this.latitude = latitude;
        this.longitude = longitude;
        this.speedMps = speedMps;
        this.nis = nis;
        this.downweighted = downweighted;
        this.recovered = recovered;
        this.altitudeM = altitudeM;
        this.smoothAltitudeM = smoothAltitudeM;
        this.elevationState = elevationState;
        this.timeMs = timeMs;
        this.eventKey = eventKey;
        this.predicted = predicted;
        this.decision = decision;
    }

    /**
     * Plain accessors; the fields are public as well, so callers can read them either way.
     */
    public final boolean isPredicted() { return this.predicted; }
    public final double getSmoothAltitudeM() { return this.smoothAltitudeM; }
    public final double getSpeedMps() { return this.speedMps; }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Output)) return false;
        Output that = (Output) other;
        // Each double goes through Double.compare, so NaN matches NaN and 0.0 does not match -0.0,
        // consistent with the hash.
        if (Double.compare(this.latitude, that.latitude) != 0) return false;
        if (Double.compare(this.longitude, that.longitude) != 0) return false;
        if (Double.compare(this.speedMps, that.speedMps) != 0) return false;
        if (Double.compare(this.nis, that.nis) != 0) return false;
        if (this.downweighted != that.downweighted) return false;
        if (this.recovered != that.recovered) return false;
        if (Double.compare(this.altitudeM, that.altitudeM) != 0) return false;
        if (Double.compare(this.smoothAltitudeM, that.smoothAltitudeM) != 0) return false;
        // elevationState is boxed, so it is compared with null-safe equals rather than by
        // identity; two nulls are equal.
        if (!Intrinsics.areEqual(this.elevationState, that.elevationState)) return false;
        if (this.timeMs != that.timeMs) return false;
        if (!Intrinsics.areEqual(this.eventKey, that.eventKey)) return false;
        if (this.predicted != that.predicted) return false;
        return Intrinsics.areEqual(this.decision, that.decision);
    }

    @Override
    public final int hashCode() {
        int result = Double.hashCode(this.latitude) * 31;
        result = DataClassUtils.hashDouble(this.longitude, result, 31);
        result = DataClassUtils.hashDouble(this.speedMps, result, 31);
        // nis, then the downweighted flag, then the recovered flag are folded in one after another
        // through the shared combiners, each with multiplier 31.
        result = DataClassUtils.hashBoolean(DataClassUtils.hashBoolean(DataClassUtils.hashDouble(this.nis, result, 31), this.downweighted, 31), this.recovered, 31);
        result = DataClassUtils.hashDouble(this.altitudeM, result, 31);
        result = DataClassUtils.hashDouble(this.smoothAltitudeM, result, 31);

        Integer esState = this.elevationState;
        // A null elevationState adds 0 before the multiply, and then the timestamp is folded in.
        result = DataClassUtils.hashLong((result + (esState != null ? esState.hashCode() : 0)) * 31, 31, this.timeMs);
        String key = this.eventKey;
        result = DataClassUtils.hashBoolean((result + (key != null ? key.hashCode() : 0)) * 31, this.predicted, 31);
        // decision is added last without a further multiply. It can be dereferenced directly
        // because the constructor rejected null.
        return this.decision.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "Output(latitude=" + this.latitude + ", longitude=" + this.longitude
                + ", speedMps=" + this.speedMps + ", nis=" + this.nis
                + ", downweighted=" + this.downweighted + ", recovered=" + this.recovered
                + ", altitudeM=" + this.altitudeM + ", smoothAltitudeM=" + this.smoothAltitudeM
                + ", elevationState=" + this.elevationState + ", timeMs=" + this.timeMs
                + ", eventKey=" + this.eventKey + ", predicted=" + this.predicted
                + ", decision=" + this.decision + ")";
    }
}

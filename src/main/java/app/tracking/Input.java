/*
 * Immutable input sample carrying a position with horizontal accuracy, a millisecond timestamp, an
 * optional event key, and an optional altitude and vertical accuracy, each paired with a separate
 * presence flag, plus a barometer flag. Equality, hashing and the printed form all walk the ten
 * fields in declaration order.
 */
package app.tracking;

import app.common.DataClassUtils;

import kotlin.jvm.internal.Intrinsics;

public final class Input {
    public final double latitude;
    public final double longitude;
    public final double horizontalAccuracyM;
    public final long timeMs;
    /**
     * Nullable; compared with null-safe equality and hashed as 0 when absent.
     */
    public final String eventKey;
    /**
     * May be null. Its presence flag hasAltitude is stored separately, nothing here ties the two
     * together, and each is compared on its own.
     */
    public final Double altitudeM;
    public final boolean hasAltitude;
    /**
     * Nullable like altitudeM, with its own separate hasVerticalAccuracy flag.
     */
    public final Double verticalAccuracyM;
    public final boolean hasVerticalAccuracy;
    public final boolean usingBarometer;

    public Input(double latitude, double longitude, double horizontalAccuracyM, long timeMs,
                 String eventKey, Double altitudeM, boolean hasAltitude,
                 Double verticalAccuracyM, boolean hasVerticalAccuracy, boolean usingBarometer) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.horizontalAccuracyM = horizontalAccuracyM;
        this.timeMs = timeMs;
        this.eventKey = eventKey;
        this.altitudeM = altitudeM;
        this.hasAltitude = hasAltitude;
        this.verticalAccuracyM = verticalAccuracyM;
        this.hasVerticalAccuracy = hasVerticalAccuracy;
        this.usingBarometer = usingBarometer;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Input)) return false;
        Input that = (Input) other;
        // Double.compare is used for each double, so NaN values equal each other and 0.0 differs
        // from -0.0, in step with Double.hashCode.
        if (Double.compare(this.latitude, that.latitude) != 0) return false;
        if (Double.compare(this.longitude, that.longitude) != 0) return false;
        if (Double.compare(this.horizontalAccuracyM, that.horizontalAccuracyM) != 0) return false;
        if (this.timeMs != that.timeMs) return false;
        if (!Intrinsics.areEqual(this.eventKey, that.eventKey)) return false;
        // Intrinsics.areEqual is null-safe: two null altitudes are equal, but a null and a value
        // are not.
        if (!Intrinsics.areEqual((Object) this.altitudeM, that.altitudeM)) return false;
        if (this.hasAltitude != that.hasAltitude) return false;
        if (!Intrinsics.areEqual((Object) this.verticalAccuracyM, that.verticalAccuracyM)) return false;
        if (this.hasVerticalAccuracy != that.hasVerticalAccuracy) return false;
        return this.usingBarometer == that.usingBarometer;
    }

    @Override
    public final int hashCode() {
        int result = Double.hashCode(this.latitude) * 31;
        result = DataClassUtils.hashDouble(this.longitude, result, 31);
        // horizontalAccuracyM and then timeMs are folded in through the shared combiners with the
        // same multiplier of 31.
        result = DataClassUtils.hashLong(DataClassUtils.hashDouble(this.horizontalAccuracyM, result, 31), 31, this.timeMs);

        String key = this.eventKey;
        // A null eventKey contributes 0, so an absent key hashes the same as a key whose hashCode
        // is 0.
        result = (result + (key != null ? key.hashCode() : 0)) * 31;
        Double alt = this.altitudeM;
        result = DataClassUtils.hashBoolean((result + (alt != null ? alt.hashCode() : 0)) * 31, this.hasAltitude, 31);

        Double verticalAccuracy = this.verticalAccuracyM;
        result = DataClassUtils.hashBoolean((result + (verticalAccuracy != null ? verticalAccuracy.hashCode() : 0)) * 31,
                this.hasVerticalAccuracy, 31);
        // usingBarometer is added last without a further multiply by 31.
        return Boolean.hashCode(this.usingBarometer) + result;
    }

    @Override
    public final String toString() {
        return "Input(latitude=" + this.latitude + ", longitude=" + this.longitude
                + ", horizontalAccuracyM=" + this.horizontalAccuracyM + ", timeMs=" + this.timeMs
                + ", eventKey=" + this.eventKey + ", altitudeM=" + this.altitudeM
                + ", hasAltitude=" + this.hasAltitude + ", verticalAccuracyM="
                + this.verticalAccuracyM + ", hasVerticalAccuracy=" + this.hasVerticalAccuracy
                + ", usingBarometer=" + this.usingBarometer + ")";
    }
}

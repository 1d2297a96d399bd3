/*
 * Immutable value record pairing an altitude with an optional accuracy and two flags, with
 * field-wise equals, hashCode and toString.
 */
package app.tracking;

import app.common.DataClassUtils;

import kotlin.jvm.internal.Intrinsics;

public final class Elevation {
    public final double altitude;
    /**
     * Null when no accuracy is known; equality treats two nulls as equal, and hashCode counts null
     * as 0.
     */
    public final Double accuracy;
    public final boolean usingBarometer;
    public final boolean trusted;

    public Elevation(double altitude, Double accuracy, boolean usingBarometer, boolean trusted) {
        this.altitude = altitude;
        this.accuracy = accuracy;
        this.usingBarometer = usingBarometer;
        this.trusted = trusted;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Elevation)) return false;
        Elevation that = (Elevation) other;
        // Double.compare makes NaN altitudes equal to each other and keeps 0.0 apart from -0.0.
        if (Double.compare(this.altitude, that.altitude) != 0) return false;
        if (!Intrinsics.areEqual((Object) this.accuracy, that.accuracy)) return false;
        if (this.usingBarometer != that.usingBarometer) return false;
        return this.trusted == that.trusted;
    }

    @Override
    public final int hashCode() {
        int result = Double.hashCode(this.altitude) * 31;
        Double accuracy = this.accuracy;
        // Accuracy contributes 0 when null before the result is multiplied by 31 and passed with
        // usingBarometer to the shared boolean combiner; trusted is added last.
        result = DataClassUtils.hashBoolean((result + (accuracy != null ? accuracy.hashCode() : 0)) * 31, this.usingBarometer, 31);
        return Boolean.hashCode(this.trusted) + result;
    }

    @Override
    public final String toString() {
        return "Elevation(altitude=" + this.altitude + ", accuracy=" + this.accuracy
                + ", usingBarometer=" + this.usingBarometer + ", trusted=" + this.trusted + ")";
    }
}

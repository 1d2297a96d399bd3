/*
 * Immutable sample pairing a millisecond timestamp with a raw height and its smoothed value, with
 * field-wise equals, hashCode and toString.
 */
package app.tracking;

import app.common.DataClassUtils;

public final class HeightPoint {
    public final long timeMs;
    public final double raw;
    public final double smooth;

    public HeightPoint(long timeMs, double raw, double smooth) {
        this.timeMs = timeMs;
        this.raw = raw;
        this.smooth = smooth;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof HeightPoint)) return false;
        HeightPoint that = (HeightPoint) other;
        if (this.timeMs != that.timeMs) return false;
        // Double.compare makes NaN heights compare equal and keeps 0.0 and -0.0 distinct, so a NaN
        // sample still equals its copy.
        if (Double.compare(this.raw, that.raw) != 0) return false;
        return Double.compare(this.smooth, that.smooth) == 0;
    }

    @Override
    public final int hashCode() {
        // Fields enter the hash in declaration order with a multiplier of 31; smooth is added last
        // without a multiply.
        int result = Long.hashCode(this.timeMs) * 31;
        result = DataClassUtils.hashDouble(this.raw, result, 31);
        return Double.hashCode(this.smooth) + result;
    }

    @Override
    public final String toString() {
        return "HeightPoint(timeMs=" + this.timeMs + ", raw=" + this.raw + ", smooth="
                + this.smooth + ")";
    }
}

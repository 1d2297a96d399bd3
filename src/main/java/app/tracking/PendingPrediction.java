/*
 * Immutable predicted sample holding an x/y position, a millisecond timestamp, raw and smoothed
 * altitude and an optional event key, with field-wise equals, hashCode and toString.
 */
package app.tracking;

import app.common.DataClassUtils;

import kotlin.jvm.internal.Intrinsics;

public final class PendingPrediction {
    public final double x;
    public final double y;
    public final long timeMs;
    public final double altitude;
    public final double smooth;
    /**
     * Nullable; compared null-safely and hashed as 0 when absent.
     */
    public final String eventKey;

    public PendingPrediction(double x, double y, long timeMs, double altitude,
                             double smooth, String eventKey) {
        this.x = x;
        this.y = y;
        this.timeMs = timeMs;
        this.altitude = altitude;
        this.smooth = smooth;
        this.eventKey = eventKey;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PendingPrediction)) return false;
        PendingPrediction that = (PendingPrediction) other;
        // Double.compare makes NaN values equal themselves and separates 0.0 from -0.0, matching
        // Double.hashCode.
        if (Double.compare(this.x, that.x) != 0) return false;
        if (Double.compare(this.y, that.y) != 0) return false;
        if (this.timeMs != that.timeMs) return false;
        if (Double.compare(this.altitude, that.altitude) != 0) return false;
        if (Double.compare(this.smooth, that.smooth) != 0) return false;
        return Intrinsics.areEqual(this.eventKey, that.eventKey);
    }

    @Override
    public final int hashCode() {
        int result = Double.hashCode(this.x) * 31;
        // y and then timeMs are folded in with multiplier 31, ahead of altitude and smooth.
        result = DataClassUtils.hashLong(DataClassUtils.hashDouble(this.y, result, 31), 31, this.timeMs);
        result = DataClassUtils.hashDouble(this.altitude, result, 31);
        result = DataClassUtils.hashDouble(this.smooth, result, 31);
        String key = this.eventKey;
        // eventKey is added last without a multiply, so a null key and a key whose hashCode is 0
        // hash the same.
        return result + (key != null ? key.hashCode() : 0);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("PendingPrediction(x=").append(this.x)
                .append(", y=").append(this.y).append(", timeMs=")
                .append(this.timeMs).append(", altitude=")
                .append(this.altitude).append(", smooth=")
                .append(this.smooth).append(", eventKey=");
        // The shared helper finishes the text after the eventKey= label with the key and the ")"
        // suffix passed in.
        return DataClassUtils.appendStringAndSuffix(sb, this.eventKey, ")");
    }
}

/*
 * Immutable observation of an x/y position with a variance and a millisecond timestamp, compared,
 * hashed and printed field by field.
 */
package app.tracking;

import app.common.DataClassUtils;

public final class Observation {
    public final double x;
    public final double y;
    public final double variance;
    public final long timeMs;

    public Observation(double x, double y, double variance, long timeMs) {
        this.x = x;
        this.y = y;
        this.variance = variance;
        this.timeMs = timeMs;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Observation)) return false;
        Observation that = (Observation) other;
        // Double.compare makes a NaN coordinate or variance equal to itself and separates 0.0 from
        // -0.0.
        if (Double.compare(this.x, that.x) != 0) return false;
        if (Double.compare(this.y, that.y) != 0) return false;
        if (Double.compare(this.variance, that.variance) != 0) return false;
        return this.timeMs == that.timeMs;
    }

    @Override
    public final int hashCode() {
        int result = Double.hashCode(this.x) * 31;
        result = DataClassUtils.hashDouble(this.y, result, 31);
        result = DataClassUtils.hashDouble(this.variance, result, 31);
        // x starts the hash times 31, y and variance are folded in with 31, and the timestamp hash
        // is added last.
        return Long.hashCode(this.timeMs) + result;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Observation(x=").append(this.x)
                .append(", y=").append(this.y).append(", variance=")
                .append(this.variance).append(", timeMs=");
        // The shared helper finishes the text after the timeMs= label with the timestamp and the
        // ")" suffix passed in.
        return DataClassUtils.appendLongAndSuffix(sb, this.timeMs, ")");
    }
}

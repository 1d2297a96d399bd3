/*
 * Immutable header pairing a time with an origin given as latitude, longitude and a stored
 * originCosLatitude value, plus a recenteredAfter flag. Equality and hashing cover all five
 * fields. The constructor stores originCosLatitude as given, unchecked against originLatitude.
 */
package app.tracking;

import app.common.DataClassUtils;

public final class ObservedHeader {
    public final double originCosLatitude;
    public final double originLatitude;
    public final double originLongitude;
    public final boolean recenteredAfter;
    public final long timeMs;

    /**
     * Parameters are time, latitude, longitude, originCosLatitude, flag; the three adjacent
     * doubles can be swapped without a compile error.
     */
    public ObservedHeader(long timeMs, double originLatitude, double originLongitude, double originCosLatitude, boolean recenteredAfter) {
        this.timeMs = timeMs;
        this.originLatitude = originLatitude;
        this.originLongitude = originLongitude;
        this.originCosLatitude = originCosLatitude;
        this.recenteredAfter = recenteredAfter;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ObservedHeader)) {
            return false;
        }
        ObservedHeader observedHeader = (ObservedHeader) obj;
        if (this.timeMs != observedHeader.timeMs) {
            return false;
        }
        // Double.compare makes NaN equal to NaN and 0.0 unequal to -0.0 for each of the three
        // doubles.
        if (Double.compare(this.originLatitude, observedHeader.originLatitude) != 0) {
            return false;
        }
        if (Double.compare(this.originLongitude, observedHeader.originLongitude) != 0) {
            return false;
        }
        if (Double.compare(this.originCosLatitude, observedHeader.originCosLatitude) != 0) {
            return false;
        }
        if (this.recenteredAfter == observedHeader.recenteredAfter) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Folds timeMs, then originLatitude, originLongitude and originCosLatitude, then adds the
        // flag's hash, covering the same fields that equals checks.
        return Boolean.hashCode(this.recenteredAfter) + DataClassUtils.hashDouble(this.originCosLatitude, DataClassUtils.hashDouble(this.originLongitude, DataClassUtils.hashDouble(this.originLatitude, Long.hashCode(this.timeMs) * 31, 31), 31), 31);
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder("ObservedHeader(timeMs=");
        stringBuilder.append(this.timeMs);
        stringBuilder.append(", originLatitude=");
        stringBuilder.append(this.originLatitude);
        stringBuilder.append(", originLongitude=");
        stringBuilder.append(this.originLongitude);
        stringBuilder.append(", originCosLatitude=");
        stringBuilder.append(this.originCosLatitude);
        stringBuilder.append(", recenteredAfter=");
        stringBuilder.append(this.recenteredAfter);
        stringBuilder.append(")");
        return stringBuilder.toString();
    }
}

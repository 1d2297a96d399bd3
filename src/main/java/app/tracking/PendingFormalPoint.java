/*
 * Immutable snapshot of a point awaiting output, identified by a native sequence number and
 * timestamp, and carrying speed, raw and smoothed altitude, position, an optional elevation state
 * and a barometer flag. Equality, hashing and toString cover all nine fields in declaration order.
 * Two snapshots with the same sequence number but any differing value are therefore distinct.
 */
package app.tracking;

import app.common.DataClassUtils;

import kotlin.jvm.internal.Intrinsics;

public final class PendingFormalPoint {
    /**
     * Compared first in equals with primitive ==, so mismatched sequence numbers fail before any
     * double comparison runs.
     */
    public final long nativeSeq;
    public final long timeMs;
    public final double speedMps;
    public final double altitudeM;
    public final double longitude;
    public final double latitude;
    public final double smoothAltitudeM;
    /**
     * Nullable; two null states are equal, and a null state hashes as 0.
     */
    public final Integer elevationState;
    public final boolean usingBarometer;

    public PendingFormalPoint(long nativeSeq, long timeMs, double speedMps,
                              double altitudeM, double longitude, double latitude,
                              double smoothAltitudeM, Integer elevationState,
                              boolean usingBarometer) {
        this.nativeSeq = nativeSeq;
        this.timeMs = timeMs;
        this.speedMps = speedMps;
        this.altitudeM = altitudeM;
        this.longitude = longitude;
        this.latitude = latitude;
        this.smoothAltitudeM = smoothAltitudeM;
        this.elevationState = elevationState;
        this.usingBarometer = usingBarometer;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PendingFormalPoint)) return false;
        PendingFormalPoint that = (PendingFormalPoint) other;
        if (this.nativeSeq != that.nativeSeq) return false;
        if (this.timeMs != that.timeMs) return false;
        // Double.compare means NaN speeds, altitudes or coordinates equal themselves, while 0.0
        // and -0.0 differ.
        if (Double.compare(this.speedMps, that.speedMps) != 0) return false;
        if (Double.compare(this.altitudeM, that.altitudeM) != 0) return false;
        if (Double.compare(this.longitude, that.longitude) != 0) return false;
        if (Double.compare(this.latitude, that.latitude) != 0) return false;
        if (Double.compare(this.smoothAltitudeM, that.smoothAltitudeM) != 0) return false;
        if (!Intrinsics.areEqual(this.elevationState, that.elevationState)) return false;
        return this.usingBarometer == that.usingBarometer;
    }

    @Override
    public final int hashCode() {
        // The hash starts from nativeSeq times 31 and folds in timeMs, then each double in
        // declaration order with multiplier 31.
        int result = DataClassUtils.hashLong(Long.hashCode(this.nativeSeq) * 31, 31, this.timeMs);
        result = DataClassUtils.hashDouble(this.speedMps, result, 31);
        result = DataClassUtils.hashDouble(this.altitudeM, result, 31);
        result = DataClassUtils.hashDouble(this.longitude, result, 31);
        result = DataClassUtils.hashDouble(this.latitude, result, 31);
        result = DataClassUtils.hashDouble(this.smoothAltitudeM, result, 31);

        Integer state = this.elevationState;
        // A null elevationState adds 0 before the multiply; usingBarometer is then added last.
        result = (result + (state != null ? state.hashCode() : 0)) * 31;
        return Boolean.hashCode(this.usingBarometer) + result;
    }

    @Override
    public final String toString() {
        // Fields print in declaration order, for example PendingFormalPoint(nativeSeq=3,
        // timeMs=1000, ...), and a null elevationState prints as null.
        return "PendingFormalPoint(nativeSeq=" + this.nativeSeq + ", timeMs=" + this.timeMs +
                ", speedMps=" + this.speedMps + ", altitudeM=" + this.altitudeM +
                ", longitude=" + this.longitude + ", latitude=" + this.latitude +
                ", smoothAltitudeM=" + this.smoothAltitudeM + ", elevationState=" + this.elevationState +
                ", usingBarometer=" + this.usingBarometer + ")";
    }
}

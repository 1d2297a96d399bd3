/*
 * Immutable value record holding a point index, a creation-time string and a longitude/latitude
 * pair. Equality compares every field, and the hash and the printed form walk the fields in the
 * same order.
 */
package app.tracking;

import app.common.DataClassUtils;

import kotlin.jvm.internal.Intrinsics;

public final class AutoPoi {
    public final int pointIndex;
    public final String createTime;
    public final double longitude;
    public final double latitude;

    public AutoPoi(int pointIndex, String createTime, double longitude, double latitude) {
        this.pointIndex = pointIndex;
        this.createTime = createTime;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AutoPoi)) return false;
        AutoPoi that = (AutoPoi) other;
        if (this.pointIndex != that.pointIndex) return false;
        if (!Intrinsics.areEqual(this.createTime, that.createTime)) return false;
        // Double.compare rather than == makes NaN coordinates equal to each other and keeps 0.0
        // and -0.0 distinct, which matches Double.hashCode.
        if (Double.compare(this.longitude, that.longitude) != 0) return false;
        return Double.compare(this.latitude, that.latitude) == 0;
    }

    @Override
    public final int hashCode() {
        int result = Integer.hashCode(this.pointIndex) * 31;
        result = (this.createTime.hashCode() + result) * 31;
        // Each field is folded in with a multiplier of 31 in declaration order; latitude is added
        // last without a further multiply.
        result = DataClassUtils.hashDouble(this.longitude, result, 31);
        return Double.hashCode(this.latitude) + result;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("AutoPoi(pointIndex=").append(this.pointIndex)
                .append(", createTime=").append(this.createTime).append(", longitude=")
                .append(this.longitude).append(", latitude=");
        sb.append(this.latitude).append(")");
        return sb.toString();
    }
}

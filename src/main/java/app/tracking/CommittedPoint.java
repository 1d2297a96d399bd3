/*
 * Immutable value type for one recorded point: a sequence number, a creation time string, optional
 * speed and elevation readings, longitude and latitude, and an optional section, smoothed
 * elevation and elevation state. Fields are public and final and are set only by the constructor.
 * equals and hashCode cover all nine fields with matching rules, so equal points hash alike.
 * toString and hashCode also carry a fixed signal strength that has no field of its own.
 */
package app.tracking;

import java.util.Objects;

public final class CommittedPoint {
    public final long nativeSeq;
    /**
     * Must not be null: equals and hashCode call its methods directly, so a null here throws
     * NullPointerException.
     */
    public final String createTime;
    /**
     * Boxed fields such as this one may be null; equals, hashCode and toString all accept null for
     * them.
     */
    public final Double speed;
    public final Double elevation;
    public final double longitude;
    public final double latitude;
    public final Integer section;
    public final Double smoothElevation;
    public final Integer elevationState;

    public CommittedPoint(long nativeSeq, String createTime, Double speed, Double elevation, double longitude, double latitude, Integer section, Double smoothElevation, Integer elevationState) {
        this.nativeSeq = nativeSeq;
        this.createTime = createTime;
        this.speed = speed;
        this.elevation = elevation;
        this.longitude = longitude;
        this.latitude = latitude;
        this.section = section;
        this.smoothElevation = smoothElevation;
        this.elevationState = elevationState;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CommittedPoint)) {
            return false;
        }
        CommittedPoint other = (CommittedPoint) o;
        // Coordinates are compared with Double.compare, and the boxed Doubles, which may be null,
        // with Objects.equals, which uses the same rule. Under it, NaN equals NaN, but 0.0 and
        // -0.0 count as different points.
        return nativeSeq == other.nativeSeq
                && createTime.equals(other.createTime)
                && Objects.equals(speed, other.speed)
                && Objects.equals(elevation, other.elevation)
                && Double.compare(longitude, other.longitude) == 0
                && Double.compare(latitude, other.latitude) == 0
                && Objects.equals(section, other.section)
                && Objects.equals(smoothElevation, other.smoothElevation)
                && Objects.equals(elevationState, other.elevationState);
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order, multiplying by 31 at each step. Double.hashCode
        // gives 0.0 and -0.0 different hashes and gives all NaNs one hash, in line with equals.
        int result = Long.hashCode(nativeSeq);
        result = result * 31 + createTime.hashCode();
        // A null boxed field hashes as 0, e.g. the same as Integer 0. equals still tells the two
        // apart.
        result = result * 31 + Objects.hashCode(speed);
        result = result * 31 + Objects.hashCode(elevation);
        result = result * 31 + Double.hashCode(longitude);
        result = result * 31 + Double.hashCode(latitude);
        result = result * 31 + Objects.hashCode(section);
        result = result * 31 + Objects.hashCode(smoothElevation);
        result = result * 31 + (elevationState == null ? 0 : elevationState.hashCode());
        // -284840886 is "unknown".hashCode(), the fixed signal strength
        return result * 31 - 284840886;
    }

    @Override
    public final String toString() {
        // signalStrength is printed as the constant text unknown, matching the fixed term in
        // hashCode.
        return "CommittedPoint(nativeSeq=" + nativeSeq + ", createTime=" + createTime + ", speed=" + speed + ", elevation=" + elevation
                + ", longitude=" + longitude + ", latitude=" + latitude + ", section=" + section + ", smoothElevation=" + smoothElevation
                + ", elevationState=" + elevationState + ", signalStrength=unknown)";
    }
}

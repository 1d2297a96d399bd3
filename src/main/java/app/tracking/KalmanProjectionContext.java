/*
 * Immutable holder for nine values: outputX and outputY, motionVx and motionVy, an optional
 * stillSinceMs, inputAccuracy, nis and two flags. It has no behavior beyond equality, hashing and
 * printing. equals compares doubles with Double.compare, so NaN equals NaN and 0.0 differs from
 * -0.0. hashCode uses Double.hashCode, which follows the same rule, so equal objects hash alike.
 */
package app.tracking;

import java.util.Objects;

public final class KalmanProjectionContext {
    public final double outputX;
    public final double outputY;
    public final double motionVx;
    public final double motionVy;
    /**
     * May be null. equals then needs null on both sides, and hashCode counts it as 0.
     */
    public final Long stillSinceMs;
    public final double inputAccuracy;
    public final double nis;
    /**
     * Plain booleans; Boolean.hashCode maps true to 1231 and false to 1237.
     */
    public final boolean downweighted;
    public final boolean recovered;

    public KalmanProjectionContext(double outputX, double outputY, double motionVx, double motionVy, Long stillSinceMs, double inputAccuracy, double nis, boolean downweighted, boolean recovered) {
        this.outputX = outputX;
        this.outputY = outputY;
        this.motionVx = motionVx;
        this.motionVy = motionVy;
        this.stillSinceMs = stillSinceMs;
        this.inputAccuracy = inputAccuracy;
        this.nis = nis;
        this.downweighted = downweighted;
        this.recovered = recovered;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof KalmanProjectionContext)) {
            return false;
        }
        KalmanProjectionContext other = (KalmanProjectionContext) o;
        // Fields are compared in declaration order, and the first mismatch ends the check.
        return Double.compare(outputX, other.outputX) == 0
                && Double.compare(outputY, other.outputY) == 0
                && Double.compare(motionVx, other.motionVx) == 0
                && Double.compare(motionVy, other.motionVy) == 0
                && Objects.equals(stillSinceMs, other.stillSinceMs)
                && Double.compare(inputAccuracy, other.inputAccuracy) == 0
                && Double.compare(nis, other.nis) == 0
                && downweighted == other.downweighted
                && recovered == other.recovered;
    }

    @Override
    public final int hashCode() {
        int result = Double.hashCode(outputX);
        result = result * 31 + Double.hashCode(outputY);
        result = result * 31 + Double.hashCode(motionVx);
        result = result * 31 + Double.hashCode(motionVy);
        result = result * 31 + (stillSinceMs == null ? 0 : stillSinceMs.hashCode());
        result = result * 31 + Double.hashCode(inputAccuracy);
        result = result * 31 + Double.hashCode(nis);
        result = result * 31 + Boolean.hashCode(downweighted);
        return result * 31 + Boolean.hashCode(recovered);
    }

    @Override
    public final String toString() {
        // A null stillSinceMs prints as null.
        return "KalmanProjectionContext(outputX=" + outputX + ", outputY=" + outputY + ", motionVx=" + motionVx + ", motionVy=" + motionVy
                + ", stillSinceMs=" + stillSinceMs + ", inputAccuracy=" + inputAccuracy + ", nis=" + nis + ", downweighted=" + downweighted
                + ", recovered=" + recovered + ")";
    }
}

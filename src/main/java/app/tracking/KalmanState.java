/*
 * Immutable snapshot of seven doubles, x, y, vx, vy, p00, p01 and p11, with a map form for passing
 * them on. equals and hashCode use Double.compare and Double.hashCode, so NaN matches NaN and 0.0
 * differs from -0.0.
 */
package app.tracking;

import java.util.LinkedHashMap;
import java.util.Map;

public final class KalmanState {
    public final double x;
    public final double y;
    public final double vx;
    public final double vy;
    public final double p00;
    public final double p01;
    public final double p11;

    public KalmanState(double x, double y, double vx, double vy, double p00, double p01, double p11) {
        this.x = x;
        this.y = y;
        this.vx = vx;
        this.vy = vy;
        this.p00 = p00;
        this.p01 = p01;
        this.p11 = p11;
    }

    /**
     * Returns a new raw Map of boxed Doubles keyed by the field names. LinkedHashMap keeps the
     * order x, y, vx, vy, p00, p01, p11, so iterating the map lists the values in declaration
     * order. Changing the map has no effect on this state.
     */
    public final Map toMap() {
        Map<String, Double> map = new LinkedHashMap<>();
        map.put("x", Double.valueOf(this.x));
        map.put("y", Double.valueOf(this.y));
        map.put("vx", Double.valueOf(this.vx));
        map.put("vy", Double.valueOf(this.vy));
        map.put("p00", Double.valueOf(this.p00));
        map.put("p01", Double.valueOf(this.p01));
        map.put("p11", Double.valueOf(this.p11));
        return map;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof KalmanState)) {
            return false;
        }
        KalmanState other = (KalmanState) o;
        // Every field takes part, so two states that differ only in p01 are unequal.
        return Double.compare(x, other.x) == 0
                && Double.compare(y, other.y) == 0
                && Double.compare(vx, other.vx) == 0
                && Double.compare(vy, other.vy) == 0
                && Double.compare(p00, other.p00) == 0
                && Double.compare(p01, other.p01) == 0
                && Double.compare(p11, other.p11) == 0;
    }

    @Override
    public final int hashCode() {
        int result = Double.hashCode(x);
        result = result * 31 + Double.hashCode(y);
        result = result * 31 + Double.hashCode(vx);
        result = result * 31 + Double.hashCode(vy);
        result = result * 31 + Double.hashCode(p00);
        result = result * 31 + Double.hashCode(p01);
        return result * 31 + Double.hashCode(p11);
    }

    @Override
    public final String toString() {
        // Each double is printed with Double.toString, e.g. 1.0 rather than 1.
        return "KalmanState(x=" + x + ", y=" + y + ", vx=" + vx + ", vy=" + vy + ", p00=" + p00 + ", p01=" + p01 + ", p11="
                + p11 + ")";
    }
}

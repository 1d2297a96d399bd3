/*
 * Immutable value pairing a minimum time with a minimum distance; two configs are equal exactly
 * when both fields match.
 */
package app.tracking;

public final class GpsUpdateConfig {
    public final long minTimeMs;
    public final float minDistanceM;

    public GpsUpdateConfig(long minTimeMs, float minDistanceM) {
        this.minTimeMs = minTimeMs;
        this.minDistanceM = minDistanceM;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof GpsUpdateConfig)) return false;
        GpsUpdateConfig config = (GpsUpdateConfig) other;
        if (minTimeMs != config.minTimeMs) return false;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, which keeps
        // equals consistent with Float.hashCode.
        if (Float.compare(minDistanceM, config.minDistanceM) != 0) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int result = Long.hashCode(minTimeMs);
        result = 31 * result + Float.hashCode(minDistanceM);
        return result;
    }

    @Override
    public final String toString() {
        return "GpsUpdateConfig(minTimeMs=" + minTimeMs + ", minDistanceM=" + minDistanceM + ")";
    }
}

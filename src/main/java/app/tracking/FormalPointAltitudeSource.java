/*
 * Immutable pair of flags recording whether a point had its own GPS altitude and whether the
 * barometer was in use, compared and hashed field by field.
 */
package app.tracking;

public final class FormalPointAltitudeSource {
    public final boolean hasOriginalGpsAltitude;
    public final boolean usingBarometer;

    public FormalPointAltitudeSource(boolean hasOriginalGpsAltitude, boolean usingBarometer) {
        this.hasOriginalGpsAltitude = hasOriginalGpsAltitude;
        this.usingBarometer = usingBarometer;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof FormalPointAltitudeSource)) return false;
        FormalPointAltitudeSource that = (FormalPointAltitudeSource) other;
        if (this.hasOriginalGpsAltitude != that.hasOriginalGpsAltitude) return false;
        return this.usingBarometer == that.usingBarometer;
    }

    @Override
    public final int hashCode() {
        int result = Boolean.hashCode(this.hasOriginalGpsAltitude);
        // Worked example: with both flags false, Boolean.hashCode gives 1237 for each, so the
        // result is 1237 * 31 + 1237 = 39584.
        result = result * 31 + Boolean.hashCode(this.usingBarometer);
        return result;
    }

    @Override
    public final String toString() {
        return "FormalPointAltitudeSource(hasOriginalGpsAltitude=" + this.hasOriginalGpsAltitude
                + ", usingBarometer=" + this.usingBarometer + ")";
    }
}

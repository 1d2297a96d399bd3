/*
 * Immutable value for one position fix: latitude, longitude, accuracy and timestamp, compared and
 * hashed over all four fields.
 */
package app.tracking;

import app.common.DataClassUtils;

public final class LocationSnapshot {
    public final double accuracy;
    public final double latitude;
    public final double longitude;
    public final long timestamp;

    /**
     * Parameters run latitude, longitude, accuracy, timestamp, which differs from the field
     * declaration order; swapping accuracy with a coordinate still compiles.
     */
    public LocationSnapshot(double latitude, double longitude, double accuracy, long timestamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.timestamp = timestamp;
        this.accuracy = accuracy;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LocationSnapshot)) {
            return false;
        }
        LocationSnapshot locationSnapshot = (LocationSnapshot) obj;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, so two fixes
        // with NaN accuracy still match, while signed-zero coordinates do not.
        if (Double.compare(this.latitude, locationSnapshot.latitude) != 0 || Double.compare(this.longitude, locationSnapshot.longitude) != 0 || this.timestamp != locationSnapshot.timestamp || Double.compare(this.accuracy, locationSnapshot.accuracy) != 0) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds latitude, then longitude, then timestamp, then adds accuracy's hash, covering the
        // same fields that equals checks.
        return Double.hashCode(this.accuracy) + DataClassUtils.hashLong(DataClassUtils.hashDouble(this.longitude, Double.hashCode(this.latitude) * 31, 31), 31, this.timestamp);
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder("LocationSnapshot(latitude=");
        stringBuilder.append(this.latitude);
        stringBuilder.append(", longitude=");
        stringBuilder.append(this.longitude);
        stringBuilder.append(", timestamp=");
        stringBuilder.append(this.timestamp);
        stringBuilder.append(", accuracy=");
        stringBuilder.append(this.accuracy);
        stringBuilder.append(")");
        return stringBuilder.toString();
    }
}

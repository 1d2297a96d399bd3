/*
 * Holds a single flag, useMslAltitude, which is fixed at construction.
 */
package geolocator;

public final class LocationOptions {
    public final boolean useMslAltitude;

    public LocationOptions(boolean useMslAltitude) {
        this.useMslAltitude = useMslAltitude;
    }
}

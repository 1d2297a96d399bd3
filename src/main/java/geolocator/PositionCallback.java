/*
 * Single-method callback that receives an android.location.Location.
 */
package geolocator;

import android.location.Location;

public interface PositionCallback {
    void onPositionChanged(Location location);
}

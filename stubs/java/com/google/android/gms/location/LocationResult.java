// Stand-in for Play services location's LocationResult: the fixes (a), oldest first.
package com.google.android.gms.location;

import java.util.List;

public final class LocationResult {
    public final List a;

    public LocationResult(List locations) {
        this.a = locations;
    }
}

package geolocator;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;

import errors.ErrorCallback;

/** The geolocator plugin's fused-location client: its updates and where positions and errors go. */
public final class LocationClient {
    public final FusedLocationProviderClient fusedClient;
    public final NmeaRecorder recorder = new NmeaRecorder();
    public LocationCallback locationCallback;
    public PositionCallback positionCallback;
    public ErrorCallback errorCallback;

    public LocationClient(FusedLocationProviderClient fusedClient) {
        this.fusedClient = fusedClient;
    }
}

package geolocator;

/** The client a location callback serves, with the options it was started with. */
public final class LocationCallbackHolder {
    public final LocationClient client;
    public final LocationOptions options;

    public LocationCallbackHolder(LocationClient client, LocationOptions options) {
        this.client = client;
        this.options = options;
    }
}

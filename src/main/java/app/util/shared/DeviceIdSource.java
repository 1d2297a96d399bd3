package app.util.shared;

/** A source of the device id. */
public abstract class DeviceIdSource {
    public abstract String getDeviceId();
}

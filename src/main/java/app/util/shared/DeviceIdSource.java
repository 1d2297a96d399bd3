package app.util.shared;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/** A source of the device id; encodeKey turns a preference key into its stored form. */
public abstract class DeviceIdSource {
    public abstract String getDeviceId();

    public static String encodeKey(String key) {
        return Base64.encodeToString(key.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}

package geolocator;

import android.location.Location;
import android.location.OnNmeaMessageListener;

/**
 * Keeps the last GGA sentence and, for a location that asks for the MSL altitude, adds the
 * altitude above mean sea level that the sentence gives.
 */
public final class NmeaRecorder implements OnNmeaMessageListener {
    public String lastGga;

    @Override
    public void onNmeaMessage(String message, long timestamp) {
        if (message.startsWith("$") && message.length() > 6 && message.startsWith("GGA", 3)) {
            this.lastGga = message;
        }
    }

    public void record(Location location) {
        if (this.lastGga == null || !location.getExtras().getBoolean("geolocator_use_mslAltitude")) {
            return;
        }
        String[] fields = this.lastGga.split(",");
        if (fields.length > 9 && !fields[9].isEmpty()) {
            location.getExtras().putDouble("geolocator_mslAltitude", Double.parseDouble(fields[9]));
        }
    }
}

/*
 * Rebuilds a PendingFormalPoint from JSON in three passes: it checks that every key is present,
 * then checks the types of the non-double fields, then reads five numbers as doubles.
 */
package util;

import app.tracking.PendingFormalPoint;

import org.json.JSONObject;

/** Reads the deferred formal point the runtime keeps in its checkpoint. */
public abstract class PendingFormalPointCodec {
    /** Null, not a throw, when a key is missing or mistyped. */
    public static PendingFormalPoint decode(JSONObject json) {
        // The order matters: indexes 2 to 6 are the five double fields that the loop below reads,
        // in constructor order.
        String[] keys = {"nativeSeq", "timeMs", "speedMps", "altitudeM", "longitude", "latitude", "smoothAltitudeM", "elevationState", "usingBarometer"};
        for (String key : keys) {
            if (!json.has(key)) return null;
        }
        // elevationState may be JSON null, which becomes a null Integer; any other value that is
        // not a number makes decode return null.
        Object state = json.opt("elevationState");
        if (!(json.opt("nativeSeq") instanceof Number) || !(json.opt("timeMs") instanceof Number)
                || !(json.opt("usingBarometer") instanceof Boolean) || state != JSONObject.NULL && !(state instanceof Number)) {
            return null;
        }
        double[] values = new double[5];
        for (int i = 0; i < 5; i++) {
            Object value = json.opt(keys[i + 2]);
            if (!(value instanceof Number)) return null;
            values[i] = ((Number) value).doubleValue();
        }
        // Longs come from optLong and the state from intValue, so fractions are truncated; for
        // example, a nativeSeq of 3.7 becomes 3.
        return new PendingFormalPoint(json.optLong("nativeSeq"), json.optLong("timeMs"), values[0], values[1], values[2], values[3],
                values[4], state == JSONObject.NULL ? null : Integer.valueOf(((Number) state).intValue()), json.optBoolean("usingBarometer"));
    }
}

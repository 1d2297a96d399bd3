// Plays the Dart app's part in track.db: creates it from the schema resource and adds a track's rows.
package host;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class TrackDb {
    /** Applies track_db_schema.sql to track.db, creating the file when absent. */
    public static SQLiteDatabase open(Context context) throws Exception {
        context.getDatabasePath("track.db").getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("track.db"), null);
        try (InputStream in = TrackDb.class.getResourceAsStream("/track_db_schema.sql")) {
            for (String statement : new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "").split(";")) {
                if (!statement.isBlank()) db.execSQL(statement);
            }
        }
        return db;
    }

    /** A new track as Dart starts it: {"trackId":"t1","userId":7,"routeId":3,"isSingle":1,"registration":{...}}. */
    public static void createTrack(Context context, JSONObject a) throws Exception {
        try (SQLiteDatabase db = open(context)) {
            ContentValues track = new ContentValues();
            track.put("trackId", a.getString("trackId"));
            if (a.has("userId")) track.put("userId", a.getLong("userId"));
            if (a.has("routeId")) track.put("routeId", a.getLong("routeId"));
            if (a.has("isSingle")) track.put("isSingle", a.getInt("isSingle"));
            db.insertOrThrow("userTrack", null, track);
            JSONObject registration = a.optJSONObject("registration");
            if (registration != null) {
                ContentValues row = new ContentValues();
                row.put("trackId", a.getString("trackId"));
                row.put("payload", registration.toString());
                db.insertOrThrow("native_track_registration", null, row);
            }
        }
    }
}

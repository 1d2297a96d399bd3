/*
 * Manages a separate tracking-signal SQLite database that holds one upload configuration row and a
 * log of signal samples. saveConfiguration writes the configuration whole; after that, the token
 * can be replaced for the owning user or blanked. The synchronized methods keep these writes from
 * interleaving on one helper, and instances come through the holder.
 */
package app.tracking;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import kotlin.text.StringsKt;

public final class SignalDatabaseHelper extends android.database.sqlite.SQLiteOpenHelper {
  public static volatile SignalDatabaseHelper instance;
  public static final SignalDatabaseHelperHolder holder = new SignalDatabaseHelperHolder();
  /** Its own file, apart from native_location_buffer.db and the Dart app's track.db. */
  public static final String DATABASE_NAME = "tracking_signal.db";

  public static SignalDatabaseHelper getInstance(Context context) {
    return holder.getHelper(context);
  }

  /**
   * The token is blanked in place rather than the row being deleted, so session, track, owner and
   * URL survive; the column is NOT NULL, so null cannot be stored.
   */
  public final synchronized void clearAuthToken() {
    SQLiteDatabase db = getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("auth_token", "");
    values.put("updated_at_ms", System.currentTimeMillis());
    db.update("tracking_signal_configuration", values, "singleton_id = 1", null);
  }

  public final synchronized void saveConfiguration(String session, String track, String apiBase, String token, long userId) {
    if (StringsKt.isBlank(session)) {
      throw new IllegalArgumentException("signal sessionId must not be blank");
    }
    if (StringsKt.isBlank(track)) {
      throw new IllegalArgumentException("signal trackId must not be blank");
    }
    if (!StringsKt.startsWith(apiBase, "http://", false) && !StringsKt.startsWith(apiBase, "https://", false)) {
      throw new IllegalArgumentException("signal apiBaseUrl must use http or https");
    }
    if (StringsKt.isBlank(token)) {
      throw new IllegalArgumentException("signal authToken must not be blank");
    }
    SQLiteDatabase db = getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("singleton_id", 1);
    values.put("session_id", session);
    values.put("owner_user_id", userId);
    values.put("track_id", track);
    // Every trailing slash is removed, so a base URL ending in two slashes is stored without
    // either of them.
    values.put("api_base_url", StringsKt.trimEnd(apiBase, '/'));
    values.put("auth_token", token);
    values.put("updated_at_ms", System.currentTimeMillis());
    // An existing configuration row is replaced whole, including its owner.
    db.insertWithOnConflict("tracking_signal_configuration", null, values, SQLiteDatabase.CONFLICT_REPLACE);
  }

  /**
   * The token changes only when the stored row belongs to userId; with no row or another owner,
   * nothing is updated and no error is raised.
   */
  public final synchronized void updateAuthToken(long userId, String token) {
    if (StringsKt.isBlank(token)) {
      throw new IllegalArgumentException("signal authToken must not be blank");
    }
    SQLiteDatabase db = getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("auth_token", token);
    values.put("updated_at_ms", System.currentTimeMillis());
    db.update(
      "tracking_signal_configuration", 
      values, 
      "singleton_id = 1 AND owner_user_id = ?", 
      new String[]{String.valueOf(userId)}
    );
  }

  @Override
  public void onCreate(android.database.sqlite.SQLiteDatabase db) {
    // The CHECK on singleton_id limits this table to one row with id 1, which every method's where
    // clause and the REPLACE insert rely on.
    db.execSQL("CREATE TABLE tracking_signal_configuration (\n    singleton_id INTEGER PRIMARY KEY CHECK(singleton_id = 1),\n    session_id TEXT NOT NULL,\n    owner_user_id INTEGER NOT NULL,\n    track_id TEXT NOT NULL,\n    api_base_url TEXT NOT NULL,\n    auth_token TEXT NOT NULL,\n    updated_at_ms INTEGER NOT NULL\n)");
    // seq grows with each insert and is never reused, which gives samples a stable order;
    // probe_state may only be 0 or 1.
    db.execSQL("CREATE TABLE network_signal_samples (\n    seq INTEGER PRIMARY KEY AUTOINCREMENT,\n    owner_user_id INTEGER NOT NULL,\n    track_id TEXT NOT NULL,\n    sample_time_ms INTEGER NOT NULL,\n    location_time_ms INTEGER NOT NULL,\n    longitude REAL NOT NULL,\n    latitude REAL NOT NULL,\n    probe_state INTEGER NOT NULL\n        CHECK(probe_state IN (0, 1))\n)");
    // Both indexes end in seq, so they serve in-order scans of one owner's samples per track or
    // per probe state.
    db.execSQL("CREATE INDEX idx_network_signal_owner_track_seq ON network_signal_samples(owner_user_id, track_id, seq)");
    db.execSQL("CREATE INDEX idx_network_signal_owner_state_seq ON network_signal_samples(owner_user_id, probe_state, seq)");
  }

  @Override
  public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  /**
   * The file name, cursor factory and version are supplied by the caller rather than fixed here.
   */
  public SignalDatabaseHelper(Context context, String name, android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version) {
    super(context, name, factory, version);
  }
}

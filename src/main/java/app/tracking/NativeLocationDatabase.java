/*
 * Buffers native location tracking data in a local SQLite database. Incoming events get a growing
 * sequence number in the events table, are read back in sequence order and are deleted once
 * processed. Tracking sessions follow a small state machine: triggers allow only one non-ENDED
 * session at a time, and active recording time is added up on every state change. Diagnostics are
 * written idempotently by session and capture id, trimmed by age and total size, and grouped into
 * per-owner upload batches that are deleted after upload only when the stored database id matches.
 * Public instance methods synchronize on the helper, while the static helpers that take a database
 * expect to run inside the caller's transaction.
 */
package app.tracking;

import functions.AppVersionSupplier;
import functions.IntFormatter;

import kotlin.Lazy;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import kotlin.text.Charsets;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.common.DataClassUtils;

import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class NativeLocationDatabase extends SQLiteOpenHelper {
    /**
     * Each step in onUpgrade is gated by oldVersion below some value up to 8, so raising this
     * number needs a matching gated step there.
     */
    private static final int DATABASE_VERSION = 8;
    private static final String DATABASE_NAME = "native_location_buffer.db";
    private static final String EVENTS_TABLE = "replayable_location_events";
    private static final String DIAGNOSTICS_TABLE = "raw_location_diagnostics";
    private static final String SESSIONS_TABLE = "tracking_sessions";
    private static final String SNAPSHOT_TABLE = "latest_location_snapshot";
    /**
     * Fallback session id for diagnostics that name no session. Their capture ids then only need
     * to be unique among all unattributed rows, because uniqueness is enforced per (session_id,
     * capture_id).
     */
    private static final String SESSION_UNATTRIBUTED = "android-unattributed";
    /**
     * Caps the rows in one upload batch, in one age-trim delete pass and in one session load, and
     * is the largest id list deleteOwnedDiagnostics accepts.
     */
    private static final int DIAGNOSTIC_BATCH_LIMIT = 500;
    /**
     * 262,144 bytes. This is the most serialized event JSON one upload batch may hold after its
     * first event.
     */
    private static final int DIAGNOSTIC_BATCH_MAX_BYTES = 256 * 1024;
    /**
     * 32,768 bytes. A diagnostic whose JSON payload is larger keeps only its metadata keys and
     * records its original size.
     */
    private static final int DIAGNOSTIC_ROW_MAX_BYTES = 32 * 1024;
    /**
     * 67,108,864 bytes of payload across all diagnostic rows. Above this, trimDiagnostics deletes
     * rows, raw points first.
     */
    private static final long DIAGNOSTIC_TRAJECTORY_MAX_BYTES = 64L * 1024 * 1024;
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. Rows whose created_at_ms is older than this are
     * deleted on each trim.
     */
    private static final long DIAGNOSTIC_MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000;
    /**
     * recordDiagnostic trims after this many writes, or once DIAGNOSTIC_TRIM_INTERVAL_MS (60,000
     * ms) of elapsedRealtime has passed since the last trim, whichever comes first.
     */
    private static final int DIAGNOSTIC_TRIM_WRITE_INTERVAL = 256;
    private static final long DIAGNOSTIC_TRIM_INTERVAL_MS = 60 * 1000L;
    /**
     * Rows with a null session id or a session id starting with 'preview_' are pruned to the
     * newest 200 by seq. Rows of named sessions are not capped this way.
     */
    private static final int MAX_NATIVE_EVENT_ROWS = 200;
    public static final NativeLocationDatabaseHolder holder = new NativeLocationDatabaseHolder();
    public static volatile NativeLocationDatabase instance;
    public final Context appContext;
    /**
     * Tags diagnostics written by this helper instance. insertDiagnosticRow adds it only when the
     * input has no processRunId of its own.
     */
    public final String processRunId;
    /**
     * Resolved on first use, which is the first diagnostic written through insertDiagnosticRow.
     */
    public final Lazy appVersion;
    /**
     * Counts recordDiagnostic calls since the last successful trim. It is changed only while the
     * instance monitor is held, and trimDiagnostics resets it to 0 after its transaction is marked
     * successful.
     */
    public int writeCount;
    /**
     * elapsedRealtime of the last successful trim. It starts at 0, so the first recordDiagnostic
     * trims unless the device booted less than a minute ago.
     */
    public long lastTrimMs;

    public NativeLocationDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        appContext = context.getApplicationContext();
        // Set before any connection is opened, so the first open already uses write-ahead logging.
        setWriteAheadLoggingEnabled(true);
        int pid = android.os.Process.myPid();
        long bootMs = SystemClock.elapsedRealtime();
        String instanceToken = UUID.randomUUID().toString();
        // Joins pid, milliseconds since boot and the first 8 characters of a random UUID. For
        // example pid 4321 at 987654 ms gives "4321-987654-" followed by 8 hex characters, so two
        // runs with the same pid still differ.
        processRunId = pid + "-" + bootMs + "-" + StringsKt.take(instanceToken, 8);
        appVersion = LazyKt.lazy(new AppVersionSupplier(9, this));
    }

    public static NativeLocationDatabase getInstance(Context context) {
        return holder.getDatabase(context);
    }

    @Override public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // onConfigure runs on every connection before onCreate, onUpgrade and onOpen, so foreign
        // keys are on for all later statements.
        db.setForeignKeyConstraintsEnabled(true);
    }

    /**
     * Builds every table at the current schema on a fresh install. The same statements appear in
     * onUpgrade and onOpen, so a fresh database and an upgraded one end up with the same layout.
     */
    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL(StringsKt.trimIndent("\n            CREATE TABLE " + EVENTS_TABLE + " (\n                seq INTEGER PRIMARY KEY AUTOINCREMENT,\n                session_id TEXT,\n                payload_json TEXT NOT NULL,\n                received_at_ms INTEGER NOT NULL,\n                event_type TEXT NOT NULL DEFAULT 'location',\n                acked_at_ms INTEGER\n            )\n            "));
        db.execSQL("CREATE TABLE IF NOT EXISTS " + DIAGNOSTICS_TABLE + " (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    session_id TEXT NOT NULL,\n    capture_id TEXT NOT NULL,\n    native_seq INTEGER,\n    payload_json TEXT NOT NULL,\n    created_at_ms INTEGER NOT NULL,\n    UNIQUE(session_id, capture_id)\n)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + SESSIONS_TABLE + " (\n    session_id TEXT PRIMARY KEY,\n    track_id TEXT,\n    trip_id INTEGER,\n    route_id INTEGER,\n    user_id INTEGER,\n    state TEXT NOT NULL,\n    generation INTEGER NOT NULL,\n    created_at_ms INTEGER NOT NULL,\n    updated_at_ms INTEGER NOT NULL,\n    ended_at_ms INTEGER,\n    active_duration_ms INTEGER NOT NULL DEFAULT 0,\n    recording_started_at_ms INTEGER,\n    active_duration_reliable INTEGER NOT NULL DEFAULT 0\n)");
        // Must run after the sessions table exists, because its owner backfill UPDATE reads
        // tracking_sessions. It also adds the owner_user_id and event_name columns that the CREATE
        // statement above leaves out.
        ensureDiagnosticsSchema(db);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + SNAPSHOT_TABLE + " (\n    singleton_id INTEGER PRIMARY KEY CHECK (singleton_id = 1),\n    latitude REAL NOT NULL,\n    longitude REAL NOT NULL,\n    timestamp INTEGER NOT NULL,\n    accuracy REAL NOT NULL,\n    updated_at_ms INTEGER NOT NULL\n)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_native_events_session_seq ON " + EVENTS_TABLE + "(session_id, seq)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_native_events_type_seq ON " + EVENTS_TABLE + "(event_type, seq)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_tracking_sessions_active ON " + SESSIONS_TABLE + "(state, updated_at_ms)");
        // Together with the update trigger below, this keeps at most one non-ENDED session. Making
        // a session non-ENDED aborts with ACTIVE_SESSION_CONFLICT if any other session id is
        // non-ENDED. The session_id != NEW.session_id clause lets a session replace or update its
        // own row.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS trg_tracking_single_active_insert\nBEFORE INSERT ON " + SESSIONS_TABLE + "\nWHEN NEW.state != 'ENDED' AND EXISTS (\n    SELECT 1 FROM " + SESSIONS_TABLE + "\n    WHERE state != 'ENDED' AND session_id != NEW.session_id\n)\nBEGIN\n    SELECT RAISE(ABORT, 'ACTIVE_SESSION_CONFLICT');\nEND");
        db.execSQL("CREATE TRIGGER IF NOT EXISTS trg_tracking_single_active_update\nBEFORE UPDATE OF state ON " + SESSIONS_TABLE + "\nWHEN NEW.state != 'ENDED' AND EXISTS (\n    SELECT 1 FROM " + SESSIONS_TABLE + "\n    WHERE state != 'ENDED' AND session_id != NEW.session_id\n)\nBEGIN\n    SELECT RAISE(ABORT, 'ACTIVE_SESSION_CONFLICT');\nEND");
    }

    /**
     * Runs on every open, after onCreate or onUpgrade. In one transaction it makes sure the events
     * table uses AUTOINCREMENT and that sqlite_sequence is at least the highest seq ever issued
     * here or in the legacy database, so new events never reuse a seq. Any throw rolls the whole
     * repair back.
     */
    @Override public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        {
            db.beginTransaction();
            try {
                // Must come first, because the copy statements below name event_type and
                // acked_at_ms explicitly.
                addMissingEventColumns(db);
                String schemaSql = null;
                {
                    // Reads the table's CREATE statement so the AUTOINCREMENT keyword can be
                    // checked. A missing table throws and aborts the open.
                    Cursor cursor = db.rawQuery("SELECT sql FROM sqlite_master WHERE type='table' AND name=?", new String[] {EVENTS_TABLE});
                    Throwable failure = null;
                    try {
                        if (cursor.moveToFirst()) {
                            schemaSql = cursor.getString(0);
                        } else {
                            throw new IllegalStateException("native event table missing");
                        }
                    } catch (Throwable error) {
                        failure = error;
                        throw error;
                    } finally {
                        CloseableKt.closeFinally(cursor, failure);
                    }
                }
                // Takes the larger of the highest stored seq and the recorded sequence. For
                // example, rows up to 40 with sqlite_sequence at 55 give 55; a legacy maximum of
                // 70 then raises the result to 70.
                long replayedSeq = DatabaseUtils.longForQuery(db, "SELECT COALESCE(MAX(seq), 0) FROM " + EVENTS_TABLE, null);
                // sqlite_sequence exists only after some AUTOINCREMENT table has been created, so
                // querying it blindly could fail on an old schema.
                if (tableExists(db, "sqlite_sequence")) {
                    Cursor cursor = db.rawQuery("SELECT MAX(seq) FROM sqlite_sequence WHERE name=?", new String[] {EVENTS_TABLE});
                    Throwable failure = null;
                    try {
                        if (cursor.moveToFirst() && !cursor.isNull(0)) replayedSeq = Math.max(replayedSeq, cursor.getLong(0));
                    } catch (Throwable error) {
                        failure = error;
                        throw error;
                    } finally {
                        CloseableKt.closeFinally(cursor, failure);
                    }
                }
                // the sequence must not fall below ids already handed out by the legacy database
                long highestSequence = Math.max(replayedSeq, readLegacySequenceMax());
                Intrinsics.checkNotNull(schemaSql);
                // The check ignores case. When the keyword is present, the rebuild is skipped and
                // only the sequence floor below is enforced.
                if (!StringsKt.contains(schemaSql, "AUTOINCREMENT", true)) {
                    // rebuild the table with AUTOINCREMENT, keeping a backup copy of the rows
                    String rollbackTable = "replayable_location_events_sequence_backup";
                    // The first rebuild copies every row. Later runs add only rows whose seq,
                    // received_at_ms and payload do not already match a backup row, so repeated
                    // attempts do not duplicate it.
                    if (!tableExists(db, rollbackTable)) {
                        db.execSQL("CREATE TABLE " + rollbackTable + " AS SELECT seq,session_id,payload_json,received_at_ms,event_type,acked_at_ms FROM " + EVENTS_TABLE);
                    } else {
                        db.execSQL("INSERT INTO " + rollbackTable + " (seq,session_id,payload_json,received_at_ms,event_type,acked_at_ms) SELECT seq,session_id,payload_json,received_at_ms,event_type,acked_at_ms FROM " + EVENTS_TABLE + " e WHERE NOT EXISTS (SELECT 1 FROM " + rollbackTable + " b WHERE b.seq=e.seq AND b.received_at_ms=e.received_at_ms AND b.payload_json=e.payload_json)");
                    }
                    db.execSQL(StringsKt.trimIndent("\n            CREATE TABLE " + EVENTS_TABLE + "_v8 (\n                seq INTEGER PRIMARY KEY AUTOINCREMENT,\n                session_id TEXT,\n                payload_json TEXT NOT NULL,\n                received_at_ms INTEGER NOT NULL,\n                event_type TEXT NOT NULL DEFAULT 'location',\n                acked_at_ms INTEGER\n            )\n            "));
                    // Copies rows with their explicit seq values, so ids stay the same and the new
                    // table's sqlite_sequence entry moves up to the highest copied seq.
                    db.execSQL("INSERT INTO " + EVENTS_TABLE + "_v8 (seq,session_id,payload_json,received_at_ms,event_type,acked_at_ms) SELECT seq,session_id,payload_json,received_at_ms,event_type,acked_at_ms FROM " + EVENTS_TABLE);
                    // Verifies the copy: EXCEPT counts old rows missing from the new table, and
                    // the row counts must match too. Any difference throws, which rolls back the
                    // transaction and leaves the original table in place.
                    if (DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM (SELECT seq,session_id,payload_json,received_at_ms,event_type,acked_at_ms FROM " + EVENTS_TABLE + " EXCEPT SELECT seq,session_id,payload_json,received_at_ms,event_type,acked_at_ms FROM " + EVENTS_TABLE + "_v8)", null) != 0 || DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM " + EVENTS_TABLE, null) != DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM " + EVENTS_TABLE + "_v8", null)) {
                        throw new IllegalStateException("native event migration mismatch");
                    }
                    // Dropping the old table also drops its indexes, so they are recreated on the
                    // renamed table. The sessions index statement is a no-op when that index
                    // already exists.
                    db.execSQL("DROP TABLE " + EVENTS_TABLE);
                    db.execSQL("ALTER TABLE " + EVENTS_TABLE + "_v8 RENAME TO " + EVENTS_TABLE);
                    db.execSQL("CREATE INDEX IF NOT EXISTS idx_native_events_session_seq ON " + EVENTS_TABLE + "(session_id, seq)");
                    db.execSQL("CREATE INDEX IF NOT EXISTS idx_native_events_type_seq ON " + EVENTS_TABLE + "(event_type, seq)");
                    db.execSQL("CREATE INDEX IF NOT EXISTS idx_tracking_sessions_active ON " + SESSIONS_TABLE + "(state, updated_at_ms)");
                }
                // A floor of Long.MAX_VALUE would leave no next seq for AUTOINCREMENT to hand out,
                // and a negative floor is not a valid sequence.
                if (highestSequence < 0 || highestSequence >= Long.MAX_VALUE) {
                    throw new IllegalArgumentException("native event sequence exhausted");
                }
                // Read again after the possible rebuild, because the copy into the new table may
                // itself have raised the recorded value.
                long recordedSequence = 0;
                {
                    Cursor cursor = db.rawQuery("SELECT MAX(seq) FROM sqlite_sequence WHERE name=?", new String[] {EVENTS_TABLE});
                    Throwable failure = null;
                    try {
                        if (cursor.moveToFirst() && !cursor.isNull(0)) recordedSequence = cursor.getLong(0);
                    } catch (Throwable error) {
                        failure = error;
                        throw error;
                    } finally {
                        CloseableKt.closeFinally(cursor, failure);
                    }
                }
                // The sequence is only ever raised. The row is deleted and then inserted because
                // sqlite_sequence has no unique key on name, so a plain insert could leave two
                // rows.
                if (recordedSequence < highestSequence) {
                    db.execSQL("DELETE FROM sqlite_sequence WHERE name=?", new String[] {EVENTS_TABLE});
                    db.execSQL("INSERT INTO sqlite_sequence(name,seq) VALUES (?,?)", new Object[] { EVENTS_TABLE, highestSequence });
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        // Repairs the diagnostics table outside the transaction above. If the table is gone but a
        // _v7 copy exists, migrateDiagnosticsCaptureId had dropped the old table without renaming
        // the copy, so the rename finishes that step. Otherwise the table is created, or migrated
        // when it lacks capture_id.
        if (!tableExists(db, DIAGNOSTICS_TABLE)) {
            if (tableExists(db, DIAGNOSTICS_TABLE + "_v7")) {
                db.execSQL("ALTER TABLE " + DIAGNOSTICS_TABLE + "_v7 RENAME TO " + DIAGNOSTICS_TABLE);
            } else {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + DIAGNOSTICS_TABLE + " (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    session_id TEXT NOT NULL,\n    capture_id TEXT NOT NULL,\n    native_seq INTEGER,\n    payload_json TEXT NOT NULL,\n    created_at_ms INTEGER NOT NULL,\n    UNIQUE(session_id, capture_id)\n)");
            }
        } else if (!columnExists(db, DIAGNOSTICS_TABLE, "capture_id")) {
            migrateDiagnosticsCaptureId(db);
        }
        // Runs last so that every path above ends with owner_user_id, event_name, the owner index
        // and a database_id in place.
        ensureDiagnosticsSchema(db);
    }

    /**
     * Steps are cumulative, so a database several versions behind runs each later block in order.
     * Each step uses IF NOT EXISTS or column checks, so a table that already has the change is
     * left alone. onOpen runs afterwards and repairs the events sequence as well.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            addMissingEventColumns(db);
            db.execSQL("CREATE TABLE IF NOT EXISTS " + SESSIONS_TABLE + " (\n    session_id TEXT PRIMARY KEY,\n    track_id TEXT,\n    trip_id INTEGER,\n    route_id INTEGER,\n    user_id INTEGER,\n    state TEXT NOT NULL,\n    generation INTEGER NOT NULL,\n    created_at_ms INTEGER NOT NULL,\n    updated_at_ms INTEGER NOT NULL,\n    ended_at_ms INTEGER,\n    active_duration_ms INTEGER NOT NULL DEFAULT 0,\n    recording_started_at_ms INTEGER,\n    active_duration_reliable INTEGER NOT NULL DEFAULT 0\n)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_native_events_session_seq ON " + EVENTS_TABLE + "(session_id, seq)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_native_events_type_seq ON " + EVENTS_TABLE + "(event_type, seq)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_tracking_sessions_active ON " + SESSIONS_TABLE + "(state, updated_at_ms)");
        }
        if (oldVersion < 3) {
            long now = System.currentTimeMillis();
            // Ends every non-ENDED session except the most recently updated one, stamping the
            // current time into both updated_at_ms and ended_at_ms. This leaves at most one active
            // row before the triggers below start rejecting a second.
            db.execSQL(StringsKt.trimIndent(DataClassUtils.builderWithLong("\n                UPDATE " + SESSIONS_TABLE + "\n                SET state = 'ENDED', updated_at_ms = ", now, ", ended_at_ms = ").append(now).append("\n                WHERE state != 'ENDED'\n                  AND session_id NOT IN (\n                    SELECT session_id FROM " + SESSIONS_TABLE + "\n                    WHERE state != 'ENDED'\n                    ORDER BY updated_at_ms DESC LIMIT 1\n                  )\n                ").toString()));
            db.execSQL("CREATE TRIGGER IF NOT EXISTS trg_tracking_single_active_insert\nBEFORE INSERT ON " + SESSIONS_TABLE + "\nWHEN NEW.state != 'ENDED' AND EXISTS (\n    SELECT 1 FROM " + SESSIONS_TABLE + "\n    WHERE state != 'ENDED' AND session_id != NEW.session_id\n)\nBEGIN\n    SELECT RAISE(ABORT, 'ACTIVE_SESSION_CONFLICT');\nEND");
            db.execSQL("CREATE TRIGGER IF NOT EXISTS trg_tracking_single_active_update\nBEFORE UPDATE OF state ON " + SESSIONS_TABLE + "\nWHEN NEW.state != 'ENDED' AND EXISTS (\n    SELECT 1 FROM " + SESSIONS_TABLE + "\n    WHERE state != 'ENDED' AND session_id != NEW.session_id\n)\nBEGIN\n    SELECT RAISE(ABORT, 'ACTIVE_SESSION_CONFLICT');\nEND");
        }
        if (oldVersion < 4) {
            Set<String> existingColumns = new LinkedHashSet<String>();
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + SESSIONS_TABLE + ")", null);
            Throwable failure = null;
            try {
                int nameIndex = cursor.getColumnIndexOrThrow("name");
                while (cursor.moveToNext()) existingColumns.add(cursor.getString(nameIndex));
            } catch (Throwable error) {
                failure = error;
                throw error;
            } finally {
                CloseableKt.closeFinally(cursor, failure);
            }
            if (!existingColumns.contains("active_duration_ms")) db.execSQL("ALTER TABLE " + SESSIONS_TABLE + " ADD COLUMN active_duration_ms INTEGER NOT NULL DEFAULT 0");
            if (!existingColumns.contains("recording_started_at_ms")) db.execSQL("ALTER TABLE " + SESSIONS_TABLE + " ADD COLUMN recording_started_at_ms INTEGER");
            if (!existingColumns.contains("active_duration_reliable")) db.execSQL("ALTER TABLE " + SESSIONS_TABLE + " ADD COLUMN active_duration_reliable INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 5) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + SNAPSHOT_TABLE + " (\n    singleton_id INTEGER PRIMARY KEY CHECK (singleton_id = 1),\n    latitude REAL NOT NULL,\n    longitude REAL NOT NULL,\n    timestamp INTEGER NOT NULL,\n    accuracy REAL NOT NULL,\n    updated_at_ms INTEGER NOT NULL\n)");
            // Imports the old preference snapshot only when all four keys are present.
            // upsertLatestLocation then rejects values that are out of range or not finite. The
            // preferences themselves are left as they are.
            SharedPreferences legacySnapshot = appContext.getSharedPreferences("location_data", Context.MODE_PRIVATE);
            if (legacySnapshot.contains("last_latitude") && legacySnapshot.contains("last_longitude") && legacySnapshot.contains("last_timestamp") && legacySnapshot.contains("last_accuracy")) {
                upsertLatestLocation(db, legacySnapshot.getFloat("last_latitude", Float.NaN), legacySnapshot.getFloat("last_longitude", Float.NaN), legacySnapshot.getLong("last_timestamp", 0), legacySnapshot.getFloat("last_accuracy", Float.NaN), System.currentTimeMillis());
            }
        }
        if (oldVersion < 6) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + DIAGNOSTICS_TABLE + " (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    session_id TEXT NOT NULL,\n    capture_id TEXT NOT NULL,\n    native_seq INTEGER,\n    payload_json TEXT NOT NULL,\n    created_at_ms INTEGER NOT NULL,\n    UNIQUE(session_id, capture_id)\n)");
        }
        // On a database whose diagnostics table already has capture_id, the migration drops its
        // scratch table and returns, so this step is harmless there.
        if (oldVersion < 7) migrateDiagnosticsCaptureId(db);
        if (oldVersion < 8) ensureDiagnosticsSchema(db);
    }

    /**
     * Adds columns that older events tables lack. The defaults make existing rows count as
     * 'location' events that are not yet acknowledged.
     */
    public static void addMissingEventColumns(SQLiteDatabase db) {
        if (!columnExists(db, EVENTS_TABLE, "event_type")) db.execSQL("ALTER TABLE " + EVENTS_TABLE + " ADD COLUMN event_type TEXT NOT NULL DEFAULT 'location'");
        if (!columnExists(db, EVENTS_TABLE, "acked_at_ms")) db.execSQL("ALTER TABLE " + EVENTS_TABLE + " ADD COLUMN acked_at_ms INTEGER");
    }

    /**
     * Opens the legacy track.db read-only and returns the highest of
     * native_track_runtime.processedSeq and userTrackPath.nativeSeq, skipping any table or column
     * that is absent. For example, 120 and 95 give 120. The result is 0 when the file does not
     * exist.
     */
    public long readLegacySequenceMax() {
        File legacyFile = appContext.getDatabasePath("track.db");
        if (!legacyFile.exists()) return 0;
        SQLiteDatabase legacy = SQLiteDatabase.openDatabase(legacyFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        Throwable failure = null;
        try {
            long result = 0;
            for (Pair source : ArraysKt.asList(new Pair[] {new Pair("native_track_runtime", "processedSeq"), new Pair("userTrackPath", "nativeSeq")})) {
                String table = (String) source.getFirst();
                String column = (String) source.getSecond();
                Intrinsics.checkNotNull(legacy);
                if (tableExists(legacy, table) && columnExists(legacy, table, column)) result = Math.max(result, DatabaseUtils.longForQuery(legacy, "SELECT COALESCE(MAX(" + column + "), 0) FROM " + table, null));
            }
            return result;
        } catch (Throwable error) {
            failure = error;
            throw error;
        } finally {
            CloseableKt.closeFinally(legacy, failure);
        }
    }

    /**
     * Creates a session, or resumes one that is not ENDED, as STARTING, RECORDING or PAUSED, and
     * accrues active time on the transition. Example: a RECORDING session started at 1,000 and
     * switched to PAUSED at 5,000 adds 4,000 ms and clears its start time. Null ids keep the
     * stored values, and the returned object mirrors what was written.
     */
    public synchronized TrackingSession startOrResumeSession(String sessionId, String trackId, Long tripId, Long routeId, Long userId, String state) {
        if (StringsKt.isBlank(sessionId)) throw new IllegalArgumentException("nativeSessionId must not be blank");
        if (!SetsKt.setOf(new String[] {"STARTING", "RECORDING", "PAUSED"}).contains(state)) throw new IllegalArgumentException("Unsupported active tracking state: ".concat(state));
        SQLiteDatabase db = getWritableDatabase();
        long now = System.currentTimeMillis();
        db.beginTransaction();
        try {
            TrackingSession activeSession = findActiveSession(db);
            // Gives a clear error carrying the other session's id before the insert trigger would
            // abort with a bare message.
            if (activeSession != null && !activeSession.sessionId.equals(sessionId)) throw new IllegalStateException("ACTIVE_SESSION_CONFLICT:" + activeSession.sessionId);
            TrackingSession currentSession = findSession(db, sessionId);
            // Reusing the id of an ENDED session starts a new generation with zero accrued time.
            // Its stored track, trip, route and user ids still serve as fallbacks for null
            // arguments below.
            boolean createSession = currentSession == null || currentSession.state.equals("ENDED");
            long currentGeneration;
            if (createSession) {
                // Generations are numbered across all sessions: a highest stored generation of 4
                // gives 5, and an empty table gives 0 + 1 = 1.
                currentGeneration = DatabaseUtils.longForQuery(db, "SELECT COALESCE(MAX(generation), 0) FROM " + SESSIONS_TABLE, null) + 1;
                if (currentGeneration < 1) currentGeneration = 1;
            } else {
                currentGeneration = currentSession.generation;
            }
            long createdAt = createSession ? now : currentSession.createdAtMs;
            boolean becameRecording = isActiveState(state);
            long totalActiveDuration = createSession ? 0 : currentSession.activeDurationMs;
            // A new session in an active state starts its clock now. A resumed one keeps its
            // stored start time, which the transition checks below may change.
            Long activeStartedAt = createSession ? (becameRecording ? Long.valueOf(now) : null) : currentSession.recordingStartedAtMs;
            boolean durationReliable = createSession ? true : currentSession.activeDurationReliable;
            if (!createSession) {
                boolean wasRecording = isActiveState(currentSession.state);
                // Leaving an active state adds the elapsed time, never a negative amount, and
                // clears the start. Entering one starts the clock. Staying active without a start
                // time restarts the clock now.
                if (wasRecording && !becameRecording) {
                    if (activeStartedAt != null) totalActiveDuration += Math.max(0, now - activeStartedAt);
                    activeStartedAt = null;
                } else if (!wasRecording && becameRecording) activeStartedAt = now; else if (wasRecording && activeStartedAt == null) activeStartedAt = now;
            }
            ContentValues values = new ContentValues();
            values.put("session_id", sessionId);
            values.put("track_id", trackId != null ? trackId : currentSession != null ? currentSession.trackId : null);
            Long persistedTripId = tripId != null ? tripId : currentSession != null ? currentSession.tripId : null;
            if (persistedTripId == null) values.putNull("trip_id"); else values.put("trip_id", persistedTripId);
            Long persistedRouteId = routeId != null ? routeId : currentSession != null ? currentSession.routeId : null;
            if (persistedRouteId == null) values.putNull("route_id"); else values.put("route_id", persistedRouteId);
            Long persistedUserId = userId != null ? userId : currentSession != null ? currentSession.userId : null;
            if (persistedUserId == null) values.putNull("user_id"); else values.put("user_id", persistedUserId);
            values.put("state", state);
            values.put("generation", currentGeneration);
            values.put("created_at_ms", createdAt);
            values.put("updated_at_ms", now);
            // Always cleared, since this method only writes non-ENDED states.
            values.putNull("ended_at_ms");
            values.put("active_duration_ms", totalActiveDuration);
            if (activeStartedAt == null) values.putNull("recording_started_at_ms"); else values.put("recording_started_at_ms", activeStartedAt);
            values.put("active_duration_reliable", durationReliable ? 1 : 0);
            // REPLACE deletes and reinserts the row with the same session id, which the trigger's
            // session id exclusion allows. A different active session has already been rejected
            // above.
            db.insertWithOnConflict(SESSIONS_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
            return new TrackingSession(sessionId, trackId != null ? trackId : currentSession != null ? currentSession.trackId : null, tripId != null ? tripId : currentSession != null ? currentSession.tripId : null, routeId != null ? routeId : currentSession != null ? currentSession.routeId : null, userId != null ? userId : currentSession != null ? currentSession.userId : null, state, currentGeneration, createdAt, now, null, totalActiveDuration, activeStartedAt, durationReliable);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the most recently updated non-ENDED session, or null when every session has ended.
     */
    public synchronized TrackingSession getActiveSession() {
        SQLiteDatabase db = getReadableDatabase();
        return findActiveSession(db);
    }

    public synchronized TrackingSession getSessionById(String sessionId) {
        SQLiteDatabase db = getReadableDatabase();
        return findSession(db, sessionId);
    }

    /**
     * Moves an existing session to RECORDING, PAUSED, ENDING or ENDED. It returns false for an
     * unknown session or a generation mismatch. ENDED is final: another ENDED request returns true
     * and any other state returns false. Entering PAUSED from another state also writes a pause
     * boundary event in the same transaction.
     */
    public synchronized boolean updateSessionState(String sessionId, String state, Long expectedGeneration) {
        if (!SetsKt.setOf(new String[] {"RECORDING", "PAUSED", "ENDING", "ENDED"}).contains(state)) throw new IllegalArgumentException("Unsupported tracking state: ".concat(state));
        SQLiteDatabase db = getWritableDatabase();
        long now = System.currentTimeMillis();
        db.beginTransaction();
        try {
            TrackingSession current = findSession(db, sessionId);
            if (current == null) return false;
            if (expectedGeneration != null && current.generation != expectedGeneration) return false;
            // Returning here leaves the transaction unmarked, so endTransaction rolls back, and
            // nothing has been written yet.
            if (current.state.equals("ENDED")) return state.equals("ENDED");
            boolean wasRecording = isActiveState(current.state);
            boolean willRecord = isActiveState(state);
            long totalActiveDuration = current.activeDurationMs;
            Long activeStartedAt = current.recordingStartedAtMs;
            // Same accounting as startOrResumeSession. For example, RECORDING to ENDING at 9,000
            // with a start of 6,000 adds 3,000 ms, because ENDING is not an active state.
            if (wasRecording && !willRecord) {
                if (activeStartedAt != null) totalActiveDuration += Math.max(0, now - activeStartedAt);
                activeStartedAt = null;
            } else if (!wasRecording && willRecord) activeStartedAt = now; else if (wasRecording && activeStartedAt == null) activeStartedAt = now;
            ContentValues values = new ContentValues();
            values.put("state", state);
            values.put("updated_at_ms", now);
            values.put("active_duration_ms", totalActiveDuration);
            if (activeStartedAt == null) values.putNull("recording_started_at_ms"); else values.put("recording_started_at_ms", activeStartedAt);
            if (state.equals("ENDED")) values.put("ended_at_ms", now);
            // The WHERE clause checks the stored state and generation again, so the update fails
            // if the row no longer matches what was read above.
            StringBuilder where = new StringBuilder("session_id = ? AND state != ?");
            if (expectedGeneration != null) {
                where.append(" AND generation = ?");
            }
            List args = CollectionsKt.createListBuilder();
            args.add(sessionId);
            args.add("ENDED");
            if (expectedGeneration != null) {
                // Bound as text. The INTEGER column's affinity makes SQLite compare it
                // numerically.
                args.add(String.valueOf(expectedGeneration.longValue()));
            }
            int updated = db.update(SESSIONS_TABLE, values, where.toString(), (String[]) CollectionsKt.build(args).toArray(new String[0]));
            if (updated > 0) {
                if (state.equals("PAUSED") && !current.state.equals("PAUSED")) {
                    insertPauseBoundary(db, sessionId, now);
                }
                db.setTransactionSuccessful();
                return true;
            }
            // Zero rows were updated. An ENDED request still counts as done if the session is now
            // ENDED in the expected generation.
            if (!state.equals("ENDED")) return false;
            TrackingSession latestSession = findSession(db, sessionId);
            return latestSession != null && latestSession.state.equals("ENDED") && (expectedGeneration == null || latestSession.generation == expectedGeneration);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes a placeholder event to obtain its seq, then rewrites the payload so that it contains
     * that seq. It must run inside the caller's transaction so the placeholder is never visible
     * alone. The event type is 'ephemeral', so it does not count as a location.
     */
    public static void insertPauseBoundary(SQLiteDatabase db, String sessionId, long timestampMs) {
        ContentValues event = new ContentValues();
        event.put("session_id", sessionId);
        event.put("payload_json", "{}");
        event.put("received_at_ms", timestampMs);
        event.put("event_type", "ephemeral");
        long seq = db.insertOrThrow(EVENTS_TABLE, null, event);
        Map diagnostic = MapsKt.mapOf(new Pair[] {
            new Pair("_nativeSeq", seq),
            new Pair("_nativeReceivedAtMs", timestampMs),
            new Pair("_nativeSessionId", sessionId),
            new Pair("_nativeSessionState", "PAUSED"),
            new Pair("_nativeControl", "pause_boundary")
        });
        String diagnosticPayload = new JSONObject(diagnostic).toString();
        ContentValues update = new ContentValues();
        update.put("payload_json", diagnosticPayload);
        db.update(EVENTS_TABLE, update, "seq = ?", new String[] { String.valueOf(seq) });
    }

    public synchronized ArrayList readPendingEvents(long afterSeq, int limit, String sessionId) throws JSONException {
        // The limit is clamped to 1–1000: 0 becomes 1 and 5,000 becomes 1,000.
        int safeLimit = RangesKt.coerceIn(limit, 1, 1000);
        SQLiteDatabase db = getReadableDatabase();
        StringBuilder where = new StringBuilder("seq > ? AND acked_at_ms IS NULL");
        if (sessionId != null) where.append(" AND session_id = ?");
        List args = CollectionsKt.createListBuilder();
        args.add(String.valueOf(afterSeq));
        if (sessionId != null) args.add(sessionId);
        // Returns only unacknowledged events after afterSeq, in ascending seq, optionally limited
        // to one session. Callers can page by passing the last seq they saw.
        Cursor cursor = db.query(EVENTS_TABLE, new String[] {"payload_json"}, where.toString(), (String[]) CollectionsKt.build(args).toArray(new String[0]), null, null, "seq ASC", String.valueOf(safeLimit));
        Throwable failure = null;
        try {
            int payloadIndex = cursor.getColumnIndexOrThrow("payload_json");
            ArrayList events = new ArrayList();
            while (cursor.moveToNext()) events.add(jsonToMap(new JSONObject(cursor.getString(payloadIndex))));
            return events;
        } catch (Throwable error) {
            failure = error;
            throw error;
        } finally {
            CloseableKt.closeFinally(cursor, failure);
        }
    }

    public synchronized int deleteProcessedEvents(long maxSequence, String sessionId) {
        // A blank session id or a bound of 0 or less deletes nothing. Rows with a null session id
        // can never match this delete.
        if (StringsKt.isBlank(sessionId) || maxSequence <= 0) return 0;
        return getWritableDatabase().delete(EVENTS_TABLE, "session_id = ? AND seq <= ?", new String[] { sessionId, String.valueOf(maxSequence) });
    }

    /**
     * Stores one native event and returns it enriched with _nativeSeq and _nativeReceivedAtMs. It
     * also refreshes the latest-location snapshot for location events and prunes old unattributed
     * or preview rows, all in one transaction.
     */
    public synchronized HashMap insertNativeEvent(LinkedHashMap event, long receivedAtMs) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            String eventType = classifyEvent(event);
            ContentValues values = new ContentValues();
            Object sessionId = event.get("_nativeSessionId");
            // A session id that is not a String is stored as null, which makes the event subject
            // to the 200-row pruning below.
            values.put("session_id", sessionId instanceof String ? (String) sessionId : null);
            values.put("payload_json", "{}");
            values.put("received_at_ms", receivedAtMs);
            values.put("event_type", eventType);
            long seq = db.insertOrThrow(EVENTS_TABLE, null, values);
            // The copy leaves the caller's map unchanged while the sequence fields are added.
            HashMap diagnostic = new HashMap(event);
            diagnostic.put("_nativeSeq", seq);
            diagnostic.put("_nativeReceivedAtMs", receivedAtMs);
            String payloadJson = new JSONObject(diagnostic).toString();
            ContentValues update = new ContentValues();
            update.put("payload_json", payloadJson);
            db.update(EVENTS_TABLE, update, "seq = ?", new String[] { String.valueOf(seq) });
            // Fields that are missing or not numeric become NaN or 0, which upsertLatestLocation
            // rejects, so a malformed location never replaces the snapshot.
            if (eventType.equals("location")) {
                upsertLatestLocation(
                    db,
                    event.get("latitude") instanceof Number ? ((Number) event.get("latitude")).doubleValue() : Double.NaN,
                    event.get("longitude") instanceof Number ? ((Number) event.get("longitude")).doubleValue() : Double.NaN,
                    event.get("timestamp") instanceof Number ? ((Number) event.get("timestamp")).longValue() : 0,
                    event.get("accuracy") instanceof Number ? ((Number) event.get("accuracy")).doubleValue() : Double.NaN,
                    receivedAtMs
                );
            }
            // Keeps only the newest MAX_NATIVE_EVENT_ROWS rows whose session id is null or starts
            // with 'preview_'. For example, the 201st such insert removes the oldest one.
            db.execSQL("DELETE FROM " + EVENTS_TABLE + "\nWHERE (session_id IS NULL OR session_id LIKE 'preview_%')\n  AND seq NOT IN (\n    SELECT seq FROM " + EVENTS_TABLE + "\n    WHERE (session_id IS NULL OR session_id LIKE 'preview_%')\n    ORDER BY seq DESC LIMIT " + MAX_NATIVE_EVENT_ROWS + "\n  )");
            db.setTransactionSuccessful();
            return diagnostic;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts one diagnostic in its own transaction. The trim check in finally runs after
     * endTransaction, so trimDiagnostics opens a separate transaction. The write counter is bumped
     * even when the insert threw.
     */
    public synchronized HashMap recordDiagnostic(Map input) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            HashMap diagnostic = insertDiagnosticRow(db, input);
            db.setTransactionSuccessful();
            return diagnostic;
        } finally {
            db.endTransaction();
            writeCount++;
            long now = SystemClock.elapsedRealtime();
            if (writeCount >= DIAGNOSTIC_TRIM_WRITE_INTERVAL || now - lastTrimMs >= DIAGNOSTIC_TRIM_INTERVAL_MS) NativeLocationDatabase.trimDiagnostics(this);
        }
    }

    /**
     * Turns process exit records into diagnostics, skipping keys already stored under
     * 'process_exit_seen' in the state table. Each exit's processStateSummary may carry 'extra='
     * followed by ';'-separated key=value pairs, where s names a session and g its generation. It
     * returns how many new exits were recorded.
     */
    public synchronized int recordProcessExits(List exits) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            Object stateResult;
            try {
                String stored = readStateValue(db, "process_exit_seen");
                JSONArray existingKeys = new JSONArray(stored != null ? stored : "[]");
                stateResult = existingKeys;
            } catch (Throwable throwable) {
                stateResult = ResultKt.createFailure(throwable);
            }
            // A missing or unparseable stored key list is treated as empty, so old exits may be
            // recorded again rather than the call failing.
            if (stateResult instanceof Result.Failure) stateResult = new JSONArray();
            JSONArray existingKeys = (JSONArray) stateResult;
            IntRange indices = RangesKt.until(0, existingKeys.length());
            ArrayList storedKeys = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
            Iterator indexIterator = indices.iterator();
            while (((IntIterator) indexIterator).hasNext()) {
                storedKeys.add(existingKeys.getString(((IntIterator) indexIterator).nextInt()));
            }
            List keys = CollectionsKt.toMutableList(storedKeys);
            int added = 0;
            // Iterates from the last exit to the first, so the key of the first input element is
            // appended last and is kept first by the 128-key cap below.
            Iterator iterator = CollectionsKt.asReversed(exits).iterator();
            while (iterator.hasNext()) {
                Map exit = (Map) iterator.next();
                Object rawKey = exit.get("key");
                String key = rawKey instanceof String ? (String) rawKey : null;
                if (key == null || keys.contains(key)) continue;

                Object rawDetail = exit.get("processStateSummary");
                String detail = rawDetail instanceof String ? (String) rawDetail : null;
                if (detail == null) detail = "";
                // With no 'extra=' marker the text is empty and no pairs are parsed. For example
                // "reason=x extra=s=abc;g=3" yields s → abc and g → 3.
                String extra = StringsKt.substringAfter(detail, "extra=", "");
                Iterable parts = StringsKt.split(extra, new char[] {';'}, false, 0);
                ArrayList input = new ArrayList();
                for (Object part : parts) {
                    if (StringsKt.contains((String) part, '=', false)) input.add(part);
                }
                int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(input, 10));
                if (capacity < 16) capacity = 16;
                LinkedHashMap metadata = new LinkedHashMap(capacity);
                for (Object part : input) {
                    String entryText = (String) part;
                    // Splits at the first '=' only, so "a=b=c" gives key a and value "b=c".
                    metadata.put(StringsKt.substringBefore(entryText, '=', entryText), StringsKt.substringAfter(entryText, '=', entryText));
                }
                String sessionId = (String) metadata.get("s");
                TrackingSession session = null;
                if (sessionId != null) {
                    session = findSession(db, sessionId);
                    if (session != null) {
                        String generationRaw = (String) metadata.get("g");
                        if (generationRaw != null) {
                            Number generation = StringsKt.toLongOrNull(generationRaw);
                            // A stated generation that differs from the session's current one
                            // unattributes the exit. A missing or non-numeric g keeps the session.
                            if (generation != null && generation.longValue() != session.generation) {
                                session = null;
                            }
                        }
                    }
                }
                // Entries with null values are dropped before the exit map is copied into the
                // diagnostic input.
                LinkedHashMap filteredExit = new LinkedHashMap();
                for (Map.Entry entry : (Set<Map.Entry>) exit.entrySet()) {
                    if (entry.getValue() != null) {
                        filteredExit.put(entry.getKey(), entry.getValue());
                    }
                }
                LinkedHashMap copiedExit = new LinkedHashMap(MapsKt.mapCapacity(filteredExit.size()));
                for (Object entry : filteredExit.entrySet()) {
                    copiedExit.put(((Map.Entry) entry).getKey(), ((Map.Entry) entry).getValue());
                }
                Map diagnosticInput = MapsKt.toMutableMap(copiedExit);
                diagnosticInput.put("_nativeDiagnosticName", "track_process_exit");
                // A captureId derived from the exit key makes a repeated insert for the same
                // session a no-op through the UNIQUE(session_id, capture_id) constraint.
                diagnosticInput.put("captureId", "exit:" + key);
                diagnosticInput.put("processRunId", "os-exit:" + key);
                diagnosticInput.put("nativeSessionId", session != null ? sessionId : "android-unattributed");
                // Falls back to the current wall-clock time when the exit carries no numeric
                // timestamp.
                diagnosticInput.put("occurredAtMs", exit.get("timestamp") instanceof Number ? ((Number) exit.get("timestamp")).longValue() : System.currentTimeMillis());
                if (session != null && session.userId != null) {
                    diagnosticInput.put("ownerUserId", session.userId.longValue());
                }
                insertDiagnosticRow(db, diagnosticInput);
                keys.add(key);
                added++;
            }
            ContentValues state = new ContentValues();
            state.put("key", "process_exit_seen");
            // only the newest 128 seen exit keys are kept
            int size = keys.size();
            List retained;
            // With 130 keys, for example, the loop copies indexes 2 through 129.
            if (128 >= size) {
                retained = CollectionsKt.toList(keys);
            } else {
                ArrayList newest = new ArrayList(128);
                for (int index = size - 128; index < size; index++) {
                    newest.add(keys.get(index));
                }
                retained = newest;
            }
            state.put("value", new JSONArray((Collection) retained).toString());
            // The state row is keyed by 'process_exit_seen', so REPLACE overwrites the previous
            // list.
            db.insertWithOnConflict("tracking_diagnostic_state", null, state, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
            return added;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes one diagnostic row inside the caller's transaction and returns the enriched map. The
     * session id comes from nativeSessionId, then _nativeSessionId, then the unattributed
     * fallback. The owner is the session's user, else a numeric ownerUserId from the input. A
     * missing captureId gets a random UUID, so such inputs are never deduplicated.
     */
    public HashMap insertDiagnosticRow(SQLiteDatabase db, Map input) throws JSONException {
        Object rawSessionId = input.get("nativeSessionId");
        String nativeSessionId = rawSessionId instanceof String ? (String) rawSessionId : null;
        if (nativeSessionId == null) {
            Object fallbackRawSessionId = input.get("_nativeSessionId");
            nativeSessionId = fallbackRawSessionId instanceof String ? (String) fallbackRawSessionId : null;
            if (nativeSessionId == null) nativeSessionId = SESSION_UNATTRIBUTED;
        }

        Object rawCaptureId = input.get("captureId");
        String captureId = rawCaptureId instanceof String ? (String) rawCaptureId : null;
        if (captureId == null) captureId = UUID.randomUUID().toString();

        TrackingSession session = findSession(db, nativeSessionId);
        Long ownerUserId = session != null ? session.userId : null;
        if (ownerUserId == null && input.get("ownerUserId") instanceof Number) {
            ownerUserId = ((Number) input.get("ownerUserId")).longValue();
        }

        Object rawEventName = input.get("_nativeDiagnosticName");
        String eventName = rawEventName instanceof String ? (String) rawEventName : null;
        if (eventName == null) eventName = "track_android_diagnostic";

        long createdAtMs = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("session_id", nativeSessionId);
        values.put("capture_id", captureId);
        Long nativeSeq = input.get("nativeSeq") instanceof Number ? Long.valueOf(((Number) input.get("nativeSeq")).longValue()) : null;
        if (nativeSeq == null) values.putNull("native_seq"); else values.put("native_seq", nativeSeq);
        if (ownerUserId == null) values.putNull("owner_user_id"); else values.put("owner_user_id", ownerUserId);
        values.put("event_name", eventName);
        values.put("payload_json", "{}");
        values.put("created_at_ms", createdAtMs);
        // The payload starts as '{}' because the final JSON includes the generated row id, which
        // is known only after the insert.
        long id = db.insertWithOnConflict(
            DIAGNOSTICS_TABLE,
            null,
            values,
            SQLiteDatabase.CONFLICT_IGNORE
        );
        // CONFLICT_IGNORE returns -1 when (session_id, capture_id) already exists. The stored
        // payload is then returned and no second row is written.
        if (id <= 0) {
            Cursor existing = db.rawQuery(
                "SELECT payload_json FROM " + DIAGNOSTICS_TABLE + " WHERE session_id = ? AND capture_id = ?",
                new String[] { nativeSessionId, captureId }
            );
            Throwable failure = null;
            try {
                if (!existing.moveToFirst()) {
                    throw new IllegalStateException("diagnostic insert failed");
                }
                return jsonToMap(new JSONObject(existing.getString(0)));
            } catch (Throwable error) {
                failure = error;
                throw error;
            } finally {
                CloseableKt.closeFinally(existing, failure);
            }
        }

        HashMap diagnostic = new HashMap(input);
        diagnostic.put("_nativeDiagnosticName", eventName);
        diagnostic.put("_nativeDiagnosticId", id);
        // Combines the database id with the capture id for process exits and with the row id
        // otherwise, for example "<database id>:42". A process exit therefore keeps the same key
        // whatever row id it gets.
        diagnostic.put("eventKey", readStateValue(db, "database_id") + ":" + (eventName.equals("track_process_exit") ? captureId : id));
        diagnostic.put("nativeSessionId", nativeSessionId);
        diagnostic.put("_nativeSessionId", nativeSessionId);
        diagnostic.put("captureId", captureId);
        // putIfAbsent keeps values supplied by the input, such as the 'os-exit:' run ids set by
        // recordProcessExits.
        diagnostic.putIfAbsent("processRunId", processRunId);
        diagnostic.putIfAbsent("pid", android.os.Process.myPid());
        diagnostic.putIfAbsent("processName", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Application.getProcessName() : appContext.getPackageName());
        diagnostic.put("writerPid", android.os.Process.myPid());
        diagnostic.put("appVersion", appVersion.getValue());
        diagnostic.put("loggerRevision", 2);
        // The occurrence time falls back from callbackWallMs to _nativeReceivedAtMs to the row's
        // creation time. It is used only when the input has no occurredAtMs of its own.
        Object occurredAtMs = input.get("callbackWallMs");
        if (occurredAtMs == null) {
            occurredAtMs = input.get("_nativeReceivedAtMs");
        }
        if (occurredAtMs == null) {
            occurredAtMs = createdAtMs;
        }
        diagnostic.putIfAbsent("occurredAtMs", occurredAtMs);
        if (ownerUserId != null) diagnostic.put("ownerUserId", ownerUserId.longValue());
        if (session != null && session.trackId != null) diagnostic.put("trackId", session.trackId);
        if (session != null && session.tripId != null) diagnostic.put("tripId", session.tripId.longValue());
        if (session != null) diagnostic.put("sessionGeneration", session.generation);
        String payload = new JSONObject(diagnostic).toString();
        int payloadBytes = payload.getBytes(Charsets.UTF_8).length;
        // An oversized payload keeps only the listed metadata keys and then gains two markers. For
        // example, a 40,000-byte payload is rewritten with diagnosticTruncated true and
        // originalBytes 40000.
        if (payloadBytes > DIAGNOSTIC_ROW_MAX_BYTES) {
            Set retainedKeys = SetsKt.setOf(new String[] {
                "_nativeDiagnosticName", "_nativeDiagnosticId", "eventKey", "nativeSessionId",
                "_nativeSessionId", "captureId", "processRunId", "pid", "processName",
                "writerPid", "appVersion", "loggerRevision", "occurredAtMs",
                "ownerUserId", "trackId", "tripId", "sessionGeneration"
            });
            diagnostic.keySet().retainAll(retainedKeys);
            diagnostic.put("diagnosticTruncated", true);
            diagnostic.put("originalBytes", payloadBytes);
            payload = new JSONObject(diagnostic).toString();
        }
        ContentValues payloadValues = new ContentValues();
        payloadValues.put("payload_json", payload);
        db.update(DIAGNOSTICS_TABLE, payloadValues, "id = ?", new String[] { String.valueOf(id) });
        return diagnostic;
    }

    /**
     * Fetches at most two distinct non-null user ids for the track. Exactly one is returned; two,
     * or none, give null.
     */
    public synchronized Long findSoleUserIdForTrack(String trackId) {
        Cursor c = getReadableDatabase().rawQuery(
            "SELECT DISTINCT user_id FROM " + SESSIONS_TABLE + " WHERE track_id = ? AND user_id IS NOT NULL LIMIT 2",
            new String[] { trackId });
        Throwable failure = null;
        try {
            if (c.moveToFirst()) {
                long first = c.getLong(0);
                return c.moveToNext() ? null : Long.valueOf(first);
            }
        } catch (Throwable error) {
            failure = error;
            throw error;
        } finally {
            CloseableKt.closeFinally(c, failure);
        }
        return null;
    }

    /**
     * Returns the oldest DIAGNOSTIC_BATCH_LIMIT (500, already within 1–1000) diagnostics of one
     * session in id order, as maps decoded from their payloads.
     */
    public static List loadSessionDiagnostics(NativeLocationDatabase self, String sessionId) throws JSONException {
        synchronized (self) {
            Cursor cursor = self.getReadableDatabase().query(
                DIAGNOSTICS_TABLE,
                new String[] { "payload_json" },
                "session_id = ?",
                new String[] { sessionId },
                null,
                null,
                "id ASC",
                String.valueOf(RangesKt.coerceIn(DIAGNOSTIC_BATCH_LIMIT, 1, 1000))
            );
            Throwable failure = null;
            try {
                int payloadIndex = cursor.getColumnIndexOrThrow("payload_json");
                List diagnostics = CollectionsKt.createListBuilder();
                while (cursor.moveToNext()) {
                    diagnostics.add(jsonToMap(new JSONObject(cursor.getString(payloadIndex))));
                }
                return CollectionsKt.build(diagnostics);
            } catch (Throwable error) {
                failure = error;
                throw error;
            } finally {
                CloseableKt.closeFinally(cursor, failure);
            }
        }
    }

    /**
     * Trims first, then fills in missing owners from sessions, picks the session of the owner's
     * oldest row, and packs that session's rows in id order into a byte-limited batch. The
     * returned ids and databaseId are what deleteOwnedDiagnostics needs once the upload succeeds.
     * It returns null when the owner has no rows.
     */
    public static Map buildUploadBatch(NativeLocationDatabase self, long ownerUserId) throws JSONException {
        synchronized (self) {
            // Takes the same monitor again, which Java allows for the thread that already holds
            // it, so trimming and batching happen without other writers in between.
            trimDiagnostics(self);
            SQLiteDatabase database = self.getWritableDatabase();
            // Rows written before their session had a user id get that user id now, so they can
            // join this owner's batch.
            database.execSQL("UPDATE " + DIAGNOSTICS_TABLE + " SET owner_user_id =\n" +
                "    (SELECT user_id FROM " + SESSIONS_TABLE + " WHERE session_id = " + DIAGNOSTICS_TABLE + ".session_id)\n" +
                "WHERE owner_user_id IS NULL AND EXISTS\n" +
                "    (SELECT 1 FROM " + SESSIONS_TABLE + " WHERE session_id = " + DIAGNOSTICS_TABLE + ".session_id AND user_id IS NOT NULL)");
            Cursor sessionCursor = database.rawQuery(
                "SELECT session_id FROM " + DIAGNOSTICS_TABLE + " WHERE owner_user_id = ? ORDER BY id LIMIT 1",
                new String[] { String.valueOf(ownerUserId) }
            );
            String sessionId = null;
            Throwable sessionFailure = null;
            try {
                if (sessionCursor.moveToFirst()) sessionId = sessionCursor.getString(0);
            } catch (Throwable error) {
                sessionFailure = error;
                throw error;
            } finally {
                CloseableKt.closeFinally(sessionCursor, sessionFailure);
            }
            if (sessionId == null) return null;
            JSONArray events = new JSONArray();
            ArrayList ids = new ArrayList();
            int accumulated = 0;
            Cursor cursor = database.rawQuery(
                "SELECT id, payload_json, created_at_ms FROM " + DIAGNOSTICS_TABLE +
                    " WHERE owner_user_id = ? AND session_id = ? ORDER BY id LIMIT ?",
                new String[] {
                    String.valueOf(ownerUserId),
                    sessionId,
                    String.valueOf(RangesKt.coerceIn(DIAGNOSTIC_BATCH_LIMIT, 1, DIAGNOSTIC_BATCH_LIMIT))
                }
            );
            Throwable failure = null;
            try {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    JSONObject row = new JSONObject(cursor.getString(1));
                    JSONObject event = new JSONObject()
                        .put(
                            "ts",
                            Instant.ofEpochMilli(row.optLong("occurredAtMs", cursor.getLong(2))).toString()
                        )
                        .put("sid", row.optString("processRunId", "native-legacy"))
                        .put("name", row.optString("_nativeDiagnosticName", "track_android_raw_point"))
                        .put(
                            "eventKey",
                            row.optString(
                                "eventKey",
                                readStateValue(database, "database_id") + ":" + id
                            )
                        )
                        .put("data", row);
                    int eventBytes = event.toString().getBytes(Charsets.UTF_8).length;
                    // the first event is always taken, later ones only while the batch stays under the byte limit
                    if (!ids.isEmpty() && accumulated + eventBytes > RangesKt.coerceIn(
                        DIAGNOSTIC_BATCH_MAX_BYTES, 32 * 1024, DIAGNOSTIC_BATCH_MAX_BYTES
                    )) break;
                    ids.add(Long.valueOf(id));
                    events.put(event);
                    accumulated += eventBytes;
                }
            } catch (Throwable error) {
                failure = error;
                throw error;
            } finally {
                CloseableKt.closeFinally(cursor, failure);
            }
            if (ids.isEmpty()) return null;
            String databaseId = readStateValue(database, "database_id");
            // ensureDiagnosticsSchema always writes database_id, so it is required here.
            if (databaseId == null) {
                throw new IllegalArgumentException("Required value was null.");
            }
            // Built from the database id, the first and last row id and the count. For example,
            // rows 10 to 57 with 48 events give "<database id>:10:57:48".
            String batchId = databaseId + ":" + CollectionsKt.first(ids) + ":" + CollectionsKt.last(ids) + ":" + ids.size();
            TrackingSession session = findSession(database, sessionId);
            JSONObject payload = new JSONObject()
                .put("schemaVersion", 2)
                .put("loggerRevision", 2)
                .put("databaseId", databaseId)
                .put("batchId", batchId)
                .put("ownerUserId", ownerUserId)
                .put("nativeSessionId", sessionId)
                .put("trackId", session != null && session.trackId != null ? session.trackId : "unknown")
                .put("tripId", session != null && session.tripId != null ? session.tripId : JSONObject.NULL)
                .put("events", events);
            return MapsKt.mapOf(new Pair[] {
                new Pair("databaseId", databaseId),
                new Pair("batchId", batchId),
                new Pair("ids", ids),
                new Pair("trackId", session != null && session.trackId != null ? session.trackId : "unknown"),
                new Pair("payload", payload.toString())
            });
        }
    }

    /**
     * Deletes acknowledged upload rows. It returns 0 for an empty list and throws for more than
     * DIAGNOSTIC_BATCH_LIMIT ids or any id of 0 or less. A databaseId different from the current
     * one deletes nothing, so a batch built against another database cannot remove rows here.
     */
    public synchronized int deleteOwnedDiagnostics(long ownerUserId, String databaseId, ArrayList ids) {
        if (ids.isEmpty()) return 0;
        if (ids.size() > DIAGNOSTIC_BATCH_LIMIT) throw new IllegalArgumentException("Failed requirement.");
        if (!ids.isEmpty()) {
            Iterator iterator = ids.iterator();
            while (iterator.hasNext()) {
                Number id = (Number) iterator.next();
                if (id.longValue() <= 0) throw new IllegalArgumentException("Failed requirement.");
            }
        }
        SQLiteDatabase db = getWritableDatabase();
        if (!Intrinsics.areEqual(readStateValue(db, "database_id"), databaseId)) return 0;
        StringBuilder where = new StringBuilder("owner_user_id = ? AND id IN (");
        where.append(CollectionsKt.joinToString(ids, ",", "", "", -1, "...", new IntFormatter(6))).append(")");
        Collection ownerArgs = CollectionsKt.listOf(String.valueOf(ownerUserId));
        ArrayList idStrings = new ArrayList(CollectionsKt.collectionSizeOrDefault(ids, 10));
        for (Object element : ids) { Number numberId = (Number) element; idStrings.add(String.valueOf(numberId.longValue())); }
        // The bound arguments are the owner id followed by each id as a decimal string, and only
        // rows of that owner are deleted.
        return db.delete(DIAGNOSTICS_TABLE, where.toString(), (String[]) CollectionsKt.plus(ownerArgs, idStrings).toArray(new String[0]));
    }

    public synchronized int deleteDiagnostic(long id) {
        return getWritableDatabase().delete(DIAGNOSTICS_TABLE, "id = ?", new String[] { String.valueOf(id) });
    }

    /**
     * The cutoff time is taken before the lock is acquired. Expired rows are removed first. Then,
     * while total payload bytes exceed 64 MiB, raw-point rows are deleted 256 at a time, falling
     * back to any rows. Finally one loss diagnostic is written per affected session, inside the
     * same transaction, and the counters are reset.
     */
    public static void trimDiagnostics(NativeLocationDatabase self) throws JSONException {
        long now = System.currentTimeMillis();
        synchronized (self) {
            SQLiteDatabase db = self.getWritableDatabase();
            db.beginTransaction();
            try {
                LinkedHashMap<String, Loss> losses = new LinkedHashMap<String, Loss>();
                // delete expired rows batch by batch until a pass removes nothing
                long previousCount;
                long currentCount;
                do {
                    // Loss counts only grow, so equal totals before and after a pass mean that
                    // pass found no expired rows.
                    previousCount = 0;
                    for (Loss loss : losses.values()) previousCount += loss.count;
                    deleteDiagnosticsBatch(
                        db, losses, "created_at_ms < ?",
                        new String[] { String.valueOf(now - DIAGNOSTIC_MAX_AGE_MS) }, DIAGNOSTIC_BATCH_LIMIT
                    );
                    currentCount = 0;
                    for (Loss loss : losses.values()) currentCount += loss.count;
                } while (currentCount != previousCount);

                long totalBytes;
                // Casting to BLOB makes length() count bytes rather than characters, matching the
                // byte limits.
                Cursor sizeCursor = db.rawQuery("SELECT COALESCE(SUM(length(CAST(payload_json AS BLOB))), 0) FROM " + DIAGNOSTICS_TABLE, null);
                Throwable failure = null;
                try {
                    sizeCursor.moveToFirst();
                    totalBytes = sizeCursor.getLong(0);
                } catch (Throwable error) {
                    failure = error;
                    throw error;
                } finally {
                    CloseableKt.closeFinally(sizeCursor, failure);
                }
                while (totalBytes > DIAGNOSTIC_TRAJECTORY_MAX_BYTES) {
                    long deletedBytes = deleteDiagnosticsBatch(
                        db, losses, "event_name = ?",
                        new String[] { "track_android_raw_point" }, 256
                    );
                    // When no raw-point row was deleted, the oldest rows of any kind go next. A
                    // pass that deletes nothing ends the loop so it cannot spin.
                    if (deletedBytes <= 0) deletedBytes = deleteDiagnosticsBatch(db, losses, "1 = 1", new String[0], 256);
                    if (deletedBytes == 0) break;
                    totalBytes -= deletedBytes;
                }
                // Each affected session gets one loss row with a fresh UUID capture id. These rows
                // are added after deletion, so a trim always leaves a record of what it dropped.
                for (Loss loss : losses.values()) {
                    Map lossDiagnostic = MapsKt.mutableMapOf(new Pair[] {
                        new Pair("_nativeDiagnosticName", "track_diagnostic_loss"),
                        new Pair("nativeSessionId", loss.sessionId),
                        new Pair("droppedCount", loss.count),
                        new Pair("firstDroppedAtMs", loss.first),
                        new Pair("lastDroppedAtMs", loss.last),
                        new Pair("reason", "retention_or_capacity"),
                        new Pair("captureId", "loss:" + UUID.randomUUID())
                    });
                    if (loss.owner != null) lossDiagnostic.put("ownerUserId", loss.owner.longValue());
                    self.insertDiagnosticRow(db, lossDiagnostic);
                }
                db.setTransactionSuccessful();
                self.writeCount = 0;
                self.lastTrimMs = SystemClock.elapsedRealtime();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Selects up to limit of the oldest rows matching the given SQL condition, adds each to its
     * session's loss record (count and earliest and latest created_at_ms), deletes them by id and
     * returns their total payload bytes. The condition is pasted into the SQL, while its values
     * are bound.
     */
    public static long deleteDiagnosticsBatch(SQLiteDatabase db, LinkedHashMap losses, String where, String[] args, int limit) {
        ArrayList ids = new ArrayList();
        long bytes = 0;
        Cursor cursor = db.rawQuery(
            "SELECT id, session_id, owner_user_id, created_at_ms, length(CAST(payload_json AS BLOB)) FROM " +
                DIAGNOSTICS_TABLE + " WHERE " + where + " ORDER BY id LIMIT " + limit,
            args
        );
        Throwable failure = null;
        try {
            while (cursor.moveToNext()) {
                ids.add(Long.valueOf(cursor.getLong(0)));
                bytes += cursor.getLong(4);
                String sessionId = cursor.getString(1);
                Loss item = (Loss) losses.get(sessionId);
                // A session's owner is taken from its first deleted row seen and is not updated by
                // later rows.
                if (item == null) {
                    item = new Loss(
                        sessionId,
                        cursor.isNull(2) ? null : cursor.getLong(2)
                    );
                    losses.put(sessionId, item);
                }
                item.count++;
                item.first = Math.min(item.first, cursor.getLong(3));
                item.last = Math.max(item.last, cursor.getLong(3));
            }
        } catch (Throwable error) {
            failure = error;
            throw error;
        } finally {
            CloseableKt.closeFinally(cursor, failure);
        }
        if (!ids.isEmpty()) {
            db.delete(
                DIAGNOSTICS_TABLE,
                "id IN (" + CollectionsKt.joinToString(ids, ",", "", "", -1, "...", null) + ")",
                null
            );
        }
        return bytes;
    }

    /**
     * Idempotent schema step. It adds columns only when missing and creates the index and state
     * table only if absent. INSERT OR IGNORE keeps the first database_id ever generated, so the id
     * stays the same across opens.
     */
    public static void ensureDiagnosticsSchema(SQLiteDatabase db) {
        if (!columnExists(db, DIAGNOSTICS_TABLE, "owner_user_id")) {
            db.execSQL("ALTER TABLE " + DIAGNOSTICS_TABLE + " ADD COLUMN owner_user_id INTEGER");
        }
        if (!columnExists(db, DIAGNOSTICS_TABLE, "event_name")) {
            db.execSQL("ALTER TABLE " + DIAGNOSTICS_TABLE + " ADD COLUMN event_name TEXT NOT NULL DEFAULT 'track_android_raw_point'");
        }
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_diagnostic_owner_id ON " + DIAGNOSTICS_TABLE + "(owner_user_id, id)");
        db.execSQL("CREATE TABLE IF NOT EXISTS tracking_diagnostic_state (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
        db.execSQL("INSERT OR IGNORE INTO tracking_diagnostic_state(key, value) VALUES ('database_id', ?)", new String[] { UUID.randomUUID().toString() });
        db.execSQL("UPDATE " + DIAGNOSTICS_TABLE + " SET owner_user_id =\n" +
            "    (SELECT user_id FROM " + SESSIONS_TABLE + " WHERE session_id = " + DIAGNOSTICS_TABLE + ".session_id)\n" +
            "WHERE owner_user_id IS NULL AND EXISTS\n" +
            "    (SELECT 1 FROM " + SESSIONS_TABLE + " WHERE session_id = " + DIAGNOSTICS_TABLE + ".session_id AND user_id IS NOT NULL)");
    }

    /**
     * Returns null when the key has never been stored.
     */
    public static String readStateValue(SQLiteDatabase db, String key) {
        Cursor cursor = db.rawQuery("SELECT value FROM tracking_diagnostic_state WHERE key = ?", new String[] { key });
        Throwable failure = null;
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Throwable error) {
            failure = error;
            throw error;
        } finally {
            CloseableKt.closeFinally(cursor, failure);
        }
    }

    /**
     * Rebuilds a diagnostics table that lacks capture_id into one with UNIQUE(session_id,
     * capture_id), giving each old row 'legacy_' plus its id (row 17 becomes legacy_17). Those
     * values are unique, so no row is lost to INSERT OR IGNORE. It uses the caller's transaction:
     * onUpgrade runs inside the one SQLiteOpenHelper opens, while onOpen calls it outside any.
     */
    public static void migrateDiagnosticsCaptureId(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + DIAGNOSTICS_TABLE + "_v7 (\n" +
            "    id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "    session_id TEXT NOT NULL,\n" +
            "    capture_id TEXT NOT NULL,\n" +
            "    native_seq INTEGER,\n" +
            "    payload_json TEXT NOT NULL,\n" +
            "    created_at_ms INTEGER NOT NULL,\n" +
            "    UNIQUE(session_id, capture_id)\n" +
            ")");
        // The table already has capture_id, so the scratch table just created is removed and
        // nothing else changes.
        if (columnExists(db, DIAGNOSTICS_TABLE, "capture_id")) {
            db.execSQL("DROP TABLE IF EXISTS " + DIAGNOSTICS_TABLE + "_v7");
            return;
        }
        db.execSQL("INSERT OR IGNORE INTO " + DIAGNOSTICS_TABLE + "_v7\n" +
            "    (id, session_id, capture_id, native_seq, payload_json, created_at_ms)\n" +
            "SELECT id, session_id, 'legacy_' || id, native_seq, payload_json, created_at_ms\n" +
            "FROM " + DIAGNOSTICS_TABLE);
        db.execSQL("DROP TABLE " + DIAGNOSTICS_TABLE);
        db.execSQL("ALTER TABLE " + DIAGNOSTICS_TABLE + "_v7 RENAME TO " + DIAGNOSTICS_TABLE);
    }

    /**
     * Orders by updated_at_ms and takes one row, so this returns the most recently updated
     * non-ENDED session even if more than one exists.
     */
    public static TrackingSession findActiveSession(SQLiteDatabase db) {
        Cursor cursor = db.query(SESSIONS_TABLE, null, "state != ?", new String[] {"ENDED"}, null, null, "updated_at_ms DESC", "1");
        Throwable failure = null;
        try {
            return cursor.moveToFirst() ? readSessionRow(cursor) : null;
        } catch (Throwable error) {
            failure = error;
            throw error;
        } finally {
            CloseableKt.closeFinally(cursor, failure);
        }
    }

    public static TrackingSession findSession(SQLiteDatabase db, String sessionId) {
        Cursor cursor = db.query(SESSIONS_TABLE, null, "session_id = ?", new String[] { sessionId }, null, null, null, "1");
        Throwable failure = null;
        try {
            return cursor.moveToFirst() ? readSessionRow(cursor) : null;
        } catch (Throwable error) {
            failure = error;
            throw error;
        } finally {
            CloseableKt.closeFinally(cursor, failure);
        }
    }

    /**
     * Reads columns by name, so column order does not matter. Nullable columns become null, and
     * active_duration_reliable is true only for the stored value 1.
     */
    public static TrackingSession readSessionRow(Cursor cursor) {
        int trackIdIndex = cursor.getColumnIndexOrThrow("track_id");
        return new TrackingSession(
            cursor.getString(cursor.getColumnIndexOrThrow("session_id")),
            cursor.isNull(trackIdIndex) ? null : cursor.getString(trackIdIndex),
            nullableLong(cursor, "trip_id"),
            nullableLong(cursor, "route_id"),
            nullableLong(cursor, "user_id"),
            cursor.getString(cursor.getColumnIndexOrThrow("state")),
            cursor.getLong(cursor.getColumnIndexOrThrow("generation")),
            cursor.getLong(cursor.getColumnIndexOrThrow("created_at_ms")),
            cursor.getLong(cursor.getColumnIndexOrThrow("updated_at_ms")),
            nullableLong(cursor, "ended_at_ms"),
            cursor.getLong(cursor.getColumnIndexOrThrow("active_duration_ms")),
            nullableLong(cursor, "recording_started_at_ms"),
            cursor.getInt(cursor.getColumnIndexOrThrow("active_duration_reliable")) == 1
        );
    }

    /**
     * Keeps exactly one snapshot row (singleton_id 1) and replaces it on each valid fix.
     * Non-finite values, latitude outside ±90, longitude outside ±180, a timestamp of 0 or less,
     * or negative accuracy return without writing; for example latitude 91 is ignored.
     */
    public static void upsertLatestLocation(SQLiteDatabase db, double latitude, double longitude, long timestamp, double accuracy, long updatedAtMs) {
        if (!java.lang.Double.isFinite(latitude) || !java.lang.Double.isFinite(longitude) || !java.lang.Double.isFinite(accuracy) || latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180 || timestamp <= 0 || accuracy < 0) return;
        ContentValues values = new ContentValues();
        values.put("singleton_id", 1);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("timestamp", timestamp);
        values.put("accuracy", accuracy);
        values.put("updated_at_ms", updatedAtMs);
        db.insertWithOnConflict(SNAPSHOT_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static Long nullableLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }

    /**
     * Only STARTING and RECORDING accrue active time. PAUSED, ENDING and ENDED do not.
     */
    public static boolean isActiveState(String state) {
        return state.equals("STARTING") || state.equals("RECORDING");
    }

    /**
     * Checks run in order: a map with _nativeDiagnosticName is 'diagnostic' even if it also has
     * coordinates, one with both coordinates is 'location', and anything else is 'ephemeral'.
     */
    public static String classifyEvent(LinkedHashMap map) {
        if (map.containsKey("_nativeDiagnosticName")) return "diagnostic";
        if (map.containsKey("latitude") && map.containsKey("longitude")) return "location";
        return "ephemeral";
    }

    public static boolean tableExists(SQLiteDatabase db, String tableName) {
        Cursor cursor = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] { tableName });
        Throwable failure = null;
        try {
            return cursor.moveToFirst();
        } catch (Throwable error) {
            failure = error;
            throw error;
        } finally {
            CloseableKt.closeFinally(cursor, failure);
        }
    }

    public static boolean columnExists(SQLiteDatabase db, String table, String column) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        Throwable failure = null;
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) if (Intrinsics.areEqual(cursor.getString(nameIndex), column)) return true;
            return false;
        } catch (Throwable error) {
            failure = error;
            throw error;
        } finally {
            CloseableKt.closeFinally(cursor, failure);
        }
    }

    /**
     * Recursively converts org.json values: JSONObject.NULL becomes null, objects become
     * LinkedHashMaps in key order, arrays become ArrayLists, and scalars are returned unchanged.
     */
    public static Object jsonToJavaValue(Object value) {
        if (value == null || value.equals(JSONObject.NULL)) return null;
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> keys = object.keys();
            Sequence keySequence = SequencesKt.asSequence(keys);
            LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
            for (Iterator keyIterator = keySequence.iterator(); keyIterator.hasNext();) {
                String key = (String) keyIterator.next();
                map.put(key, jsonToJavaValue(object.opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            IntRange indices = RangesKt.until(0, array.length());
            ArrayList<Object> list = new ArrayList<Object>(CollectionsKt.collectionSizeOrDefault(indices, 10));
            Iterator indexIterator = indices.iterator();
            while (((IntIterator) indexIterator).hasNext()) {
                list.add(jsonToJavaValue(array.opt(((IntIterator) indexIterator).nextInt())));
            }
            return list;
        }
        return value;
    }

    /**
     * Converts only the top level of a payload. Integer, Long, Double, Boolean and String values
     * are kept, other numbers become doubles, and nested objects and arrays are converted. A value
     * of JSONObject.NULL matches none of these types, so that key is left out.
     */
    public static LinkedHashMap jsonToMap(JSONObject object) {
        LinkedHashMap map = new LinkedHashMap();
        for (Iterator<String> it = object.keys(); it.hasNext();) {
            String key = it.next();
            Object value = object.opt(key);
            if (value == null) continue;
            if (value instanceof Integer || value instanceof Long || value instanceof Double || value instanceof Boolean || value instanceof String) map.put(key, value);
            else if (value instanceof Number) map.put(key, ((Number) value).doubleValue());
            else if (value instanceof JSONObject) {
                Object converted = jsonToJavaValue(value);
                Intrinsics.checkNotNull(converted);
                map.put(key, converted);
            } else if (value instanceof JSONArray) {
                Object converted = jsonToJavaValue(value);
                Intrinsics.checkNotNull(converted);
                map.put(key, converted);
            }
        }
        return map;
    }

    /**
     * Moves events from the old preference buffer into the table, but only while the table is
     * empty. Unparseable JSON returns (0, 0) and leaves the preferences alone. Entries that are
     * not objects or have no numeric _nativeSeq count as invalid. The preference key is removed
     * once the transaction is marked successful.
     */
    public synchronized LegacyMigrationResult migrateLegacyPreferenceEvents() {
        SQLiteDatabase db = getWritableDatabase();
        if (DatabaseUtils.longForQuery(db, "SELECT COUNT(1) FROM " + EVENTS_TABLE, null) > 0) return null;
        SharedPreferences preferences = appContext.getSharedPreferences("location_service_buffer", Context.MODE_PRIVATE);
        String raw = preferences.getString("events", null);
        if (raw == null) return null;
        JSONArray array;
        try {
            array = new JSONArray(raw);
        } catch (Exception error) {
            return new LegacyMigrationResult(0, 0);
        }
        int migrated = 0;
        int invalid = 0;
        db.beginTransaction();
        try {
            for (int index = 0; index < array.length(); index++) {
                JSONObject object = array.optJSONObject(index);
                if (object == null) {
                    invalid++;
                    continue;
                }
                LinkedHashMap map = jsonToMap(object);
                Object seqValue = map.get("_nativeSeq");
                Long seq = (seqValue instanceof Number) ? Long.valueOf(((Number) seqValue).longValue()) : null;
                if (seq == null) {
                    invalid++;
                    continue;
                }
                Object rawTimestamp = map.get("_nativeReceivedAtMs");
                long receivedAt = (rawTimestamp instanceof Number) ? ((Number) rawTimestamp).longValue() : System.currentTimeMillis();
                Object rawSessionId = map.get("_nativeSessionId");
                String sessionId = (rawSessionId instanceof String) ? (String) rawSessionId : null;
                ContentValues values = new ContentValues();
                // Keeps the legacy seq so already-issued ids stay the same, and the AUTOINCREMENT
                // sequence moves above the highest inserted value.
                values.put("seq", seq);
                values.put("session_id", sessionId);
                values.put("payload_json", new JSONObject(map).toString());
                values.put("received_at_ms", receivedAt);
                values.put("event_type", classifyEvent(map));
                // A seq already present is ignored without an error, yet the entry is still
                // counted as migrated on the next line.
                db.insertWithOnConflict(EVENTS_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                migrated++;
            }
            // The same pruning as insertNativeEvent, so migrated unattributed and preview events
            // are capped at 200 as well.
            db.execSQL("DELETE FROM " + EVENTS_TABLE + "\nWHERE (session_id IS NULL OR session_id LIKE 'preview_%')\n  AND seq NOT IN (\n    SELECT seq FROM " + EVENTS_TABLE + "\n    WHERE (session_id IS NULL OR session_id LIKE 'preview_%')\n    ORDER BY seq DESC LIMIT " + MAX_NATIVE_EVENT_ROWS + "\n  )");
            db.setTransactionSuccessful();
            preferences.edit().remove("events").apply();
        } finally {
            db.endTransaction();
        }
        return new LegacyMigrationResult(migrated, invalid);
    }
}

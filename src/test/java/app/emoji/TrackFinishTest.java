/*
 * Runs the kind-14 dispatch against a recorded GPS session and checks what finishing the track
 * leaves in the database. A track row is created, and a native session journal receives one minute
 * of fixes before the session is marked ENDED. Finishing is then asked for an unknown session and
 * for the real one. The helper reads single values straight from the track database to confirm the
 * runtime row and path rows that were written.
 */
package app.emoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import app.reply.ResultReply;
import app.tracking.NativeLocationDatabase;
import app.tracking.NativeTrackRuntime;
import host.TrackDb;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackFinishTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns the first column of the first row, or null for an empty result; try-with-resources
     * closes both the cursor and the database.
     */
    private String query(String sql) throws Exception {
        try (SQLiteDatabase db = TrackDb.open(context); Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void kind14FinishesARecordedTrack() throws Exception {
        TrackDb.createTrack(context, new JSONObject().put("trackId", "t1").put("userId", 7));
        NativeLocationDatabase journal = NativeLocationDatabase.getInstance(context);
        journal.startOrResumeSession("s1", "t1", null, null, 7L, "RECORDING");
        // Two minutes back, so all 60 one-second fixes lie in the past.
        long start = System.currentTimeMillis() - 120_000L;
        for (int i = 0; i < 60; i++) {
            LinkedHashMap fix = new LinkedHashMap();
            fix.put("_nativeSessionId", "s1");
            fix.put("_nativeSessionState", "RECORDING");
            // 0.00005 degrees of latitude is about 5.5 m, which matches the 5.5 m/s speed at one
            // fix per second.
            fix.put("latitude", 39.9 + i * 0.00005);
            fix.put("longitude", 116.4);
            fix.put("timestamp", start + i * 1000L);
            fix.put("accuracy", 4.0);
            fix.put("speed", 5.5);
            fix.put("altitude", 50.0 + i * 0.2);
            fix.put("altitudeAccuracy", 3.0);
            journal.insertNativeEvent(fix, start + i * 1000L);
        }
        // The session must already be ENDED before it is finished.
        assertTrue(journal.updateSessionState("s1", "ENDED", 1L));
        NativeTrackRuntime runtime = new NativeTrackRuntime(context, new Handler(Looper.getMainLooper()), event -> { });
        List<Object> replies = new ArrayList<>();
        // An unknown session ends nothing; the recorded one is finished.
        new DispatchTask(runtime, "s9", (ResultReply) replies::add, 14).run();
        new DispatchTask(runtime, "s1", (ResultReply) replies::add, 14).run();
        assertEquals("[false, true]", replies.toString());
        // After finishing, the track store is no longer ready and the runtime is suspended.
        assertFalse(runtime.trackStore.isReady());
        assertTrue(runtime.suspended);
        assertEquals("1", query("SELECT isEnded FROM native_track_runtime WHERE trackId = 't1'"));
        assertEquals("ENDED", new JSONObject(query("SELECT stateJson FROM native_track_runtime")).getString("phase"));
        // The path keeps more than ten of the 60 fixes.
        assertTrue(Integer.parseInt(query("SELECT COUNT(*) FROM userTrackPath WHERE trackId = 't1'")) > 10);
    }
}

/*
 * Tests NativeTrackStore against a track.db made through TrackDb. Committing a runtime event
 * writes its points, auto POIs, totals and checkpoint together, and repeating the same event adds
 * nothing. Upload batches are built from unuploaded points and return the same batchId until
 * acknowledged, after which the points count as uploaded. ensureOpen refuses a missing track.db or
 * one lacking a column, and CommittedPoint equality is checked with null fields.
 */
package app.tracking;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import host.TrackDb;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NativeTrackStoreTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
    }

    private void createTrack(String trackId) throws Exception {
        TrackDb.createTrack(context, new JSONObject().put("trackId", trackId).put("userId", 7));
    }

    private static CommittedPoint point(long seq, String time) {
        // Longitude grows by 0.001 per seq, so points with different seqs differ.
        return new CommittedPoint(seq, time, 1.5, 50.0, 116.4 + seq * 0.001, 39.9, 0, 50.0, 1);
    }

    private long count(String sql) throws Exception {
        try (SQLiteDatabase db = TrackDb.open(context); Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    private static void commit(NativeTrackStore store, String trackId, long seq, ArrayList<CommittedPoint> points) {
        // Every commit here carries the distance 12.5 both in the JSON and in the totals map, the
        // value 1 and one auto POI at index 1.
        store.commitTrackEvent(trackId, "s1", seq, "{\"distance\":12.5}", points,
            Collections.singletonMap("distance", 12.5), 1, new ArrayList<>(Arrays.asList(new AutoPoi(1, "2024-05-01 10:00:01", 116.4, 39.9))));
    }

    @Test
    public void commitsAnEventAndUploadsItsPoints() throws Exception {
        createTrack("t1");
        NativeTrackStore store = new NativeTrackStore(context);
        assertTrue(store.ensureOpen());
        ArrayList<CommittedPoint> points = new ArrayList<>(Arrays.asList(point(1, "2024-05-01 10:00:00"), point(2, "2024-05-01 10:00:01")));
        commit(store, "t1", 2, points);
        // Repeating sequence 2 changes nothing: still two unuploaded points and one AUTOPOI row.
        commit(store, "t1", 2, points); // the same event again adds nothing
        assertEquals(2, count("SELECT COUNT(*) FROM userTrackPath WHERE trackId = 't1' AND isUploaded = 0"));
        assertEquals(1, count("SELECT COUNT(*) FROM AUTOPOI"));
        // The row whose distance became 12.5 has elevationFilterMode 1, the value passed in the
        // commit.
        assertEquals(1, count("SELECT elevationFilterMode FROM userTrack WHERE distance = 12.5"));
        Map<String, Object> runtime = store.getTrackRuntime("t1");
        // The checkpoint records the committed sequence and the session that wrote it.
        assertEquals(2L, runtime.get("processedSeq"));
        assertEquals("s1", runtime.get("sessionId"));

        UploadBatch batch = store.buildUploadBatch("t1", "s1", "RECORDING", 7, false);
        assertEquals(2, batch.pointIds.size());
        assertFalse(batch.heartbeatOnly);
        JSONObject payload = new JSONObject(batch.payload);
        assertEquals(7, payload.getInt("creator"));
        // The payload's data field joins the points with "|", one entry per point.
        assertEquals(2, payload.getString("data").split("\\|").length);
        // Building again before an acknowledgement returns the same batchId, so a retry resends
        // the same batch.
        assertEquals(batch.batchId, store.buildUploadBatch("t1", "s1", "RECORDING", 7, false).batchId);
        assertTrue(store.ackUploadBatch(batch.batchId));
        // A second acknowledgement of the same batch finds nothing and returns false.
        assertFalse(store.ackUploadBatch(batch.batchId));
        assertFalse(store.hasUnuploadedPoints("t1"));
        assertEquals(0, count("SELECT COUNT(*) FROM userTrackPath WHERE isUploaded = 0"));
        // Once every point is uploaded, an ENDED request with the last flag true builds no batch.
        assertNull(store.buildUploadBatch("t1", "s1", "ENDED", 7, true));
    }

    @Test
    public void commitIsOneTransaction() throws Exception {
        createTrack("t1");
        NativeTrackStore store = new NativeTrackStore(context);
        assertTrue(store.ensureOpen());
        try {
            // Track "missing" has no userTrack row, so the commit throws. The assertions below
            // show none of its writes were kept.
            commit(store, "missing", 1, new ArrayList<>(Arrays.asList(point(1, "2024-05-01 10:00:00"))));
            fail("a commit for a track without its row went through");
        } catch (IllegalStateException expected) {
        }
        commit(store, "t1", 3, new ArrayList<>(Arrays.asList(point(3, "2024-05-01 10:00:00"))));
        // A commit from session s2 with sequence 4 adds no point, so only point 3 from s1 is in
        // the table.
        store.commitTrackEvent("t1", "s2", 4, "{}", new ArrayList<>(Arrays.asList(point(4, "2024-05-01 10:00:02"))),
            Collections.emptyMap(), null, new ArrayList<>());
        assertEquals(1, count("SELECT COUNT(*) FROM userTrackPath"));
        assertEquals(0, count("SELECT COUNT(*) FROM AUTOPOI WHERE trackId = 'missing'"));
        assertNull(store.getTrackRuntime("missing"));
    }

    @Test
    public void ensureOpenRefusesATrackDbLackingAColumn() throws Exception {
        NativeTrackStore store = new NativeTrackStore(context);
        // No track was created in this test, and ensureOpen does not create track.db itself.
        assertFalse(store.ensureOpen()); // no track.db yet
        try (SQLiteDatabase db = TrackDb.open(context)) {
            // Dropping isFinish leaves a track.db that lacks a column ensureOpen checks for, so it
            // stays refused and not ready.
            db.execSQL("ALTER TABLE userTrack DROP COLUMN isFinish");
        }
        assertFalse(store.ensureOpen());
        assertFalse(store.isReady());
    }

    @Test
    public void pointsWithoutSpeedOrElevationCompareAndHash() {
        // Speed, elevation and the last field are null. equals and hashCode must handle them,
        // while differing from point(), which has values there.
        CommittedPoint bare = new CommittedPoint(5, "2024-05-01 10:00:05", null, null, 116.4, 39.9, 0, 50.0, null);
        CommittedPoint same = new CommittedPoint(5, "2024-05-01 10:00:05", null, null, 116.4, 39.9, 0, 50.0, null);
        assertEquals(bare, same);
        assertEquals(bare.hashCode(), same.hashCode());
        assertNotEquals(bare, point(5, "2024-05-01 10:00:05"));
    }
}

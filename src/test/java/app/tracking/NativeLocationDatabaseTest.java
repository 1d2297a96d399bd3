/*
 * Exercises NativeLocationDatabase under Robolectric through the calls the service makes:
 * starting, pausing, resuming and ending sessions, writing and reading the event journal, keeping
 * and uploading diagnostics, attributing process exits, and migrating the old preferences buffer.
 * Each test drops the static singleton first, so getInstance builds a new database object for that
 * test. Sessions are set up before the journal or diagnostic calls that depend on them, because
 * diagnostics and exits take their owner and track from the session row.
 */
package app.tracking;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NativeLocationDatabaseTest {
    private Context context;
    private NativeLocationDatabase db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        NativeLocationDatabase.instance = null; // each test has its own files
        db = NativeLocationDatabase.getInstance(context);
    }

    /**
     * Builds a raw fix for the journal. A null sessionId leaves out _nativeSessionId, which makes
     * the event sessionless, as the pruning check needs. Only latitude varies, so reads can tell
     * events apart by it.
     */
    private static LinkedHashMap event(String sessionId, double latitude) {
        LinkedHashMap event = new LinkedHashMap();
        if (sessionId != null) event.put("_nativeSessionId", sessionId);
        event.put("latitude", latitude);
        event.put("longitude", 116.4);
        event.put("timestamp", 1000L);
        event.put("accuracy", 5.0);
        return event;
    }

    /**
     * insertNativeEvent returns the stored map with its assigned sequence under _nativeSeq.
     */
    private static long seq(Map event) {
        return ((Number) event.get("_nativeSeq")).longValue();
    }

    @Test
    public void oneActiveSessionWithGenerationsAndActiveTime() throws Exception {
        TrackingSession first = db.startOrResumeSession("s1", "t1", null, null, 7L, "RECORDING");
        assertEquals(1, first.generation);
        try {
            // Any second session is refused while s1 is not ended, even when it only asks for
            // STARTING.
            db.startOrResumeSession("s2", "t2", null, null, 7L, "STARTING");
            fail("a second active session was accepted");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().startsWith("ACTIVE_SESSION_CONFLICT"));
        }
        // The sleep lets measurable recording time pass, so the pause has at least 30 ms to fold
        // into activeDurationMs.
        Thread.sleep(30);
        // The last argument must match the session's generation. 2 is not s1's generation 1, so
        // nothing changes and false is returned.
        assertFalse(db.updateSessionState("s1", "PAUSED", 2L));
        assertTrue(db.updateSessionState("s1", "PAUSED", 1L));
        TrackingSession paused = db.getSessionById("s1");
        assertNull(paused.recordingStartedAtMs);
        assertTrue(paused.activeDurationMs >= 30);
        // Pausing also journals a pause_boundary control event ahead of any later fixes for s1.
        List pending = db.readPendingEvents(0, 10, "s1");
        assertEquals("pause_boundary", ((Map) pending.get(0)).get("_nativeControl"));

        // Resuming passes null for track and owner, and the stored values are kept. The generation
        // and the accumulated duration carry over unchanged, and a new recordingStartedAtMs
        // restarts the clock.
        TrackingSession resumed = db.startOrResumeSession("s1", null, null, null, null, "RECORDING");
        assertEquals(1, resumed.generation);
        assertEquals("t1", resumed.trackId);
        assertEquals(paused.activeDurationMs, resumed.activeDurationMs);
        assertNotNull(resumed.recordingStartedAtMs);
        assertEquals("s1", db.getActiveSession().sessionId);

        assertTrue(db.updateSessionState("s1", "ENDED", 1L));
        assertNull(db.getActiveSession());
        // s2 gets generation 2 after s1 had 1, so generations count across sessions rather than
        // within one. Resuming s2 below keeps 2.
        assertEquals(2, db.startOrResumeSession("s2", "t2", null, null, 7L, "STARTING").generation);
        assertEquals(2, db.startOrResumeSession("s2", null, null, null, null, "RECORDING").generation);
    }

    @Test
    public void journalOrderDeletionAndPreviewPruning() throws Exception {
        long a = seq(db.insertNativeEvent(event("s1", 1), 10));
        long b = seq(db.insertNativeEvent(event("s1", 2), 11));
        db.insertNativeEvent(event("s2", 9), 12);
        long c = seq(db.insertNativeEvent(event("s1", 3), 13));
        // Sequence numbers rise across all sessions; s2's insert between b and c takes a number
        // too.
        assertTrue(a < b && b < c);
        // The first argument excludes sequences up to and including a, and the session filter
        // skips s2's event, leaving exactly b and c.
        List after = db.readPendingEvents(a, 100, "s1");
        assertEquals(2, after.size());
        assertEquals(b, seq((Map) after.get(0)));
        assertEquals(3, ((Number) ((Map) after.get(1)).get("latitude")).intValue());
        // An empty session id deletes nothing. With s1, events up to and including b are deleted,
        // which is a and b, so 2; c and s2's event stay.
        assertEquals(0, db.deleteProcessedEvents(b, ""));
        assertEquals(2, db.deleteProcessedEvents(b, "s1"));
        assertEquals(c, seq((Map) db.readPendingEvents(0, 100, "s1").get(0)));
        assertEquals(1, db.readPendingEvents(0, 100, "s2").size());

        // 150 sessionless plus 60 preview_1 events make 210 under the cap of 200. Since all 60
        // previews survive, the 10 removed are the oldest sessionless ones.
        for (int i = 0; i < 150; i++) db.insertNativeEvent(event(null, 1), 20);
        for (int i = 0; i < 60; i++) db.insertNativeEvent(event("preview_1", 1), 20);
        List all = db.readPendingEvents(0, 1000, null);
        assertEquals(200 + 2, all.size()); // the newest 200 without a session or in previews, and s1's and s2's
        assertEquals(60, db.readPendingEvents(0, 1000, "preview_1").size());
    }

    /**
     * Diagnostic input names its session as nativeSessionId; session plus captureId identify a
     * diagnostic.
     */
    private static Map diagnostic(String sessionId, String captureId) {
        Map input = new HashMap();
        input.put("nativeSessionId", sessionId);
        input.put("captureId", captureId);
        input.put("value", 1);
        return input;
    }

    @Test
    public void diagnosticsRetentionAndOwnedUploadBatch() throws Exception {
        db.startOrResumeSession("s1", "t1", 11L, null, 7L, "RECORDING");
        Map stored = db.recordDiagnostic(diagnostic("s1", "c1"));
        // The owner comes from session s1's row (owner 7), not from the input map.
        assertEquals(7L, stored.get("ownerUserId"));
        // Recording the same session and captureId again returns the same eventKey instead of a
        // new row.
        assertEquals(stored.get("eventKey"), db.recordDiagnostic(diagnostic("s1", "c1")).get("eventKey"));
        db.recordDiagnostic(diagnostic("s1", "c2"));
        db.recordDiagnostic(diagnostic("other", "c3"));
        // Owner 8 owns no diagnostics, so there is no batch.
        assertNull(NativeLocationDatabase.buildUploadBatch(db, 8));

        // The batch for owner 7 holds c1 once and c2. The diagnostic for the unknown session
        // "other" is not among them.
        Map batch = NativeLocationDatabase.buildUploadBatch(db, 7);
        ArrayList ids = (ArrayList) batch.get("ids");
        assertEquals(2, ids.size());
        JSONObject payload = new JSONObject((String) batch.get("payload"));
        assertEquals("t1", payload.getString("trackId"));
        assertEquals(2, payload.getJSONArray("events").length());
        // Deletion needs both the batch's databaseId and its owner; a wrong value in either
        // deletes nothing.
        assertEquals(0, db.deleteOwnedDiagnostics(7, "another-database", ids));
        assertEquals(0, db.deleteOwnedDiagnostics(8, (String) batch.get("databaseId"), ids));
        assertEquals(2, db.deleteOwnedDiagnostics(7, (String) batch.get("databaseId"), ids));
        assertNull(NativeLocationDatabase.buildUploadBatch(db, 7));

        // rows older than 7 days go, and one loss diagnostic per session tells of them
        db.recordDiagnostic(diagnostic("s1", "old"));
        ContentValues old = new ContentValues();
        old.put("created_at_ms", System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
        db.getWritableDatabase().update("raw_location_diagnostics", old, "capture_id = ?", new String[] {"old"});
        // Trimming removes the backdated row and records a single track_diagnostic_loss for s1
        // with droppedCount 1, keeping the owner of the dropped row.
        NativeLocationDatabase.trimDiagnostics(db);
        List left = NativeLocationDatabase.loadSessionDiagnostics(db, "s1");
        assertEquals(1, left.size());
        Map loss = (Map) left.get(0);
        assertEquals("track_diagnostic_loss", loss.get("_nativeDiagnosticName"));
        assertEquals(1, ((Number) loss.get("droppedCount")).intValue());
        assertEquals(7L, ((Number) loss.get("ownerUserId")).longValue());
    }

    /**
     * processStateSummary carries the session as s= and the generation as g= after extra=, which
     * is what attribution reads.
     */
    private static Map exit(String key, String summary) {
        Map exit = new LinkedHashMap();
        exit.put("key", key);
        exit.put("timestamp", 5000L);
        exit.put("processStateSummary", summary);
        return exit;
    }

    @Test
    public void processExitsAttributedBySessionAndGeneration() throws Exception {
        db.startOrResumeSession("s1", "t1", null, null, 7L, "RECORDING");
        // k1 names s1 with its generation 1; k2 names s1 with generation 9, which does not match;
        // k3 names nothing.
        List exits = Arrays.asList(exit("k1", "phase=rec;extra=s=s1;g=1"), exit("k2", "extra=s=s1;g=9"), exit("k3", "no extra"));
        assertEquals(3, db.recordProcessExits(exits));
        // Exits are deduplicated by key, so the same list records none a second time.
        assertEquals(0, db.recordProcessExits(exits));
        List own = NativeLocationDatabase.loadSessionDiagnostics(db, "s1");
        assertEquals(1, own.size());
        assertEquals("exit:k1", ((Map) own.get(0)).get("captureId"));
        assertEquals(7L, ((Number) ((Map) own.get(0)).get("ownerUserId")).longValue());
        // Exits that match no live session generation, here k2 and k3, are kept under
        // android-unattributed.
        assertEquals(2, NativeLocationDatabase.loadSessionDiagnostics(db, "android-unattributed").size());
    }

    @Test
    public void legacyPreferenceEventsMigrate() throws Exception {
        // Only the first entry is a complete fix; the second lacks longitude and a session, and
        // the third is not an object. The expected result pairs 1 with 2 accordingly.
        JSONArray events = new JSONArray()
            .put(new JSONObject().put("_nativeSeq", 41).put("_nativeSessionId", "s1").put("latitude", 1).put("longitude", 2))
            .put(new JSONObject().put("latitude", 1))
            .put(3);
        context.getSharedPreferences("location_service_buffer", Context.MODE_PRIVATE).edit().putString("events", events.toString()).commit();
        LegacyMigrationResult result = db.migrateLegacyPreferenceEvents();
        assertEquals(new LegacyMigrationResult(1, 2), result);
        // A migrated event keeps its old sequence number 41.
        assertEquals(41L, seq((Map) db.readPendingEvents(0, 10, "s1").get(0)));
        assertFalse(context.getSharedPreferences("location_service_buffer", Context.MODE_PRIVATE).contains("events"));
        // The next insert gets 42, so migration moves the sequence counter past imported numbers.
        assertEquals(42L, seq(db.insertNativeEvent(event("s1", 1), 1)));
        // With the preference key removed, a second migration has nothing to do and returns null.
        assertNull(db.migrateLegacyPreferenceEvents());
    }
}

/*
 * Runs NativeTrackUploader against a local ApiServer stub through two entry points: Messenger
 * messages to the bound NativeTrackUploadService, as the activity sends them, and direct
 * scheduleUpload calls with a completion callback, as LocationService makes them. setUp resets the
 * uploader and SignalDatabaseHelper singletons, starts the stub expecting token-7, and creates
 * track t1 with registration data. Points go into track.db directly, and results are checked in
 * the reply or UploadResult, in track.db tables, and in the requests the stub logged. The tests
 * cover registration and 500-point batches, resending one batch after refusals, per-session saved
 * settings, the empty ended case, and a request without a trackId.
 */
package app.tracking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import apiserver.ApiServer;
import cn.belrario.app.NativeTrackUploadService;
import host.TrackDb;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeTrackUploaderTest {
    private Context context;
    private ApiServer server;
    private final List<Bundle> replies = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The previous test's uploader still holds its track store, so the store is closed before
        // the singleton is dropped.
        if (NativeTrackUploader.instance != null) NativeTrackUploader.instance.trackStore.close();
        NativeTrackUploader.instance = null; // each test has its own files
        SignalDatabaseHelper.instance = null;
        server = new ApiServer(0, "token-7", File.createTempFile("api", ".jsonl"));
        TrackDb.createTrack(context, new JSONObject().put("trackId", "t1").put("userId", 7)
            .put("registration", new JSONObject().put("trackId", "t1").put("title", "walk")));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void addPoints(int count) throws Exception {
        try (SQLiteDatabase db = TrackDb.open(context)) {
            for (int i = 0; i < count; i++) {
                ContentValues row = new ContentValues();
                row.put("trackId", "t1");
                // Minutes and seconds come from the index. For example, i = 500 gives 500 / 60 = 8
                // and 500 % 60 = 20, so 10:08:20, the time checked for the 501st point. The
                // pattern only holds below 3600 rows.
                row.put("createTime", String.format("2024-05-01 10:%02d:%02d", i / 60 % 60, i % 60));
                row.put("longitude", 116.4 + i * 1e-4);
                row.put("latitude", 39.9);
                row.put("smoothElevation", 50.0);
                row.put("speed", 1.5);
                // Rows are inserted without native fields; the assertions rely on isUploaded
                // starting at 0 for them.
                db.insertOrThrow("userTrackPath", null, row);
            }
        }
    }

    private long count(String sql) throws Exception {
        try (SQLiteDatabase db = TrackDb.open(context); Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    private Bundle request(String trackId, long requestId, boolean ended) {
        Bundle data = new Bundle();
        // A null trackId leaves the key out, which the last test uses to send a request the
        // service ignores.
        if (trackId != null) data.putString("trackId", trackId);
        data.putLong("requestId", requestId);
        data.putBoolean("ended", ended);
        data.putString("authToken", "token-7");
        // The base URL here ends with a slash; direct uploads pass it without one.
        data.putString("apiBaseUrl", server.baseUrl() + "/");
        data.putLong("userId", 7);
        return data;
    }

    /** Sends what=1 to the bound service as the activity does and waits up to 10 s for the reply. */
    private Bundle send(Messenger service, Bundle data, boolean expectReply) throws Exception {
        int before = replies.size();
        Message message = Message.obtain(null, 1);
        message.setData(data);
        // The handler copies the reply's data, because Android recycles a Message once its handler
        // returns.
        message.replyTo = new Messenger(new Handler(Looper.getMainLooper(), reply -> {
            replies.add(new Bundle(reply.getData()));
            return true;
        }));
        service.send(message);
        // The loop idles the main looper so the reply handler can run, and waits 10 s when a reply
        // is due or 500 ms otherwise. It returns null if no reply came.
        for (long end = System.currentTimeMillis() + (expectReply ? 10_000 : 500); replies.size() == before && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return replies.size() > before ? replies.get(before) : null;
    }

    private UploadResult upload(boolean ended) throws Exception {
        return upload(ended, new UploadConfiguration("t1", 7, server.baseUrl(), "token-7"));
    }

    /** Calls the uploader directly, as LocationService does, and waits for the result. */
    private UploadResult upload(boolean ended, UploadConfiguration config) throws Exception {
        UploadResult[] result = new UploadResult[1];
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        NativeTrackUploader uploader = NativeTrackUploader.holder.getInstance(context);
        // The callback completes the latch and returns Unit, as the uploader's Kotlin callback
        // type requires.
        uploader.scheduleUpload("t1", "s1", ended, null, config, r -> {
            result[0] = r;
            done.countDown();
            return kotlin.Unit.INSTANCE;
        });
        assertTrue(done.await(20, java.util.concurrent.TimeUnit.SECONDS));
        Thread.sleep(50); // the worker clears its in-flight flag after the callback
        return result[0];
    }

    @Test
    public void messengerRequestRegistersTrackThenUploadsInBatchesOf500() throws Exception {
        addPoints(501);
        Messenger service = new Messenger(Robolectric.buildService(NativeTrackUploadService.class).create().get().onBind(new Intent()));

        // The first request registers the track and then sends one batch, leaving 1 of 501 points.
        Bundle reply = send(service, request("t1", 11, false), true);
        assertEquals(11, reply.getLong("requestId"));
        assertTrue(reply.getBoolean("accepted"));
        assertTrue(reply.getBoolean("attempted"));
        assertEquals(1, reply.getInt("remainingPoints"));
        assertFalse(reply.getBoolean("noUploadablePoints"));
        JSONObject create = server.requests.get(0);
        assertEquals("/track/create", create.getString("path"));
        assertEquals("Bearer token-7", create.getJSONObject("headers").getString("Authorization"));
        assertEquals("app", create.getJSONObject("headers").getString("Client-type"));
        assertEquals(1, new JSONObject(create.getString("body")).getInt("trackingProtocolVersion"));
        // The tripId stored is 9001, the one the stub answers with, and isCreated is set once
        // registration succeeds.
        assertEquals(9001, count("SELECT tripId FROM userTrack WHERE trackId = 't1' AND isCreated = 1"));
        assertEquals(0, count("SELECT COUNT(*) FROM native_track_registration"));
        assertEquals(500, server.points("t1").size());
        assertEquals(500, count("SELECT COUNT(*) FROM userTrackPath WHERE isUploaded = 1"));

        reply = send(service, request("t1", 12, false), true);
        assertEquals(12, reply.getLong("requestId"));
        assertTrue(reply.getBoolean("accepted"));
        assertEquals(0, reply.getInt("remainingPoints"));
        assertEquals(501, server.points("t1").size());
        assertEquals("2024-05-01 10:08:20", server.points("t1").get(500)[4]);
        assertEquals(0, count("SELECT COUNT(*) FROM userTrackPath WHERE isUploaded = 0"));
        assertEquals(0, count("SELECT COUNT(*) FROM native_track_upload_batch"));
        // Three requests are one /track/create and two batches, 500 points then 1.
        assertEquals(3, server.requests.size()); // registered once
    }

    @Test
    public void refusedAnswersKeepTheBatchToBeSentAgain() throws Exception {
        addPoints(3);
        server.fail = "status";
        UploadResult result = upload(false);
        // With registration refused, no batch is sent and the track stays uncreated.
        assertFalse(result.accepted); // registration refused, nothing else sent
        assertTrue(result.attempted);
        assertEquals(1, server.requests.size());
        assertEquals(0, count("SELECT COUNT(*) FROM userTrack WHERE isCreated = 1"));

        server.fail = null;
        try (SQLiteDatabase db = TrackDb.open(context)) {
            // Marking the track as created lets the uploads below skip registration and reach the
            // batch step.
            db.execSQL("UPDATE userTrack SET isCreated = 1, tripId = 5 WHERE trackId = 't1'");
        }
        // Each failure mode the stub offers leaves the stored batch in place and marks no point
        // uploaded.
        for (String fail : new String[] {"status", "code", "oversize"}) {
            server.fail = fail;
            result = upload(false);
            assertFalse(fail, result.accepted);
            assertEquals(fail, 1, result.remainingPoints);
            assertEquals(fail, 0, count("SELECT COUNT(*) FROM userTrackPath WHERE isUploaded = 1"));
            assertEquals(fail, 1, count("SELECT COUNT(*) FROM native_track_upload_batch"));
        }
        server.fail = null;
        result = upload(true);
        assertTrue(result.accepted);
        assertEquals(0, result.remainingPoints);
        assertEquals(3, count("SELECT COUNT(*) FROM userTrackPath WHERE isUploaded = 1"));
        // The stub saw one batchId over all attempts, and the accepted one carries the ENDED
        // state.
        assertEquals(1, server.batches.size()); // the same batchId each time
        assertEquals("ENDED", server.batches.values().iterator().next().getString("trackingState"));
        assertEquals(3, server.points("t1").size());
    }

    @Test
    public void periodicUploadUsesTheSettingsSavedForTheSession() throws Exception {
        addPoints(2);
        try (SQLiteDatabase db = TrackDb.open(context)) {
            db.execSQL("UPDATE userTrack SET isCreated = 1 WHERE trackId = 't1'");
        }
        // With a null configuration the uploader looks up settings saved for session s1 through
        // SignalDatabaseHelper.
        UploadResult result = upload(false, null);
        assertFalse(result.attempted); // nothing saved for s1 yet
        assertTrue(server.requests.isEmpty());
        SignalDatabaseHelper.getInstance(context).saveConfiguration("s1", "t1", server.baseUrl() + "/", "token-7", 7);
        result = upload(false, null);
        assertTrue(result.accepted);
        assertEquals(2, server.points("t1").size());
    }

    @Test
    public void endedTrackWithNothingToSendReportsNoUploadablePoints() throws Exception {
        try (SQLiteDatabase db = TrackDb.open(context)) {
            db.execSQL("UPDATE userTrack SET isCreated = 1 WHERE trackId = 't1'");
        }
        UploadResult result = upload(true);
        // The ended track has no points, so the result reports noUploadablePoints and nothing is
        // sent.
        assertTrue(result.noUploadablePoints);
        assertFalse(result.attempted);
        assertFalse(result.accepted);
        assertEquals(0, result.remainingPoints);
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void requestWithoutTrackIdGetsNoReply() throws Exception {
        addPoints(1);
        Messenger service = new Messenger(Robolectric.buildService(NativeTrackUploadService.class).create().get().onBind(new Intent()));
        assertNull(send(service, request(null, 13, false), false));
        // The wait after the missing reply checks that no request reaches the stub late either.
        Thread.sleep(200);
        assertTrue(server.requests.isEmpty());
    }
}

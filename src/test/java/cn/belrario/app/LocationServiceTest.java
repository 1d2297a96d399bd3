/*
 * Runs the location service under Robolectric against a session from the native database: it
 * starts the service with an ensure-active-session intent, feeds simulated GPS fixes and checks
 * what reaches Messenger clients, the journal and the track table. Other tests cover moving the
 * legacy preference buffer, the minute-by-minute health diagnostic, stopping on an ended session
 * or a stale generation, the boot receiver and the recovery job. After every fix or message,
 * ServiceHost.settle lets the service's asynchronous work finish before any assertion.
 */
package cn.belrario.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;

import app.core.RecoveryScheduler;
import app.tracking.NativeLocationDatabase;
import app.tracking.TrackingSession;
import host.ServiceHost;
import host.TrackDb;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private Application app;
    private NativeLocationDatabase db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        NativeLocationDatabase.instance = null; // each test has a fresh app and database file
        db = NativeLocationDatabase.getInstance(app);
    }

    /**
     * The generation is passed separately so a test can send one that differs from the stored
     * session.
     */
    private Intent ensure(TrackingSession session, long generation) {
        return new Intent(app, LocationService.class).setAction("cn.belrario.app.action.ENSURE_ACTIVE_SESSION")
            .putExtra("nativeSessionId", session.sessionId).putExtra("sessionGeneration", generation)
            .putExtra("recoveryReason", "test");
    }

    private LocationService start(TrackingSession session, long generation) {
        // Start flags 0 and start id 1; returns the running service instance.
        return Robolectric.buildService(LocationService.class, ensure(session, generation)).create().startCommand(0, 1).get();
    }

    private void feed(double latitude) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the subscription's interval
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(116.4);
        location.setAccuracy(5f);
        location.setAltitude(50);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        // The service writes fixes off the calling thread, so this waits for that work before the
        // caller looks.
        ServiceHost.settle();
    }

    private static void send(Messenger service, int what, Messenger client) throws Exception {
        Message message = Message.obtain(null, what);
        // replyTo carries the client messenger, which the service keeps or drops depending on the
        // what code.
        message.replyTo = client;
        service.send(message);
        ServiceHost.settle();
    }

    @Test
    public void recordsAFixForItsSessionAndItsClients() throws Exception {
        shadowOf(app).grantPermissions(FINE);
        TrackDb.createTrack(app, new JSONObject().put("trackId", "t1").put("userId", 7));
        TrackingSession session = db.startOrResumeSession("s1", "t1", null, null, 7L, "RECORDING");
        LocationService service = start(session, session.generation);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        List<JSONObject> events = new ArrayList<>();
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                try {
                    // Only what 3 carries an event; the JSON text lives in the eventJson bundle
                    // entry.
                    if (message.what == 3) events.add(new JSONObject(message.getData().getString("eventJson")));
                } catch (Exception e) {
                    // Rethrowing as an AssertionError fails the test instead of losing the error
                    // inside the handler.
                    throw new AssertionError(e);
                }
            }
        });
        Messenger messenger = new Messenger(service.onBind(null));
        // What 1 registers the client, and its first event reports the native buffer as dirty.
        send(messenger, 1, client);
        assertTrue(events.get(0).getBoolean("_nativeBufferDirty"));

        feed(39.9);
        JSONObject event = events.get(events.size() - 1);
        assertEquals(39.9, event.getDouble("latitude"), 1e-9);
        long seq = event.getLong("_nativeSeq"); // journaled
        feed(39.9001);
        feed(39.9002); // later fixes let the runtime commit the first
        try (SQLiteDatabase track = TrackDb.open(app);
             Cursor point = track.rawQuery("SELECT nativeSeq, latitude FROM userTrackPath WHERE trackId = 't1' ORDER BY id", null)) {
            assertTrue(point.moveToFirst());
            assertEquals(seq, point.getLong(0));
            assertEquals(39.9, point.getDouble(1), 1e-3);
        }

        // What 2 unregisters the client, so the next fix produces no event for it.
        send(messenger, 2, client);
        events.clear();
        feed(39.9003);
        assertTrue(events.isEmpty());
    }

    @Test
    public void diagnosticsMoveTheLegacyBufferAndReportHealthEveryMinute() throws Exception {
        shadowOf(app).grantPermissions(FINE);
        // A legacy buffer belonging to another session; starting the service removes it from the
        // preferences.
        app.getSharedPreferences("location_service_buffer", 0).edit()
            .putString("events", "[{\"_nativeSeq\":7,\"_nativeSessionId\":\"old\",\"latitude\":39.9}]").commit();
        TrackingSession session = db.startOrResumeSession("s1", "t1", null, null, 7L, "RECORDING");
        start(session, session.generation);
        assertFalse(app.getSharedPreferences("location_service_buffer", 0).contains("events"));
        // One minute on the clock fires the periodic report, which is stored as a diagnostic for
        // s1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        ServiceHost.settle();
        assertTrue(NativeLocationDatabase.loadSessionDiagnostics(db, "s1").toString().contains("_nativeDiagnosticName=track_android_health"));
    }

    @Test
    public void anEndedSessionIsFinishedAndTheServiceStops() throws Exception {
        shadowOf(app).grantPermissions(FINE);
        TrackDb.createTrack(app, new JSONObject().put("trackId", "t1").put("userId", 7));
        TrackingSession session = db.startOrResumeSession("s1", "t1", null, null, 7L, "RECORDING");
        ServiceController<LocationService> controller = Robolectric.buildService(LocationService.class, ensure(session, session.generation)).create().startCommand(0, 1);
        feed(39.9);
        assertTrue(db.updateSessionState("s1", "ENDED", session.generation));
        // The same ensure intent sent again makes the service see the ENDED state.
        controller.withIntent(ensure(session, session.generation)).startCommand(0, 2);
        ServiceHost.settle();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertFalse(controller.get().acceptingLocationEvents);
        try (SQLiteDatabase track = TrackDb.open(app);
             Cursor row = track.rawQuery("SELECT isEnded, processedSeq FROM native_track_runtime WHERE trackId = 't1'", null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            assertEquals(1, row.getLong(1));
        }
    }

    @Test
    public void aStaleGenerationStopsTheService() {
        shadowOf(app).grantPermissions(FINE);
        TrackingSession session = db.startOrResumeSession("s1", "t1", null, null, 7L, "RECORDING");
        // The intent's generation is one past the stored one, so the service stops itself before
        // it subscribes to location.
        LocationService service = start(session, session.generation + 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(service.locationListener);
    }

    @Test
    public void bootWithAnActiveSessionStartsTheServiceOnlyWithPermission() {
        TrackingSession session = db.startOrResumeSession("s1", "t1", null, null, 7L, "RECORDING");
        // With no permission, boot starts no service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // With fine and background location granted, boot starts the service for the active
        // session and schedules the recovery job.
        shadowOf(app).grantPermissions(FINE, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("cn.belrario.app.action.ENSURE_ACTIVE_SESSION", started.getAction());
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        assertEquals("s1", started.getStringExtra("nativeSessionId"));
        assertEquals(session.generation, started.getLongExtra("sessionGeneration", -1));
        assertEquals("device_boot", started.getStringExtra("recoveryReason"));
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(RecoveryScheduler.JOB_ID));
    }

    @Test
    public void theJobWithoutASessionCancelsItself() {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        RecoveryScheduler.scheduleRecovery(app);
        Object armed = scheduler.getPendingJob(RecoveryScheduler.JOB_ID);
        // A second schedule leaves the same pending job object in place.
        RecoveryScheduler.scheduleRecovery(app);
        assertSame(armed, scheduler.getPendingJob(RecoveryScheduler.JOB_ID));
        // With no active session, the job reports no work and cancels itself.
        assertFalse(Robolectric.buildService(LocationJobService.class).create().get().onStartJob(null));
        assertNull(scheduler.getPendingJob(RecoveryScheduler.JOB_ID));
    }
}

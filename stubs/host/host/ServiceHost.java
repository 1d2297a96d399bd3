// The host driver's actions for the location service: what the user, the system and Dart do around it.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;

import app.tracking.NativeLocationDatabase;
import app.tracking.TrackingSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

public final class ServiceHost {
    /** The device's wall clock at boot: System.currentTimeMillis() here does not follow the loopers' clock. */
    static final long WALL_AT_BOOT = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    /** The Messenger clients the driver registered, by service class name: {service, client}. */
    static final Map<String, Messenger[]> clients = new HashMap<>();

    /** The user grants permissions: {"op":"grant","permissions":["android.permission.ACCESS_FINE_LOCATION"]}. */
    static void grant(Application app, JSONObject a) throws Exception {
        JSONArray list = a.getJSONArray("permissions");
        for (int i = 0; i < list.length(); i++) shadowOf(app).grantPermissions(list.getString(i));
    }

    /** Dart's session in the registry: {"op":"session","sessionId":"s1","trackId":"t1","userId":7,"state":"RECORDING"}. */
    static void session(Application app, JSONObject a) throws Exception {
        NativeLocationDatabase db = NativeLocationDatabase.getInstance(app);
        String id = a.getString("sessionId");
        String state = a.optString("state", "RECORDING");
        if (state.equals("STARTING") || state.equals("RECORDING") || state.equals("PAUSED")) {
            db.startOrResumeSession(id, a.optString("trackId", null), null, null, a.has("userId") ? a.getLong("userId") : null, state);
        } else {
            db.updateSessionState(id, state, null);
        }
        TrackingSession session = db.getSessionById(id);
        HostDriver.emit("session", session == null ? null : session.toFieldMap());
    }

    /** The system runs the scheduled jobs: {"op":"runJobs"}. */
    static void runJobs(Application app) throws Exception {
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            Class<? extends Service> type = Class.forName(job.getService().getClassName()).asSubclass(Service.class);
            JobService service = (JobService) Robolectric.buildService(type).create().get();
            HostDriver.emit("jobRun", job.getService().getClassName() + " reschedule=" + service.onStartJob(null));
        }
    }

    /** A GPS fix: {"op":"fix","latitude":39.9,"longitude":116.4,"accuracy":5,"altitude":50,"speed":1.2}. */
    static void fix(Application app, JSONObject a) throws Exception {
        idle(1000); // at most one fix a second, as subscribed
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(a.getDouble("latitude"));
        location.setLongitude(a.getDouble("longitude"));
        location.setAccuracy((float) a.optDouble("accuracy", 5));
        if (a.has("altitude")) location.setAltitude(a.getDouble("altitude"));
        if (a.has("speed")) location.setSpeed((float) a.getDouble("speed"));
        location.setTime(WALL_AT_BOOT + SystemClock.elapsedRealtime()); // the device clock runs with the driver's idle
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /** The device has these sensors: {"op":"sensors","types":[11,6]} (before the app registers). */
    static void sensors(Application app, JSONObject a) throws Exception {
        SensorManager manager = app.getSystemService(SensorManager.class);
        JSONArray types = a.getJSONArray("types");
        for (int i = 0; i < types.length(); i++) {
            if (manager.getDefaultSensor(types.getInt(i)) == null) shadowOf(manager).addSensor(ShadowSensor.newInstance(types.getInt(i)));
        }
    }

    /** A sensor reading: {"op":"sensor","type":11,"values":[0,0,0.7071,0.7071]}. */
    static void sensor(Application app, JSONObject a) throws Exception {
        SensorManager manager = app.getSystemService(SensorManager.class);
        JSONArray list = a.getJSONArray("values");
        float[] values = new float[list.length()];
        for (int i = 0; i < values.length; i++) values[i] = (float) list.getDouble(i);
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(manager.getDefaultSensor(a.getInt("type"))).setValues(values)
            .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    /** Binds a running service as a client, registers for its events (what=1) and prints each: {"op":"listen"}. */
    static void listen(Application app, JSONObject a) throws Exception {
        String name = a.optString("service", "cn.belrario.app.LocationService");
        ServiceController<? extends Service> controller = HostDriver.services.get(name);
        if (controller == null) throw new IllegalStateException(name + " is not running");
        Messenger service = new Messenger(controller.get().onBind(new Intent().setClassName(app, name)));
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                try {
                    HostDriver.emit("event", new JSONObject(message.getData().getString("eventJson")));
                } catch (Exception e) {
                    HostDriver.emit("error", "event: " + e);
                }
            }
        });
        clients.put(name, new Messenger[] {service, client});
        send(service, client, 1);
    }

    /** Unregisters the client (what=2): {"op":"unlisten"}. */
    static void unlisten(JSONObject a) throws Exception {
        Messenger[] pair = clients.remove(a.optString("service", "cn.belrario.app.LocationService"));
        if (pair != null) send(pair[0], pair[1], 2);
    }

    private static void send(Messenger service, Messenger client, int what) throws Exception {
        Message message = Message.obtain(null, what);
        message.replyTo = client;
        service.send(message);
    }

    /** Prints a track's committed points from track.db: {"op":"points","trackId":"t1"}. */
    static void points(Application app, JSONObject a) throws Exception {
        try (SQLiteDatabase db = TrackDb.open(app);
             Cursor c = db.rawQuery("SELECT nativeSeq, createTime, latitude, longitude, elevation, section FROM userTrackPath WHERE trackId = ? ORDER BY id", new String[] {a.getString("trackId")})) {
            while (c.moveToNext()) {
                JSONObject point = new JSONObject();
                for (int i = 0; i < c.getColumnCount(); i++) point.put(c.getColumnName(i), c.isNull(i) ? JSONObject.NULL : c.getType(i) == Cursor.FIELD_TYPE_FLOAT ? c.getDouble(i) : c.getString(i));
                HostDriver.emit("point", point);
            }
        }
    }

    /** Lets time pass for every looper of the app, as on a device: each task runs when it falls due, in time order. */
    static void idle(long ms) {
        long end = SystemClock.uptimeMillis() + ms;
        settle();
        for (long next; (next = nextDue()) != 0 && next <= end; settle()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, next - SystemClock.uptimeMillis())));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, end - SystemClock.uptimeMillis())));
        settle();
    }

    /** The uptime at which the earliest task of any live looper falls due; 0 when none is scheduled. */
    private static long nextDue() {
        long next = 0;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            long at = looper.getThread().isAlive() ? shadowOf(looper).getNextScheduledTaskTime().toMillis() : 0;
            if (at != 0 && (next == 0 || at < next)) next = at;
        }
        return next;
    }

    /** Lets the app's own threads finish what they were handed (journal, runtime, events). */
    public static void settle() {
        for (int round = 0; round < 4; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                try {
                    if (looper.getThread().isAlive()) shadowOf(looper).idle();
                } catch (IllegalStateException quit) {
                    // a worker thread's looper (the runtime's) quit between the check and the idle
                }
            }
        }
    }
}

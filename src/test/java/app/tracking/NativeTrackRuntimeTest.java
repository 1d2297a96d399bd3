/*
 * Drives NativeTrackRuntime as the location service does. Fixes for session s1 on track t1 are
 * journaled into NativeLocationDatabase, a drain is posted and run on the main looper, and the
 * committed points and track totals are then read straight from track.db. Each test gets a fresh
 * database singleton, a created track row and a RECORDING session before the runtime is built, and
 * collects what the runtime emits through its callback. The tests cover distance and auto POIs, a
 * new section after a gap, climb hysteresis for GPS and barometer altitude, release of smoothed
 * points, outliers, and resuming from the stored checkpoint.
 */
package app.tracking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import host.TrackDb;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The runtime as the service drives it: fixes journaled in NativeLocationDatabase, drained into track.db. */
@RunWith(RobolectricTestRunner.class)
public class NativeTrackRuntimeTest {
    /**
     * M_PER_DEG is metres per degree of latitude on a 6371 km sphere, about 111195 m. LAT also
     * scales longitude through cos(LAT).
     */
    private static final double LAT = 39.9, LON = 116.4, M_PER_DEG = 6371000.0 * Math.PI / 180.0;
    private Context context;
    private NativeLocationDatabase db;
    private NativeTrackRuntime runtime;
    private final List<Map<String, ?>> events = new ArrayList<>();
    /** Fix times an hour back are past their smoothing deadline, so each point commits at once. */
    private final long past = System.currentTimeMillis() - 3_600_000L;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NativeLocationDatabase.instance = null;
        db = NativeLocationDatabase.getInstance(context);
        TrackDb.createTrack(context, new JSONObject().put("trackId", "t1").put("userId", 7));
        db.startOrResumeSession("s1", "t1", null, null, 7L, "RECORDING");
        runtime = newRuntime();
    }

    private NativeTrackRuntime newRuntime() {
        // The handler is on the main looper, so posted drains and delayed releases run only when a
        // test idles that looper.
        return new NativeTrackRuntime(context, new Handler(Looper.getMainLooper()), events::add);
    }

    /** Journals a fix north/east metres from the origin, as the service does. */
    private void fix(double north, double east, Double altitude, long time, Double accuracy) {
        LinkedHashMap<String, Object> e = new LinkedHashMap<>();
        e.put("_nativeSessionId", "s1");
        e.put("latitude", LAT + north / M_PER_DEG);
        // East metres are divided by the shorter length of a longitude degree at LAT. For example,
        // 300 m east is 300 / (111195 × 0.767), about 0.00352°.
        e.put("longitude", LON + east / (M_PER_DEG * Math.cos(Math.toRadians(LAT))));
        // Accuracy and altitude are left out when null, so fixes that lack them can be tested.
        if (accuracy != null) e.put("accuracy", accuracy);
        if (altitude != null) e.put("altitude", altitude);
        e.put("altitudeAccuracy", 3.0);
        e.put("timestamp", time);
        db.insertNativeEvent(e, time);
    }

    private void drain() {
        runtime.scheduleDrain();
        // Idling runs the posted drain, and anything it posts without delay, before the test reads
        // track.db.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The committed points as {north m, east m, section, nativeSeq}. */
    private List<double[]> points() throws Exception {
        List<double[]> points = new ArrayList<>();
        try (SQLiteDatabase t = TrackDb.open(context);
             Cursor c = t.rawQuery("SELECT latitude, longitude, section, nativeSeq FROM userTrackPath ORDER BY nativeSeq", null)) {
            while (c.moveToNext()) {
                points.add(new double[] {(c.getDouble(0) - LAT) * M_PER_DEG,
                    (c.getDouble(1) - LON) * M_PER_DEG * Math.cos(Math.toRadians(LAT)), c.getInt(2), c.getLong(3)});
            }
        }
        return points;
    }

    private double stat(String column) throws Exception {
        try (SQLiteDatabase t = TrackDb.open(context);
             Cursor c = t.rawQuery("SELECT IFNULL(" + column + ", 0) FROM userTrack WHERE trackId = 't1'", null)) {
            c.moveToFirst();
            return c.getDouble(0);
        }
    }

    @Test
    public void walkDrainsIntoPointsWithDistanceAndAnAutoPoiPerKilometre() throws Exception {
        // 150 m every 10 s northwards: nine fixes make 1.2 km
        for (int i = 0; i < 9; i++) fix(150.0 * i, 0, 50.0, past + 10_000L * i, 5.0);
        drain();
        List<double[]> points = points();
        assertEquals(9, points.size());
        // Eight 150 m steps make 1200 m; the ±15 m tolerance allows for filtering.
        assertEquals(1200.0, stat("distance"), 15.0);
        for (double[] p : points) assertEquals(0, (int) p[2]);
        // 1.2 km passes one kilometre mark, so exactly one AUTOPOI row is expected.
        try (SQLiteDatabase t = TrackDb.open(context); Cursor c = t.rawQuery("SELECT pointIndex FROM AUTOPOI", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
            assertEquals(1, c.getCount());
        }
        assertTrue(db.readPendingEvents(0, 100, "s1").isEmpty()); // the journal is acknowledged
        assertTrue(events.stream().anyMatch(e -> Boolean.TRUE.equals(e.get("_nativeTrackChanged"))));
        assertTrue(events.stream().anyMatch(e -> Boolean.TRUE.equals(e.get("_nativeTrackPreview")) && e.get("latitude") != null));
    }

    @Test
    public void longPauseThenJumpStartsANewSection() throws Exception {
        for (int i = 0; i < 3; i++) fix(8.0 * i, 0, 50.0, past + 1000L * i, 5.0);
        // 70 s later, 300 m east, walking on: the third fix recovers the filter
        for (int i = 0; i < 4; i++) fix(4.0 + 8.0 * i, 300, 50.0, past + 72_000L + 1000L * i, 5.0);
        drain();
        List<double[]> points = points();
        // The first group's points stay in section 0, and the last point, after the gap and jump,
        // is in section 1.
        assertEquals(0, (int) points.get(0)[2]);
        double[] last = points.get(points.size() - 1);
        assertEquals(1, (int) last[2]);
        assertEquals(300.0, last[1], 10.0);
        // 16 m comes from the first three fixes and 8 m from the last step after the filter
        // recovers.
        assertEquals(16.0 + 8.0, stat("distance"), 4.0); // the jump adds no distance
    }

    @Test
    public void climbAndDescentFollowTheGpsHysteresis() throws Exception {
        // 4 m for GPS altitude: +3 m is not a climb, +10 m is; then back down
        double[] gps = {100, 100, 100, 103, 103, 103, 103, 110, 110, 110, 110, 100, 100, 100, 100};
        for (int i = 0; i < gps.length; i++) fix(8.0 * i, 0, gps[i], past + 1000L * i, 5.0);
        drain();
        assertEquals(6.41, stat("totalAscent"), 0.01);
        assertEquals(4.0, stat("totalDescent"), 0.1);
    }

    @Test
    public void barometerGivesMetresAndTheFinerHysteresis() throws Exception {
        // the pressure sensor runs while recording; 1000 hPa is about 111 m
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sensors).addSensor(pressure);
        // The drain comes before the sample so the runtime has bound the recording session and
        // listens to the pressure sensor.
        drain();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(pressure)
            .setValues(new float[] {1000f}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        // 110.9 m matches the standard-atmosphere formula 44330 × (1 − (p / 1013.25)^(1 / 5.255))
        // at p = 1000 hPa.
        assertEquals(110.9, runtime.barometerAltitude, 0.1);
        assertEquals(System.currentTimeMillis(), runtime.barometerSampleTimeMs, 2000);
        // 2 m for barometer altitude: +3 m is a climb
        double[] baro = {50, 50, 50, 53, 53, 53, 53};
        for (int i = 0; i < baro.length; i++) {
            // The fields are set directly so each fix pairs with a chosen barometer altitude
            // sampled at the fix's own time. Draining per fix makes each reading apply to that
            // fix.
            runtime.barometerAltitude = baro[i];
            runtime.barometerSampleTimeMs = past + 1000L * i;
            fix(8.0 * i, 0, 80.0, past + 1000L * i, 5.0);
            drain();
        }
        assertEquals(2.4, stat("totalAscent"), 0.01); // 50 -> 53 smoothed to 52.4
        assertEquals(83.0, stat("maxElevation"), 0.1);
    }

    @Test
    public void smoothedPointsAreReleasedAtTheirDeadline() throws Exception {
        long now = System.currentTimeMillis();
        // Fix times just before now are still within their smoothing deadline, unlike the hour-old
        // times used elsewhere.
        for (int i = 0; i < 3; i++) fix(8.0 * i, 0, 50.0, now - 3000L + 1000L * i, 5.0);
        drain();
        assertEquals(1, points().size()); // two frames wait for later fixes
        events.clear();
        // Advancing the looper clock by 10 s runs the delayed releases, committing the two waiting
        // points and signalling a track change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(3, points().size());
        assertTrue(events.stream().anyMatch(e -> Boolean.TRUE.equals(e.get("_nativeTrackChanged"))));
    }

    @Test
    public void outlierAndFixWithoutAccuracyDoNotMoveOrBlockTheTrack() throws Exception {
        for (int i = 0; i < 10; i++) {
            boolean outlier = i == 5;
            // The fix at i == 5 jumps 500 m east and the one at i == 7 has no accuracy.
            fix(8.0 * i, outlier ? 500 : 0, 50.0, past + 1000L * i, i == 7 ? null : 5.0);
        }
        drain();
        List<double[]> points = points();
        for (double[] p : points) assertEquals(0.0, p[1], 5.0);
        // The last committed point is the tenth journal entry, so neither odd fix stalled the
        // drain even though the outlier is not plotted.
        assertEquals(10L, (long) points.get(points.size() - 1)[3]);
        assertTrue(db.readPendingEvents(0, 100, "s1").isEmpty());
    }

    @Test
    public void drainResumesFromTheStoredCheckpoint() throws Exception {
        for (int i = 0; i < 4; i++) fix(10.0 * i, 0, 50.0, past + 5000L * i, 5.0);
        drain();
        double distance = stat("distance");
        // Four fixes 10 m apart make 30 m.
        assertEquals(30.0, distance, 3.0);
        // a new process: a new runtime binds the session from the stored checkpoint
        runtime = newRuntime();
        for (int i = 4; i < 8; i++) fix(10.0 * i, 0, 50.0, past + 5000L * i, 5.0);
        drain();
        assertEquals(8, points().size());
        // Seven 10 m steps make 70 m, so the step between the two runtimes' fixes is counted as
        // well.
        assertEquals(70.0, stat("distance"), 5.0);
        assertEquals(8L, (long) points().get(7)[3]);
        assertEquals("s1", runtime.stateMap.get("sessionId"));
    }
}

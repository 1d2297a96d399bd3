// Host driver (the start): plays the Android system and the Dart side for the app under Robolectric.
package host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Reads a script of JSON lines, one action a line ({"op": ...}), and prints one JSON line per
 * result. The application comes from the manifest; the driver only does the host's part. Run:
 * mvn -q test -Dtest=HostDriver -Dscript=stubs/host/example.jsonl
 */
@RunWith(RobolectricTestRunner.class)
public class HostDriver {
    public static Application app;
    /** Services the driver created for the app, by class name, as the system would. */
    public static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int logsShown;

    public static void emit(String kind, Object value) {
        JSONObject line = new JSONObject();
        try {
            line.put(kind, JSONObject.wrap(value));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.out.println(line);
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String script = System.getProperty("script");
        if (script == null || script.isEmpty() || script.startsWith("$")) {
            script = "stubs/host/example.jsonl";
        }
        emit("started", app.getClass().getName());
        for (String text : Files.readAllLines(Paths.get(script))) {
            text = text.trim();
            if (text.isEmpty() || text.startsWith("#")) {
                continue;
            }
            JSONObject action = new JSONObject(text);
            try {
                perform(action.getString("op"), action);
            } catch (Exception e) {
                emit("error", action.getString("op") + ": " + e);
            }
            shadowOf(Looper.getMainLooper()).idle();
            printLogs();
        }
    }

    /** One action of the script. Each part of the app adds the actions it needs. */
    private void perform(String op, JSONObject a) throws Exception {
        switch (op) {
            case "idle": // let time pass: {"op":"idle","ms":5000}
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(a.optLong("ms", 0)));
                break;
            case "trimMemory": // the system trims memory: {"op":"trimMemory","level":20}
                app.onTrimMemory(a.getInt("level"));
                break;
            case "broadcast": { // a system broadcast to the app's receivers: {"op":"broadcast","action":"..."}
                Intent intent = new Intent(a.getString("action")).setPackage(app.getPackageName());
                app.sendBroadcast(intent);
                emit("broadcast", a.getString("action"));
                break;
            }
            case "startServices": // create and start the services the app started, as the system would
                for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                    startService(intent);
                }
                break;
            case "createTrack": // Dart starts a track in track.db: {"op":"createTrack","trackId":"t1","userId":7}
                TrackDb.createTrack(app, a);
                emit("trackCreated", a.getString("trackId"));
                break;
            default:
                emit("error", "unknown op " + op);
        }
    }

    @SuppressWarnings("unchecked")
    public static ServiceController<? extends Service> startService(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        String name = component.getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, services.size());
        emit("serviceStarted", name + (intent.getAction() != null ? " " + intent.getAction() : ""));
        return controller;
    }

    /** Prints the app's log lines written since the last action. */
    private void printLogs() {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsShown < logs.size(); logsShown++) {
            ShadowLog.LogItem item = logs.get(logsShown);
            if (item.type >= Log.INFO) {
                emit("log", item.tag + ": " + item.msg);
            }
        }
    }
}

// Host driver (the start): plays the Android system and the Dart side for the app under Robolectric.
package host;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.RemoteException;
import android.os.Parcel;
import android.os.IInterface;
import android.os.IBinder;
import android.os.Binder;
import android.content.pm.ServiceInfo;
import android.content.pm.PackageManager;
import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.dart.DartExecutor;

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
    public static FlutterActivity activity;
    public static org.robolectric.android.controller.ActivityController<? extends Activity> activityController;
    /** What the app wrote into the media store, by content URI. */
    public static final Map<String, java.io.ByteArrayOutputStream> media = new LinkedHashMap<>();
    /** The Dart side's end of the engine's messenger. */
    public static DartExecutor dart;
    /** The intents the app binds its services with (plain: component only). */
    public static final java.util.Set<Intent.FilterComparison> bindIntents = new java.util.HashSet<>();
    /** The API server stand-in, once the script started it; later lines' "$apiBaseUrl" name it. */
    public static apiserver.ApiServer apiServer;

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
            if (apiServer != null) text = text.replace("$apiBaseUrl", apiServer.baseUrl());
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
            ttsEngine();
            printLogs();
        }
    }

    private android.speech.tts.TextToSpeech ttsStarted;

    /** The device's TTS engine: offers Simplified Chinese and completes the start of each new engine. */
    private void ttsEngine() {
        android.speech.tts.TextToSpeech tts = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null && tts != ttsStarted) {
            ttsStarted = tts;
            org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.SIMPLIFIED_CHINESE);
            shadowOf(tts).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
            emit("ttsEngine", "ready, zh-CN");
            shadowOf(Looper.getMainLooper()).idle();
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
                    if (!bindIntents.contains(new Intent.FilterComparison(intent))) { // Robolectric lists binds as starts too
                        startService(intent);
                    }
                }
                break;
            case "createTrack": // Dart starts a track in track.db: {"op":"createTrack","trackId":"t1","userId":7}
                TrackDb.createTrack(app, a);
                emit("trackCreated", a.getString("trackId"));
                break;
            case "launch": { // launch MainActivity, as the launcher would: {"op":"launch","data":"https://..."}
                serveBinds();
                Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(app, "cn.belrario.app.MainActivity");
                if (a.has("data")) {
                    intent.setAction(Intent.ACTION_VIEW).setData(android.net.Uri.parse(a.getString("data")));
                }
                activityController = Robolectric.buildActivity(Class.forName("cn.belrario.app.MainActivity").asSubclass(Activity.class), intent).setup();
                activity = (FlutterActivity) activityController.get();
                dart = activity.getFlutterEngine().getDartExecutor();
                dart.setListener(new DartExecutor.Listener() {
                    public void onMessage(DartExecutor.Message m) {
                        emit("event", new JSONObject(map("channel", m.channel, "method", m.method, "value", m.value)));
                    }

                    public void onReply(DartExecutor.Reply r) {
                        emit("reply", new JSONObject(r.notImplemented ? map("channel", r.channel, "method", r.method, "notImplemented", true)
                            : r.errorCode != null ? map("channel", r.channel, "method", r.method, "error", r.errorCode, "message", r.errorMessage, "details", r.errorDetails)
                            : map("channel", r.channel, "method", r.method, "value", r.value)));
                    }
                });
                emit("launched", activity.getClass().getName());
                break;
            }
            case "background": // the user leaves the app: {"op":"background"}
                activityController.pause().stop();
                emit("background", activity.getClass().getName());
                break;
            case "foreground": // the user comes back: {"op":"foreground"}
                activityController.restart().resume();
                emit("foreground", activity.getClass().getName());
                break;
            case "imageFile": { // a picture on the device: {"op":"imageFile","path":"/tmp/shot.png"}
                try (java.io.FileOutputStream out = new java.io.FileOutputStream(a.getString("path"))) {
                    android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
                }
                emit("imageFile", a.getString("path"));
                break;
            }
            case "mediaStore": { // the media provider takes the bytes written to a row: {"op":"mediaStore","uri":"content://media/external/images/media/1"}
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                media.put(a.getString("uri"), bytes);
                shadowOf(app.getContentResolver()).registerOutputStream(android.net.Uri.parse(a.getString("uri")), bytes);
                break;
            }
            case "mediaBytes": // what the app wrote there: {"op":"mediaBytes"}
                for (Map.Entry<String, java.io.ByteArrayOutputStream> entry : media.entrySet()) {
                    emit("mediaBytes", new JSONObject(map("uri", entry.getKey(), "bytes", entry.getValue().size())));
                }
                break;
            case "call": // Dart calls a channel method: {"op":"call","channel":"com.belrario.app/tracking","method":"getActiveSession","args":{...}}
                dart.call(a.getString("channel"), a.getString("method"), toJava(a.opt("args")));
                break;
            case "listenChannel": // Dart listens to an event channel: {"op":"listenChannel","channel":"com.belrario.app/location_events"}
                dart.listen(a.getString("channel"), toJava(a.opt("args")));
                break;
            case "cancelChannel": // Dart cancels its stream: {"op":"cancelChannel","channel":"com.belrario.app/location_events"}
                dart.cancel(a.getString("channel"), toJava(a.opt("args")));
                break;
            case "apiServer": // start the API server stand-in on 127.0.0.1: {"op":"apiServer","token":"host-token","log":"/tmp/api-server.jsonl"}
                apiServer = new apiserver.ApiServer(a.optInt("port", 0), a.optString("token", "host-token"),
                    new java.io.File(a.optString("log", System.getProperty("java.io.tmpdir") + "/api-server.jsonl")));
                emit("apiServer", new JSONObject(map("apiBaseUrl", apiServer.baseUrl(), "log", apiServer.log.getPath())));
                break;
            case "wait": // let real time pass for the app's worker threads (uploads, HTTP), idling the loopers: {"op":"wait","ms":2000}
                for (long end = System.currentTimeMillis() + a.optLong("ms", 1000); System.currentTimeMillis() < end; Thread.sleep(20)) {
                    ServiceHost.settle();
                }
                break;
            case "apiServerTrack": // what the server holds for a track: {"op":"apiServerTrack","trackId":"t1"}
                emit("apiServerTrack", new JSONObject(map("trackId", a.getString("trackId"), "created", apiServer.tracks.containsKey(a.getString("trackId")),
                    "points", apiServer.points(a.getString("trackId")).size(), "batches", apiServer.batches.size(), "requests", apiServer.requests.size())));
                break;
            case "grant": ServiceHost.grant(app, a); break; // location service: see host/ServiceHost.java
            case "session": ServiceHost.session(app, a); break;
            case "runJobs": ServiceHost.runJobs(app); break;
            case "fix": ServiceHost.fix(app, a); break;
            case "sensors": ServiceHost.sensors(app, a); break;
            case "sensor": ServiceHost.sensor(app, a); break;
            case "listen": ServiceHost.listen(app, a); break;
            case "unlisten": ServiceHost.unlisten(a); break;
            case "points": ServiceHost.points(app, a); break;
            default:
                emit("error", "unknown op " + op);
        }
    }

    /**
     * As the system would for bindService: every service in the manifest answers a bind with the
     * binder of its one instance (the same one startService uses), created at the first use.
     */
    public static void serveBinds() throws Exception {
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            Intent intent = new Intent().setClassName(app, info.name);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), new HostBinder(intent));
            bindIntents.add(new Intent.FilterComparison(intent));
        }
    }

    /** A service's binder as the system hands it over; the service is created when the binder is first used. */
    static final class HostBinder extends Binder {
        final Intent intent;
        IBinder binder;

        HostBinder(Intent intent) {
            this.intent = intent;
        }

        IBinder binder() {
            if (binder == null) {
                try {
                    binder = service(intent).get().onBind(intent);
                    emit("serviceBound", intent.getComponent().getClassName());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            return binder;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return binder().queryLocalInterface(descriptor);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return binder().transact(code, data, reply, flags);
        }
    }

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            out.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return out;
    }

    /** A script's JSON value as Dart's codec hands it to the native side: maps, lists, numbers, strings. */
    public static Object toJava(Object value) throws Exception {
        if (value instanceof JSONObject) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (java.util.Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                out.put(key, toJava(((JSONObject) value).get(key)));
            }
            return out;
        }
        if (value instanceof org.json.JSONArray) {
            java.util.List<Object> out = new java.util.ArrayList<>();
            for (int i = 0; i < ((org.json.JSONArray) value).length(); i++) {
                out.add(toJava(((org.json.JSONArray) value).get(i)));
            }
            return out;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /** The one instance of the service the intent names, created at its first start or bind. */
    static ServiceController<? extends Service> service(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            services.put(name, controller);
        }
        return controller;
    }

    public static void startService(Intent intent) throws Exception {
        service(intent).withIntent(intent).startCommand(0, services.size());
        emit("serviceStarted", intent.getComponent().getClassName() + (intent.getAction() != null ? " " + intent.getAction() : ""));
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

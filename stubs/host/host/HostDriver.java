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
        signPackage(app);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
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
            ServiceHost.settle();
            ttsEngine();
            printSystem();
            printLogs();
        }
    }

    /** As an installed APK has: the package's signing certificate, from stubs/host/signing-certificate.der. */
    public static void signPackage(Application app) throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
            new android.content.pm.Signature[] {new android.content.pm.Signature(Files.readAllBytes(Paths.get("stubs/host/signing-certificate.der")))};
    }

    private int toastsShown;
    private final java.util.Set<Integer> notificationsShown = new java.util.HashSet<>();
    private final java.util.Set<String> servicesStopped = new java.util.HashSet<>();

    /** Prints what the app made the system show or do since the last action: activities, toasts, notifications, services stopped. */
    private void printSystem() throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            emit("activityStarted", describe(intent));
        }
        java.util.List<android.widget.Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            emit("toast", org.robolectric.util.ReflectionHelpers.getField(shadowOf(toasts.get(toastsShown)), "text"));
        }
        java.util.Set<Integer> shown = new java.util.HashSet<>();
        for (android.service.notification.StatusBarNotification n : shadowOf(app.getSystemService(android.app.NotificationManager.class)).getActiveNotifications()) {
            shown.add(n.getId());
            if (notificationsShown.add(n.getId())) {
                emit("notification", new JSONObject(map("id", n.getId(), "channel", n.getNotification().getChannelId(),
                    "title", String.valueOf(n.getNotification().extras.getCharSequence(android.app.Notification.EXTRA_TITLE)),
                    "text", String.valueOf(n.getNotification().extras.getCharSequence(android.app.Notification.EXTRA_TEXT)))));
            }
        }
        for (Integer id : new java.util.ArrayList<>(notificationsShown)) {
            if (!shown.contains(id) && notificationsShown.remove(id)) emit("notificationRemoved", id);
        }
        for (Map.Entry<String, ServiceController<? extends Service>> entry : services.entrySet()) {
            if (shadowOf(entry.getValue().get()).isStoppedBySelf() && servicesStopped.add(entry.getKey())) emit("serviceStopped", entry.getKey());
        }
    }

    /** An intent as the system sees it: action, type, data, component, extras; a chooser's target inside. */
    static JSONObject describe(Intent intent) throws Exception {
        JSONObject out = new JSONObject().putOpt("action", intent.getAction()).putOpt("type", intent.getType()).putOpt("data", intent.getDataString());
        if (intent.getComponent() != null) out.put("component", intent.getComponent().getClassName());
        android.os.Bundle extras = intent.getExtras();
        for (String key : extras == null ? java.util.Collections.<String>emptySet() : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof Intent) out.put("target", describe((Intent) value));
            else out.put(key, String.valueOf(value));
        }
        return out;
    }

    /** The intent that opens MainActivity: a launch, a link (data), a push's extras, or a shared file (stream). */
    static Intent launchIntent(JSONObject a) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(app, "cn.belrario.app.MainActivity");
        if (a.has("data")) {
            intent.setAction(Intent.ACTION_VIEW).setData(android.net.Uri.parse(a.getString("data")));
        }
        if (a.has("stream")) {
            intent.setAction(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(new java.io.File(a.getString("stream"))));
        }
        JSONObject extras = a.optJSONObject("extras");
        for (java.util.Iterator<String> keys = extras == null ? java.util.Collections.emptyIterator() : extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            intent.putExtra(key, extras.getString(key));
        }
        return intent;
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
            case "idle": // let time pass for every looper of the app: {"op":"idle","ms":5000}
                ServiceHost.idle(a.optLong("ms", 0));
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
            case "launch": { // launch MainActivity: {"op":"launch","data":"https://...","extras":{"k":"v"},"stream":"/tmp/f.gpx"}
                serveBinds();
                activityController = Robolectric.buildActivity(Class.forName("cn.belrario.app.MainActivity").asSubclass(Activity.class), launchIntent(a)).setup();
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
            case "newIntent": // a new link (and extras) for the running activity: {"op":"newIntent","data":"https://..."}
                activityController.newIntent(launchIntent(a));
                emit("newIntent", describe(activity.getIntent()));
                break;
            case "allowInstalls": // the user allows the app to install packages: {"op":"allowInstalls"}
                shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
                break;
            case "screenshot": { // the system reports a screen capture to the callbacks the activity registered: {"op":"screenshot"}
                Object callbacks = org.robolectric.util.ReflectionHelpers.getField(activity, "mScreenCaptureCallbackHandler");
                if (callbacks != null) {
                    ((android.app.IScreenCaptureObserver) org.robolectric.util.ReflectionHelpers.getField(callbacks, "mObserver")).onScreenCaptured();
                }
                emit("screenshot", callbacks != null ? "reported" : "no callback registered");
                break;
            }
            case "processExit": { // an earlier exit of the app's process: {"op":"processExit","reason":3,"description":"lmk","timestamp":5000,"state":"phase=service_recording;extra=s=s1;g=1"}
                shadowOf(app.getSystemService(android.app.ActivityManager.class)).addApplicationExitInfo(
                    org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                        .setProcessName(app.getPackageName()).setReason(a.getInt("reason"))
                        .setDescription(a.optString("description", null)).setTimestamp(a.getLong("timestamp"))
                        .setProcessStateSummary(a.has("state") ? a.getString("state").getBytes(java.nio.charset.StandardCharsets.UTF_8) : null).build());
                emit("processExit", a.getInt("reason"));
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
            case "mediaBytes": // what the app wrote into the media store, row by row: {"op":"mediaBytes"}
                for (Map.Entry<android.net.Uri, android.content.ContentValues> row : MediaProvider.rows.entrySet()) {
                    byte[] bytes = MediaProvider.bytes.get(row.getKey()).toByteArray();
                    emit("mediaBytes", new JSONObject(map("uri", row.getKey().toString(), "name", row.getValue().getAsString("_display_name"),
                        "path", row.getValue().getAsString("relative_path"), "bytes", bytes.length,
                        "head", java.util.HexFormat.of().formatHex(bytes, 0, Math.min(8, bytes.length)))));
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

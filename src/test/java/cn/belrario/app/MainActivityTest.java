/*
 * Launches the main activity from a view intent that carries a login link and a push extra, then
 * talks to it over its Flutter method and event channels. Bind requests made by the activity go
 * through HostDriver to service instances running in the test, so the tracking channel, the
 * location stream and uploads reach a real LocationService. Each test checks replies, error codes,
 * started services and activities, and database rows. Other tests cover one-shot launch data,
 * share and install pickers, signal configuration, toasts, device checks, diagnostics and the
 * screenshot stream.
 */
package cn.belrario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import app.tracking.NativeLocationDatabase;
import app.tracking.SignalDatabaseHelper;

import host.HostDriver;
import host.ServiceHost;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DartExecutor dart;

    @Before
    public void launch() throws Exception {
        // HostDriver is pointed at this app and its services are cleared before launch, so binds
        // made during setup land on fresh instances.
        HostDriver.app = app;
        HostDriver.services.clear();
        HostDriver.serveBinds();
        // The link, the code inside it and the push extra are the launch data read back by the
        // initial_* and push_open channels.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("belrario://login?code=c1")).putExtra("push", "p1");
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        dart = activity.getFlutterEngine().getDartExecutor();
    }

    private DartExecutor.Reply call(String channel, String method, Object... keyValues) {
        // Every channel name takes this prefix; idling afterwards lets replies posted to the main
        // thread complete.
        DartExecutor.Reply reply = dart.call("com.belrario.app/" + channel, method, HostDriver.map(keyValues));
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> value(DartExecutor.Reply reply) {
        // Fails with the error message if the call returned an error, so a map value is only
        // returned from a successful call.
        assertNull(reply.errorMessage, reply.errorCode);
        return (Map<String, Object>) reply.value;
    }

    @Test
    public void trackingChannelDrivesASessionThroughTheRegistryAndTheService() {
        // An empty session id is rejected before the permission check, and a real id without
        // permission fails with PERMISSION_DENIED.
        assertEquals("INVALID_ARGUMENT", call("tracking", "startTracking", "nativeSessionId", "").errorCode);
        assertEquals("PERMISSION_DENIED", call("tracking", "startTracking", "nativeSessionId", "s1").errorCode);
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        // Clearing the queue makes the next started service the one this start sent.
        shadowOf(app).clearStartedServices();
        assertEquals("RECORDING", value(call("tracking", "startTracking", "nativeSessionId", "s1", "trackId", "t1", "userId", 7)).get("state"));
        Intent ensure = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.ACTION_ENSURE_ACTIVE_SESSION, ensure.getAction());
        assertEquals("s1", ensure.getStringExtra("nativeSessionId"));
        assertEquals("PAUSED", value(call("tracking", "pauseTracking", "nativeSessionId", "s1")).get("state"));
        // A generation that does not match leaves the session PAUSED and answers
        // SESSION_NOT_UPDATED.
        assertEquals("SESSION_NOT_UPDATED", call("tracking", "resumeTracking", "nativeSessionId", "s1", "generation", 99).errorCode);
        assertEquals("t1", value(call("tracking", "getActiveSession")).get("trackId"));
        assertEquals("ENDED", value(call("tracking", "endTracking", "nativeSessionId", "s1")).get("state"));
        // The queue is drained so that only the last started intent, sent when the session ended,
        // is checked.
        Intent last = null;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            last = next;
        }
        assertEquals("s1", last.getStringExtra("nativeSessionId"));
        assertNull(call("tracking", "getActiveSession").value);

        call("tracking", "startPreviewLocation");
        assertEquals(LocationService.ACTION_START_PREVIEW, shadowOf(app).getNextStartedService().getAction());
        // Marking the preview and then restarting it sends the start-preview action again.
        activity.markPreviewLocationForRestart();
        activity.restartPreviewLocationIfNeeded();
        assertEquals(LocationService.ACTION_START_PREVIEW, shadowOf(app).getNextStartedService().getAction());
        call("tracking", "stopPreviewLocation");
        assertEquals(LocationService.ACTION_STOP_PREVIEW, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void foregroundStartRecoversTheActiveSession() {
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        NativeLocationDatabase.getInstance(app).startOrResumeSession("s1", "t1", null, null, 7L, "RECORDING");
        shadowOf(app).clearStartedServices();
        Robolectric.buildActivity(MainActivity.class).setup();
        // A fresh activity launch with an active session sends an ensure intent with reason
        // activity_start.
        Intent ensure = shadowOf(app).getNextStartedService();
        assertEquals("s1", ensure.getStringExtra("nativeSessionId"));
        assertEquals("activity_start", ensure.getStringExtra("recoveryReason"));
    }

    @Test
    public void locationStreamBindsRegistersAndDeliversFixesUntilCancelled() throws Exception {
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        value(call("tracking", "startTracking", "nativeSessionId", "s1", "trackId", "t1", "userId", 7));
        // Started intents are handed to HostDriver so the service actually runs the session.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            HostDriver.startService(intent);
        }
        // Listening binds the tracking service and registers a messenger with it.
        dart.listen("com.belrario.app/location_events", null);
        ServiceHost.settle();
        assertNotNull(activity.trackingServiceMessenger);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.5);
        fix.setLongitude(116.25);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        ServiceHost.settle();
        boolean delivered = false;
        // Other events may arrive first, so every event is searched for the fix's latitude.
        for (DartExecutor.Message m : dart.received("com.belrario.app/location_events")) {
            delivered |= Double.valueOf(39.5).equals(((Map<?, ?>) m.value).get("latitude"));
        }
        assertTrue(delivered);

        // Cancelling the stream unbinds the service and clears the messenger, so a later fix adds
        // no event.
        dart.cancel("com.belrario.app/location_events", null);
        ServiceHost.settle();
        assertNull(activity.trackingServiceMessenger);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        int events = dart.received("com.belrario.app/location_events").size();
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        ServiceHost.settle();
        assertEquals(events, dart.received("com.belrario.app/location_events").size());
    }

    @Test
    public void uploadNativeTrackAnswersTheServiceReplyOrAFailureOnDisconnect() throws Exception {
        assertEquals("INVALID_ARGUMENT", call("tracking", "uploadNativeTrack", "trackId", "").errorCode);
        DartExecutor.Reply reply = call("tracking", "uploadNativeTrack", "trackId", "t1", "userId", 7, "authToken", "k", "apiBaseUrl", "http://127.0.0.1:9");
        // The poll allows up to 500 rounds of 20 ms, about ten seconds, for the worker thread to
        // answer.
        for (int i = 0; i < 500 && !reply.done; i++) {
            ServiceHost.settle(); // the uploader answers from its worker thread
            Thread.sleep(20);
        }
        // Only the key set is compared, since the values depend on what the upload reached.
        assertEquals(HostDriver.map("accepted", 0, "remainingPoints", 0, "attempted", 0, "noUploadablePoints", 0).keySet(), value(reply).keySet());
        // The service connection is released once the reply has arrived.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        reply = dart.call("com.belrario.app/tracking", "uploadNativeTrack", HostDriver.map("trackId", "t1"));
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        // Disconnecting the newest bound connection before any reply makes the channel answer with
        // a failure map.
        bound.get(bound.size() - 1).onServiceDisconnected(null);
        assertEquals(HostDriver.map("accepted", false, "remainingPoints", -1), value(reply));
        ServiceHost.settle();
        // The failed upload releases its connection too, bringing the unbound total to two.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void appSignatureIsTheSha256OfTheSigningCertificate() throws Exception {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        // The expected value is 32 uppercase hex byte pairs joined by colons, the SHA-256 form of
        // the one signature.
        assertEquals("03:90:58:C6:F2:C0:CB:49:2C:53:3B:0A:4D:14:EF:77:CC:0F:78:AB:CC:CE:D5:28:7D:84:A1:A2:01:1C:FB:81",
            call("app_signature", "getAppSignature").value);
        // Any other method on this channel is reported as not implemented.
        assertTrue(call("app_signature", "signature").notImplemented);
    }

    @Test
    public void launchIntentHandsOverLinkAuthCodePushAndFile() {
        assertEquals("belrario://login?code=c1", call("initial_link", "getInitialLink").value);
        // The auth code and push payload are handed over once, so a second read gives null, while
        // the link stays readable.
        assertEquals("c1", call("initial_auth_code", "getInitialAuthCode").value);
        assertNull(call("initial_auth_code", "getInitialAuthCode").value);
        assertEquals("p1", value(call("push_open", "getPushOpenPayload")).get("push"));
        assertNull(call("push_open", "getPushOpenPayload").value);
        assertNull(call("initial_file", "getInitialFile").value);
        // A new view intent with a content URI sets the file, which is also handed over only once.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://files/track.gpx")));
        assertEquals("content://files/track.gpx", call("initial_file", "getInitialFile").value);
        assertNull(call("initial_file", "getInitialFile").value);
        assertEquals("belrario://login?code=c1", call("initial_link", "getInitialLink").value);
    }

    @Test
    public void shareAndInstallOpenTheSystemPickersWithTheFileByContentUri() throws Exception {
        // Share without a path is rejected before any picker opens.
        assertEquals("INVALID_ARGUMENT", call("native_share", "share").errorCode);
        File apk = new File(app.getCacheDir(), "update.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[] {'P', 'K'});
        }
        call("native_share", "share", "text", "track", "path", apk.getPath());
        // Share opens a chooser, and the send intent with the text is its EXTRA_INTENT.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("track", send.getStringExtra(Intent.EXTRA_TEXT));

        assertEquals("FILE_NOT_FOUND", call("install_apk", "installApk", "path", "/nowhere.apk").errorCode);
        // Without package-install permission the call fails, and the activity it starts in that
        // case is taken off the queue.
        assertEquals("INSTALL_NOT_ALLOWED", call("install_apk", "installApk", "path", apk.getPath()).errorCode);
        shadowOf(app).getNextStartedActivity();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertNull(call("install_apk", "installApk", "path", apk.getPath()).errorCode);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install URI is served by a provider whose first two columns are the file name and
        // its size, two bytes here.
        try (Cursor c = app.getContentResolver().query(install.getData(), null, null, null, null)) {
            c.moveToFirst();
            assertEquals("update.apk", c.getString(0));
            assertEquals(2, c.getLong(1));
        }
    }

    @Test
    public void signalStrengthChannelKeepsTheUploadConfiguration() {
        // A base URL with a non-HTTP scheme is rejected.
        assertEquals("INVALID_ARGUMENT", call("signal_strength", "saveConfiguration", "nativeSessionId", "s1", "trackId", "t1",
            "apiBaseUrl", "ftp://x", "authToken", "k", "userId", 7).errorCode);
        call("signal_strength", "saveConfiguration", "nativeSessionId", "s1", "trackId", "t1", "apiBaseUrl", "http://127.0.0.1/", "authToken", "k", "userId", 7);
        call("signal_strength", "updateAuthToken", "userId", 7, "authToken", "k2");
        try (Cursor c = SignalDatabaseHelper.getInstance(app).getReadableDatabase().rawQuery("SELECT api_base_url, auth_token FROM tracking_signal_configuration", null)) {
            c.moveToFirst();
            // The stored base URL has its trailing slash removed, and the token is the updated
            // one.
            assertEquals("http://127.0.0.1", c.getString(0));
            assertEquals("k2", c.getString(1));
        }
        call("signal_strength", "clearAuthToken");
        try (Cursor c = SignalDatabaseHelper.getInstance(app).getReadableDatabase().rawQuery("SELECT auth_token FROM tracking_signal_configuration", null)) {
            c.moveToFirst();
            // Clearing leaves an empty token instead of removing the row.
            assertEquals("", c.getString(0));
        }
    }

    @Test
    public void toastAndDeviceChecks() {
        // A whitespace-only message is rejected, and no toast is shown for it.
        assertEquals("INVALID_ARGUMENT", call("toast", "showToast", "message", " ").errorCode);
        call("toast", "showToast", "message", "Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // The check reflects the permission at call time.
        assertEquals(false, value(call("device_checks", "getDeviceChecks")).get("fineLocationPermission"));
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        assertEquals(true, value(call("device_checks", "getDeviceChecks")).get("fineLocationPermission"));
    }

    @Test
    public void diagnosticsChannelReadsAndDeletesSessionDiagnostics() throws Exception {
        NativeLocationDatabase.getInstance(app).recordDiagnostic(HostDriver.map("_nativeSessionId", "s1", "_nativeDiagnosticName", "probe"));
        // Loading without a session id is rejected; with one, the recorded diagnostic comes back
        // along with its id.
        assertEquals("INVALID_ARGUMENT", call("tracking_diagnostics", "loadSessionDiagnostics").errorCode);
        List<?> rows = (List<?>) call("tracking_diagnostics", "loadSessionDiagnostics", "nativeSessionId", "s1").value;
        assertEquals(1, rows.size());
        Object id = ((Map<?, ?>) rows.get(0)).get("_nativeDiagnosticId");
        // Deleting by that id reports one row removed.
        assertEquals(1, call("tracking_diagnostics", "deleteDiagnostic", "id", id).value);
        assertNotNull(call("tracking_diagnostics", "listProcessExits").value);
    }

    @Test
    public void screenCaptureReachesTheScreenshotStreamWhileListenedAndStarted() {
        dart.listen("com.belrario.app/screenshot_events", null);
        // The capture listener exists only while the stream is listened to and the activity is
        // started; stopping or cancelling clears it.
        assertNotNull(activity.screenCaptureListener);
        activity.screenCaptureListener.onScreenCaptured();
        assertEquals(1, dart.received("com.belrario.app/screenshot_events").size());
        controller.stop();
        assertNull(activity.screenCaptureListener);
        controller.start();
        assertNotNull(activity.screenCaptureListener);
        dart.cancel("com.belrario.app/screenshot_events", null);
        assertNull(activity.screenCaptureListener);
    }
}

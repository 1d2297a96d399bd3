/*
 * Exercises many of the roles a PluginHub takes on, chosen by the kind number passed to its
 * constructor. The roles include image-plane and layout-bound forwarding, billing product lists,
 * providers, futures and values, camera teardown, geolocation delivery, menu hover timing, and the
 * login SDK's preferences, results, warm-up and network switching. Each test builds the hub around
 * a real or test object and checks the effect through that object, the main looper or shared
 * static state.
 */
package app.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.media.Image;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Size;
import android.view.View;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResult;
import androidx.recyclerview.widget.RecyclerView;

import app.tracking.ServiceMessageHandler;
import app.util.shared.BillingListener;
import bridge.JsonCallback;
import bridge.ResultCallback;
import camera.CameraRuntime;
import camera.CameraRuntimeState;
import com.android.billingclient.api.ProxyBillingActivityV2;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.cmic.gen.sdk.view.GenLoginAuthActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import errors.LocationError;
import geolocator.LocationCallbackHolder;
import geolocator.LocationClient;
import geolocator.LocationOptions;
import inject.ProviderFactory;
import lifecycle.CameraSession;
import menu.CascadingPopup;
import menu.MenuEntry;
import menu.MenuGroup;
import menu.MenuInfo;
import runtime.ResultValue;
import runtime.RuntimeSettings;
import work.ModePollTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PluginHubTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void imagePlaneAndVerticalBounds() {
        Image.Plane plane = new Image.Plane() {
            public int getRowStride() { return 640; }
            public int getPixelStride() { return 2; }
            public ByteBuffer getBuffer() { return ByteBuffer.allocate(4); }
        };
        // Kind 5 forwards to the plane, so 640 * 2 + 4 = 1284.
        PluginHub image = new PluginHub(5, plane);
        assertEquals(640 * 2 + 4, image.getRowStride() * image.getPixelStride() + image.getBuffer().capacity());

        FrameLayout list = new FrameLayout(app);
        list.setPadding(0, 10, 0, 20);
        list.layout(0, 0, 100, 500);
        View item = new View(app);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(100, 50);
        params.topMargin = 8;
        params.bottomMargin = 8;
        params.mDecorInsets.set(0, 4, 0, 4);
        list.addView(item);
        item.setLayoutParams(params);
        item.layout(0, 100, 100, 150);
        // Kind 6 measures against the list: start is the top padding 10, and end is 500 - 20 =
        // 480.
        PluginHub bounds = new PluginHub(6, new RecyclerView.LayoutManager(list));
        assertSame(item, bounds.getChildAt(0));
        assertEquals(10, bounds.getParentStart());
        assertEquals(480, bounds.getParentEnd());
        // Child start is top 100 minus margin 8 minus inset 4 = 88; child end is 150 + 8 + 4 =
        // 162.
        assertEquals(88, bounds.getChildStart(item));
        assertEquals(162, bounds.getChildEnd(item));
    }

    @Test
    public void productsOfOneTypeOnly() {
        // Kind 7 accepts a product list only when every entry has the same type; duplicates are
        // kept.
        PluginHub hub = new PluginHub(7, (Object) null);
        hub.setProducts(Arrays.asList(new QueryProductDetailsParams.Product("subs"), new QueryProductDetailsParams.Product("play_pass_subs"), new QueryProductDetailsParams.Product("subs")));
        // The stored list cannot be modified.
        assertThrows(UnsupportedOperationException.class, () -> ((List) hub.delegate).clear());
        assertThrows(IllegalArgumentException.class, () -> hub.setProducts(Arrays.asList(new QueryProductDetailsParams.Product("subs"), new QueryProductDetailsParams.Product("inapp"))));
        assertThrows(IllegalArgumentException.class, () -> hub.setProducts(Collections.emptyList()));
        // The rejected calls leave the earlier list of three in place.
        assertEquals(3, ((List) hub.delegate).size());
    }

    @Test
    public void billingListenerFutureProviderAndValues() throws Exception {
        List<Object> seen = new ArrayList<>();
        // Kind 2 passes both attach and the billing result straight through to the wrapped
        // listener.
        PluginHub listener = new PluginHub(2, new BillingListener() {
            public void attach(JsonCallback callback) { seen.add(callback); }
            public void onBillingResult(BillingResult result) { seen.add(result.getResponseCode()); }
        });
        JsonCallback callback = json -> { };
        listener.attach(callback);
        listener.onBillingResult(new BillingResult(3));
        assertEquals(Arrays.asList(callback, 3), seen);

        // Kind 10 returns a future that is already complete, since a zero wait succeeds.
        assertEquals("MAPPED", new PluginHub(10, (functions.Mapper) v -> ((String) v).toUpperCase()).apply("mapped").get(0, TimeUnit.SECONDS));

        assertEquals("single", new PluginHub(8, "single").get());
        PluginHub provider = new PluginHub(11, (Object) null);
        // Kind 11 has nothing to provide until setDelegate is called, and it can be set only once.
        assertThrows(IllegalStateException.class, provider::get);
        ProviderFactory factory = () -> "made";
        PluginHub.setDelegate(provider, factory);
        assertEquals("made", provider.get());
        assertThrows(IllegalStateException.class, () -> PluginHub.setDelegate(provider, factory));

        // Equality and hash depend on size, crop rectangle and rotation; changing only the
        // rotation from 90 to 0 breaks equality.
        PluginHub crop = new PluginHub(new Size(4, 3), new Rect(0, 0, 4, 3), 90);
        assertEquals(crop, crop);
        assertEquals(crop, new PluginHub(new Size(4, 3), new Rect(0, 0, 4, 3), 90));
        assertEquals(crop.hashCode(), new PluginHub(new Size(4, 3), new Rect(0, 0, 4, 3), 90).hashCode());
        assertNotEquals(crop, new PluginHub(new Size(4, 3), new Rect(0, 0, 4, 3), 0));
        assertEquals("[Result: <Value: 42>]", new PluginHub(4, new ResultValue(42)).toString());

        // Kind 12 logs the message as a warning under the given tag.
        new PluginHub(12, new logging.LogBridge()).w("WXLog", "sent");
        assertEquals("sent", ShadowLog.getLogsForTag("WXLog").get(0).msg);
    }

    @Test
    public void alternativeBillingResultReachesTheReceiverBeforeFinish() {
        ProxyBillingActivityV2 activity = Robolectric.buildActivity(ProxyBillingActivityV2.class).create().get();
        List<Object> got = new ArrayList<>();
        // A null handler makes the receiver run on the calling thread, so isFinishing is recorded
        // at the moment of delivery.
        activity.c = new ResultReceiver(null) {
            protected void onReceiveResult(int code, Bundle data) { got.add(code); got.add(activity.isFinishing()); }
        };
        new PluginHub(13, activity).onActivityResult(new ActivityResult(-1, new Intent().putExtra("RESPONSE_CODE", 0)));
        // The receiver gets response code 0 while the activity is not yet finishing; it finishes
        // afterwards.
        assertEquals(Arrays.asList(0, false), got);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraTeardownReachesShutdown() throws Exception {
        CameraRuntime runtime = new CameraRuntime(new Handler(Looper.getMainLooper()), Executors.newSingleThreadExecutor());
        CameraSession session = new CameraSession();
        session.configure(runtime, app);
        RuntimeSettings other = new RuntimeSettings("other");
        // Two entries belong to the session and one does not; teardown must remove only the
        // session's two.
        runtime.header.entries.addAll(Arrays.asList(new RuntimeSettings(session), other, new RuntimeSettings(session)));
        session.useCases.add("preview");
        runtime.state = CameraRuntimeState.INITIALIZING;
        // A failure reported while the runtime is still initializing is refused with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new PluginHub(9, session).onFailure(new RuntimeException()));
        // The session is configured again and the runtime marked initialized before the teardown
        // that is meant to succeed.
        session.configure(runtime, app);
        runtime.state = CameraRuntimeState.INITIALIZED;
        // Kind 9 answers the failure by shutting down the runtime, its executor and the session.
        new PluginHub(9, session).onFailure(new RuntimeException("init failed"));
        assertEquals(CameraRuntimeState.SHUTDOWN, runtime.state);
        assertEquals(Collections.singletonList(other), runtime.header.entries);
        assertTrue(runtime.executor.isShutdown());
        assertNull(session.camera);
        assertTrue(session.useCases.isEmpty());
        // The shutdown future completes with null within the wait.
        assertNull(session.shutdownFuture.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void geolocatorDeliversTheLastFixOrStopsWithAnError() {
        FusedLocationProviderClient fused = new FusedLocationProviderClient(app);
        LocationClient client = new LocationClient(fused);
        client.locationCallback = new LocationCallback() { };
        // Registering the callback gives the client an active request for a failing fix to stop
        // later.
        fused.requestLocationUpdates(1000, client.locationCallback, Looper.getMainLooper());
        List<Object> seen = new ArrayList<>();
        client.positionCallback = seen::add;
        client.errorCallback = seen::add;
        Location first = new Location("gps");
        Location last = new Location("gps");
        // The GGA sentence carries a mean-sea-level altitude of 545.4, which is copied into the
        // delivered fix's extras.
        client.recorder.onNmeaMessage("$GPGGA,1,2,N,3,E,1,08,0.9,545.4,M,46.9,M,,*47", 0);
        LocationCallbackHolder holder = new LocationCallbackHolder(client, new LocationOptions(true));
        // Kind 14 delivers only the last location in the result.
        new PluginHub(14, new LocationResult(Arrays.asList(first, last))).accept(holder);
        assertEquals(Collections.singletonList(last), seen);
        assertTrue(last.getExtras().getBoolean("geolocator_use_mslAltitude"));
        assertEquals(545.4, last.getExtras().getDouble("geolocator_mslAltitude"), 0);

        client.positionCallback = null;
        // An empty result with no position callback reports errorWhileAcquiringPosition and leaves
        // no GPS provider requests.
        new PluginHub(14, new LocationResult(Collections.emptyList())).accept(holder);
        assertEquals(LocationError.errorWhileAcquiringPosition, seen.get(1));
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void menuHoverOpensTheSubmenuAfter200msAndExitCancels() {
        CascadingPopup popup = new CascadingPopup(new Handler(Looper.getMainLooper()));
        MenuGroup menu = new MenuGroup();
        MenuGroup next = new MenuGroup();
        next.open = true;
        popup.showingMenus.add(new MenuInfo(menu));
        popup.showingMenus.add(new MenuInfo(next));
        MenuEntry item = new MenuEntry();
        item.subMenu = new MenuGroup();
        PluginHub hover = new PluginHub(15, popup);
        // Kind 15 delays opening the hovered item's submenu by 200 ms: at 199 ms it is still shut,
        // and one more millisecond opens it and closes the other shown menu.
        hover.onItemHoverEnter(menu, item);
        ShadowLooper.idleMainLooper(199, TimeUnit.MILLISECONDS);
        assertFalse(item.subMenu.open);
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertTrue(item.subMenu.open);
        assertFalse(next.open);

        item.subMenu.open = false;
        hover.onItemHoverEnter(menu, item);
        // Exiting before the delay runs out cancels the pending open, so even 300 ms later nothing
        // opens.
        hover.onItemHoverExit(menu, item);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertFalse(item.subMenu.open);
    }

    @Test
    public void loginSdkPrefsResultsAndWarmUp() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("cuAuthCacheName", 0);
        // Kind 16 stores values under encoded keys, so lookups in the raw preferences must encode
        // the key too.
        PluginHub editor = new PluginHub(16, prefs.edit());
        editor.putString("phone", "138");
        editor.commitEdits();
        assertEquals("138", prefs.getString(LoginSdkUtils.encodeKey("phone"), null));
        editor.removeString("phone");
        editor.commitEdits();
        assertFalse(prefs.contains(LoginSdkUtils.encodeKey("phone")));

        List<String> results = new ArrayList<>();
        PluginHub once = new PluginHub(17, (JsonCallback) results::add);
        // Kind 17 delivers only one result; the later sendResult is dropped.
        once.sendSuccess("ok", "{\"token\":\"t\"}", "s1");
        once.sendResult(200, "late", null, null);
        assertEquals(1, results.size());
        JSONObject json = new JSONObject(results.get(0));
        // A success is reported as result code 100, with the data parsed as a JSON object and the
        // sequence echoed.
        assertEquals(100, json.getInt("resultCode"));
        assertEquals("t", json.getJSONObject("resultData").getString("token"));
        assertEquals("s1", json.getString("seq"));

        // Constructing the client sets the hub's context, fills the cached address list and saves
        // it to preferences.
        new AuthClient(app, "appid", "key");
        assertSame(app, PluginHub.getContext());
        assertEquals(Arrays.asList("127.0.0.1:443", "127.0.0.1:443"), LoginHosts.cachedIps);
        assertEquals(LoginHosts.cachedIps, LoginSdkUtils.loadCachedIps(app));
        ((java.util.concurrent.ExecutorService) PluginHub.getInstance().delegate).submit(() -> { }).get(5, TimeUnit.SECONDS);
        assertTrue(ModePollTask.mode >= 0);
        // A token is kept for kind 2 but not for kind 7.
        PluginHub.handleSaveToken(app, 2, "token2");
        PluginHub.handleSaveToken(app, 7, "token7");
        assertTrue(prefs.getAll().containsValue("token2"));
        assertFalse(prefs.getAll().containsValue("token7"));
    }

    @Test
    public void networkSwitchAnswers410003WhenNoCellularNetworkComes() {
        AuthClient client = new AuthClient(app, "appid", "key");
        List<Object> errors = new ArrayList<>();
        CountDownLatch latch = new CountDownLatch(1);
        new NetworkSwitchTask(client, app, latch, 3000, 1, new ResultCallback() {
            public void onSuccess(String body) { errors.add(body); }
            public void onError(int code, String message) { errors.add(code); }
        }).run();
        assertEquals(1, latch.getCount());
        for (ConnectivityManager.NetworkCallback callback : shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks()) {
            // Reporting that no network is available counts the latch down and reports error
            // 410003 through the callback.
            callback.onUnavailable();
        }
        assertEquals(0, latch.getCount());
        assertEquals(Collections.singletonList(410003), errors);
    }

    @Test
    public void loginPageButtonsComeBackOnMessage1() {
        GenLoginAuthActivity page = Robolectric.buildActivity(GenLoginAuthActivity.class).setup().get();
        ServiceMessageHandler handler = new ServiceMessageHandler(page);
        page.c.performClick();
        // After message 2 the page's c field is not clickable; message 1 makes c and p clickable
        // again and hides the loading view.
        handler.sendEmptyMessage(2);
        ShadowLooper.idleMainLooper();
        assertFalse(page.c.isClickable());
        handler.sendEmptyMessage(1);
        ShadowLooper.idleMainLooper();
        assertTrue(page.c.isClickable() && page.p.isClickable());
        assertEquals(View.GONE, page.loading.getVisibility());
    }
}

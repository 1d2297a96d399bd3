// The library example: calls each job of the bundled library fragments once and prints its result.
package host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.location.Location;
import android.media.Image;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.util.Size;
import android.view.View;
import android.widget.FrameLayout;
import androidx.activity.result.ActivityResult;
import androidx.recyclerview.widget.RecyclerView;
import app.plugin.AuthClient;
import app.tracking.ServiceMessageHandler;
import app.plugin.NetworkSwitchTask;
import app.plugin.PluginHub;
import app.plugin.LoginHosts;
import app.util.shared.BillingListener;
import app.util.shared.OaidFetcher;
import app.util.shared.OaidResultCallback;
import app.util.shared.SdkRequest;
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
import functions.Mapper;
import geolocator.LocationCallbackHolder;
import geolocator.LocationClient;
import geolocator.LocationOptions;
import lifecycle.CameraSession;
import logging.LogBridge;
import menu.CascadingPopup;
import menu.MenuEntry;
import menu.MenuGroup;
import menu.MenuInfo;
import runtime.ResultValue;
import runtime.RuntimeSettings;
import work.ModePollTask;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import android.os.Looper;
import android.text.TextDirectionHeuristics;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.emoji2.text.EmojiCompatInitializer;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;

import app.core.FiveTypeCodec;
import app.core.PairFieldEncoder;
import app.core.TextLayoutCompat;
import app.emoji.EmojiTrieNode;
import app.emoji.EmojiLifecycleObserver;
import app.emoji.EmojiMetadata;
import app.emoji.EmojiProcessor;
import app.emoji.InitCallback;
import app.emoji.PackageSignatures;
import app.emoji.EmojiCompat;
import app.fonts.FontLoadRequest;
import app.metadata.LoadResult;
import encoding.Encoder;
import textlayout.TextMetricsParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/** Run: mvn -q -o test -Dtest=LibraryExample -Dsurefire.failIfNoSpecifiedTests=false */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    /**
     * Emoji metadata in the flatbuffer form the emoji font's 'meta' table carries: a list of
     * tables {id (slot 4), emoji presentation (slot 6), code points (slot 16)}.
     */
    public static ByteBuffer emojiMetadata(int[][] sequences, boolean[] emojiPresentation) {
        ByteBuffer bb = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(0, 12);
        short[] rootVtable = {8, 8, 0, 4};
        for (int k = 0; k < rootVtable.length; k++) bb.putShort(4 + 2 * k, rootVtable[k]);
        bb.putInt(12, 8);
        int list = 20;
        bb.putInt(16, list - 16);
        bb.putInt(list, sequences.length);
        int vtable = list + 4 + 4 * sequences.length;
        short[] emojiVtable = {18, 16, 4, 8, 0, 0, 0, 0, 12};
        for (int k = 0; k < emojiVtable.length; k++) bb.putShort(vtable + 2 * k, emojiVtable[k]);
        int table = vtable + 20;
        for (int i = 0; i < sequences.length; i++) {
            int entry = list + 4 + 4 * i;
            bb.putInt(entry, table - entry);
            bb.putInt(table, table - vtable);
            bb.putInt(table + 4, 0x100 + i);
            bb.put(table + 8, (byte) (emojiPresentation[i] ? 1 : 0));
            bb.putInt(table + 12, 4);
            bb.putInt(table + 16, sequences[i].length);
            for (int j = 0; j < sequences[i].length; j++) bb.putInt(table + 20 + 4 * j, sequences[i][j]);
            table += 20 + 4 * sequences[i].length;
        }
        return bb;
    }

    static void print(String job, Object result) {
        System.out.println(job + ": " + result);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HostDriver.signPackage(app);

        // Emoji metadata reads and the trie match of a sequence (man, ZWJ, woman).
        LoadResult metadata = new LoadResult(emojiMetadata(
                new int[][] {{0x1F600}, {0x1F468, 0x200D, 0x1F469}}, new boolean[] {true, false}));
        print("emoji metadata", new EmojiMetadata(metadata, 1));
        EmojiProcessor processor = new EmojiProcessor(metadata.rootNode);
        StringBuilder states = new StringBuilder();
        for (int codePoint : new int[] {0x1F468, 0x200D, 0x1F469, 'a'}) {
            states.append(processor.processCodepoint(codePoint)).append(' ');
        }
        print("emoji trie states", states + "matched " + ((EmojiTrieNode) processor.pendingNode).metadata);
        StringBuilder signatures = new StringBuilder();
        for (android.content.pm.Signature signature : new PackageSignatures().getSignatures(app.getPackageManager(), app.getPackageName())) {
            signatures.append(java.util.HexFormat.ofDelimiter(":").withUpperCase().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        }
        print("package signatures (SHA-256)", signatures);

        // The deferred load: 500 ms after the first resume, the emoji metadata load starts; this host
        // has no emoji font provider, so the init callbacks hear of a failure.
        EmojiCompat emojiCompat = EmojiCompat.instance = new EmojiCompat(new FontLoadRequest(app));
        emojiCompat.initCallbacks.add(new InitCallback() {
            public void onInitialized() { print("emoji load", "initialized"); }
            public void onFailed() { print("emoji load", "failed (no emoji font provider)"); }
        });
        Lifecycle lifecycle = new Lifecycle() {
            // An empty body: the observer is never registered or brought to the current state,
            // unlike androidx's LifecycleRegistry, which adds it and dispatches the state events
            // that lead up to the owner's current state.
            public void addObserver(LifecycleObserver observer) { }
            // Nothing is removed here; the call only prints the observer's class name, whereas a
            // real Lifecycle stops sending events to that observer.
            public void removeObserver(LifecycleObserver observer) { print("observer removed", observer.getClass().getSimpleName()); }
            // A fixed value: the state is always RESUMED, whereas a real Lifecycle reports the
            // owner's state as it changes.
            public Lifecycle.State getCurrentState() { return Lifecycle.State.RESUMED; }
        };
        new EmojiLifecycleObserver(new EmojiCompatInitializer(), lifecycle).onResume(() -> lifecycle);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        for (int i = 0; i < 500 && emojiCompat.loadState == 0; i++) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        print("emoji load state", emojiCompat.loadState);

        // Text layout: first and last baseline padding, and the text-metrics params.
        AppCompatTextView textView = new AppCompatTextView(app);
        TextLayoutCompat.applyFirstLineTopSpacing(textView, 40);
        TextLayoutCompat.applyLastLineBottomSpacing(textView, 20);
        print("text padding top/bottom", textView.getPaddingTop() + "/" + textView.getPaddingBottom());
        TextMetricsParams params = TextLayoutCompat.createTextParams(textView);
        String direction = String.valueOf(params.textDirection);
        for (String name : new String[] {"LTR", "RTL", "FIRSTSTRONG_LTR", "FIRSTSTRONG_RTL", "ANYRTL_LTR", "LOCALE"}) {
            if (TextDirectionHeuristics.class.getField(name).get(null) == params.textDirection) direction = name;
        }
        print("text params", "breakStrategy=" + params.breakStrategy + " hyphenation=" + params.hyphenationFrequency
                + " direction=" + direction);

        // Encoders: no value can be encoded.
        for (Encoder encoder : new Encoder[] {FiveTypeCodec.INSTANCE, PairFieldEncoder.INSTANCE}) {
            for (Object value : new Object[] {null, "value"}) {
                try {
                    encoder.encode(value, null);
                } catch (RuntimeException e) {
                    print(encoder.getClass().getSimpleName() + " refuses " + value, e.getClass().getSimpleName());
                }
            }
        }
    }

    /** PluginHub's roles as their callers use them, the network switch, the OAID reader and the login request. */
    @Test
    public void pluginRoles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PluginHub image = new PluginHub(5, new Image.Plane() {
            // Fixed values: a row stride of 640 and a pixel stride of 1 are returned whatever the
            // image, whereas Android's Image.Plane reports the layout of the frame it belongs to.
            public int getRowStride() { return 640; }
            public int getPixelStride() { return 1; }
            // A new zero-filled heap buffer is made on each call, unlike Android's Image.Plane,
            // whose getBuffer returns a direct buffer that holds the frame's pixel data.
            public ByteBuffer getBuffer() { return ByteBuffer.allocate(640 * 480); }
        });
        print("image plane row/pixel stride, bytes", image.getRowStride() + "/" + image.getPixelStride() + ", " + image.getBuffer().capacity());

        FrameLayout list = new FrameLayout(app);
        list.setPadding(0, 10, 0, 20);
        list.layout(0, 0, 100, 500);
        View item = new View(app);
        list.addView(item);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(100, 50);
        params.topMargin = params.bottomMargin = 8;
        params.mDecorInsets.set(0, 4, 0, 4);
        item.setLayoutParams(params);
        item.layout(0, 100, 100, 150);
        PluginHub bounds = new PluginHub(6, new RecyclerView.LayoutManager(list));
        print("vertical bounds start/end, item start/end", bounds.getParentStart() + "/" + bounds.getParentEnd() + ", " + bounds.getChildStart(bounds.getChildAt(0)) + "/" + bounds.getChildEnd(item));

        PluginHub products = new PluginHub(7, (Object) null);
        products.setProducts(Arrays.asList(new QueryProductDetailsParams.Product("subs"), new QueryProductDetailsParams.Product("play_pass_subs")));
        print("product list of one type: kept", ((List) products.delegate).size());
        try {
            products.setProducts(Arrays.asList(new QueryProductDetailsParams.Product("subs"), new QueryProductDetailsParams.Product("inapp")));
        } catch (IllegalArgumentException e) {
            print("product list of two types", e.getMessage());
        }

        PluginHub billing = new PluginHub(2, new BillingListener() {
            public void attach(JsonCallback callback) { callback.onResult("{\"purchased\":false}"); }
            public void onBillingResult(BillingResult result) { print("billing listener result code", result.getResponseCode()); }
        });
        billing.attach(json -> print("billing listener attached", json));
        billing.onBillingResult(new BillingResult(1));
        print("immediate future", new PluginHub(10, (Mapper) v -> v + " mapped").apply("value").get());

        ProxyBillingActivityV2 proxy = Robolectric.buildActivity(ProxyBillingActivityV2.class).create().get();
        proxy.c = new ResultReceiver(null) {
            protected void onReceiveResult(int code, Bundle data) { print("alternative billing code, finishing", code + ", " + proxy.isFinishing()); }
        };
        new PluginHub(13, proxy).onActivityResult(new ActivityResult(0, null));
        print("alternative billing activity finished", proxy.isFinishing());

        new PluginHub(12, new LogBridge()).i("MicroMsg.SDK", "register app");
        print("WeChat log sink", ShadowLog.getLogsForTag("MicroMsg.SDK").get(0).msg);
        PluginHub crop = new PluginHub(new Size(640, 480), new Rect(0, 0, 640, 480), 90);
        print("crop value, equals itself, equals an equal one", crop + ", " + crop.equals(crop) + ", " + crop.equals(new PluginHub(new Size(640, 480), new Rect(0, 0, 640, 480), 90)));
        print("result value", new PluginHub(4, new ResultValue(42)));
        print("extra-cropping quirk on this device", new PluginHub(22).delegate);

        CameraRuntime runtime = new CameraRuntime(new Handler(Looper.getMainLooper()), Executors.newSingleThreadExecutor());
        runtime.state = CameraRuntimeState.INITIALIZED;
        CameraSession session = new CameraSession();
        session.configure(runtime, app);
        runtime.header.entries.addAll(Arrays.asList(new RuntimeSettings(session), new RuntimeSettings("other")));
        session.useCases.add("preview");
        PluginHub init = new PluginHub(9, session);
        init.onSuccess(null);
        init.onFailure(new IllegalStateException("no camera"));
        print("camera init failed: state, entries left, session camera, shutdown done", runtime.state + ", " + runtime.header.entries.size() + ", " + session.camera + ", " + (session.shutdownFuture.get(5, TimeUnit.SECONDS) == null));

        PluginHub provider = new PluginHub(11, (Object) null);
        PluginHub.setDelegate(provider, () -> "made");
        try {
            PluginHub.setDelegate(provider, () -> "again");
        } catch (IllegalStateException e) {
            print("provider: instance, set-once delegate's product, second delegate", new PluginHub(8, "single").get() + ", " + provider.get() + ", refused");
        }

        FusedLocationProviderClient fused = new FusedLocationProviderClient(app);
        LocationClient client = new LocationClient(fused);
        client.locationCallback = new LocationCallback() { };
        fused.requestLocationUpdates(1000, client.locationCallback, Looper.getMainLooper());
        client.positionCallback = location -> print("geolocator position, MSL flag, MSL altitude", location.getProvider() + ", " + location.getExtras().getBoolean("geolocator_use_mslAltitude") + ", " + location.getExtras().getDouble("geolocator_mslAltitude"));
        client.errorCallback = error -> print("geolocator error, updates left", error + ", " + fused.listeners.size());
        client.recorder.onNmeaMessage("$GPGGA,1,2,N,3,E,1,08,0.9,545.4,M,46.9,M,,*47", 0);
        LocationCallbackHolder holder = new LocationCallbackHolder(client, new LocationOptions(true));
        new PluginHub(14, new LocationResult(Arrays.asList(new Location("network"), new Location("gps")))).accept(holder);
        client.positionCallback = null;
        new PluginHub(14, new LocationResult(Arrays.asList())).accept(holder);

        CascadingPopup popup = new CascadingPopup(new Handler(Looper.getMainLooper()));
        MenuGroup menu = new MenuGroup();
        MenuGroup shown = new MenuGroup();
        shown.open = true;
        popup.showingMenus.add(new MenuInfo(menu));
        popup.showingMenus.add(new MenuInfo(shown));
        MenuEntry entry = new MenuEntry();
        entry.subMenu = new MenuGroup();
        PluginHub hover = new PluginHub(15, popup);
        hover.onItemHoverEnter(menu, entry);
        ShadowLooper.idleMainLooper(199, TimeUnit.MILLISECONDS);
        String before = "submenu open at 199 ms " + entry.subMenu.open;
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        print("menu hover", before + ", at 200 ms " + entry.subMenu.open + ", next menu open " + shown.open);
        entry.subMenu.open = false;
        hover.onItemHoverEnter(menu, entry);
        hover.onItemHoverExit(menu, entry);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        print("menu hover exit: submenu open", entry.subMenu.open);

        SharedPreferences prefs = app.getSharedPreferences("cuAuthCacheName", 0);
        PluginHub editor = new PluginHub(16, prefs.edit());
        editor.putString("phoneScrip", "scrip");
        editor.commitEdits();
        print("login SDK preferences", prefs.getAll());
        PluginHub once = new PluginHub(17, (JsonCallback) json -> print("one-shot JSON result", json));
        once.sendSuccess("success", "{\"token\":\"t\"}", null);
        once.sendResult(200, "not delivered", null, null);

        AuthClient auth = new AuthClient(app, "appid", "appkey");
        ((ExecutorService) PluginHub.getInstance().delegate).submit(() -> { }).get(5, TimeUnit.SECONDS);
        print("login warm-up: context, cached addresses, network mode", (PluginHub.getContext() == app) + ", " + LoginHosts.cachedIps + ", " + ModePollTask.mode);
        PluginHub.handleSaveToken(app, 2, "token");
        print("login statics: saved token, seq, channel", prefs.getAll().containsValue("token") + ", " + PluginHub.nextSeq().startsWith("seqEmpty") + ", " + PluginHub.resolveChannel());

        CountDownLatch latch = new CountDownLatch(1);
        new NetworkSwitchTask(auth, app, latch, 3000, 1, new ResultCallback() {
            public void onSuccess(String body) { print("network switch", body); }
            public void onError(int code, String message) { print("network switch error", code + " " + message); }
        }).run();
        for (ConnectivityManager.NetworkCallback callback : shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks()) {
            callback.onUnavailable();
        }
        print("network switch latch released", latch.getCount() == 0);

        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.zui.deviceidservice", "com.zui.deviceidservice.DeviceidService"), new Binder() {
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                reply.writeNoException();
                reply.writeString("zui-oaid-1234");
                return true;
            }
        });
        print("OAID from the ZUI service", new OaidFetcher(app, 2).getDeviceId());
        shadowOf(app).declareActionUnbindable("com.uodis.opendevice.OPENIDS_SERVICE");
        print("OAID without the Huawei package", "\"" + new OaidFetcher(app, 9).getDeviceId() + "\"");
        OaidResultCallback oaidCallback = new OaidResultCallback();
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(OaidResultCallback.DESCRIPTOR);
        data.writeInt(0);
        Bundle bundle = new Bundle();
        bundle.putString("oaid", "callback-oaid");
        data.writeInt(1);
        bundle.writeToParcel(data, 0);
        data.setDataPosition(0);
        oaidCallback.transact(Binder.FIRST_CALL_TRANSACTION, data, null, 0);
        print("OAID callback code, bundle", oaidCallback.code + ", " + oaidCallback.results.poll().getString("oaid"));

        GenLoginAuthActivity page = Robolectric.buildActivity(GenLoginAuthActivity.class).setup().get();
        page.c.performClick();
        String pressed = "login page after a press: clickable " + page.c.isClickable();
        new ServiceMessageHandler(page).sendEmptyMessage(1);
        ShadowLooper.idleMainLooper();
        print(pressed, "after message 1: clickable " + page.c.isClickable() + ", loading shown " + (page.loading.getVisibility() == View.VISIBLE));

        SdkRequest request = new SdkRequest();
        request.appId = "appid";
        request.msgId = "m1";
        request.timestamp = "20240101";
        print("SDK request string to sign", request.buildSign("appkey"));
        request.sign = "signed";
        print("SDK request body", request.toJson());
    }
}

/*
 * Serves many unrelated interfaces from one class: each method casts the single delegate field to
 * the type it needs, such as a RecyclerView layout manager for vertical bounds checks, an
 * Image.Plane, a CropInfo, a SharedPreferences.Editor, a JsonCallback for login results, an
 * executor, a CameraSession or a CascadingPopup. The int kind picks behavior in the int
 * constructor, equals, hashCode, toString and get, so an instance works only through methods
 * matching what it was built with. Static fields and helpers back a login SDK: the shared
 * instance, a weakly held context, token saving, sequence ids and channel lookup.
 */
package app.plugin;

import common.ActivityRunnable;
import common.TextUtil;

import camera.CameraRuntime;
import camera.CameraRuntimeState;
import camera.CropInfo;
import camera.ImagePlane;

import runtime.RuntimeSettingsList;
import runtime.ResultValue;
import runtime.RuntimeSettings;

import app.core.FutureAdapter;
import app.core.HoverRunnable;
import app.core.Threads;

import app.util.shared.BillingListener;

import bridge.JsonCallback;
import checks.Assertions;
import concurrent.AsyncResult;
import errors.ErrorCallback;
import errors.LocationError;
import exceptions.InterruptedRuntimeException;
import functions.Mapper;
import futures.AsyncTransform;
import futures.DoneFuture;
import futures.FutureListener;
import futures.FutureUtils;
import geolocator.LocationCallbackHolder;
import geolocator.LocationClient;
import inject.ProviderFactory;
import lifecycle.CameraSession;
import listeners.ChangeListener;
import logging.LogBridge;
import menu.CascadingPopup;
import menu.MenuEntry;
import menu.MenuGroup;
import menu.MenuInfo;
import quirks.QuirkRegistry;
import result.ActivityCallback;
import runnables.LatchTask;
import runnables.ResolverTask;
import tasks.TaskListener;

import kotlin.jvm.internal.Intrinsics;

import work.ModePollTask;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.location.Location;
import android.media.Image;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.widget.C_2;
import androidx.appcompat.widget.MenuItemHoverListener;
import androidx.camera.camera2.compat.quirk.ExtraCroppingQuirk;
import androidx.recyclerview.widget.ViewBoundsCheck;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.ProxyBillingActivityV2;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.android.gms.internal.play_billing.q0_2;
import com.google.android.gms.location.LocationResult;
import com.tencent.mm.opensdk.utils.ILog;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;

public class PluginHub implements ImagePlane, TaskListener, AsyncTransform, ChangeListener, C_2, ViewBoundsCheck.Callback, FutureListener, ActivityCallback, ILog, MenuItemHoverListener, ProviderFactory, BillingListener {
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built object.
     */
    public static volatile PluginHub instance;
    /**
     * Held weakly, so getContext returns null both when nothing was stored and when the context
     * has been collected.
     */
    public static WeakReference appContextRef;

    public final int kind;
    /**
     * Not final: setProducts and setDelegate replace it, and sendResult and sendSuccess set it to
     * null after one delivery.
     */
    public Object delegate;

    public PluginHub(int kind, Object delegate) {
        this.kind = kind;
        this.delegate = delegate;
    }

    /**
     * Leaves delegate null, which is the state setDelegate requires before it accepts a factory.
     */
    public PluginHub(int kind, boolean flag) {
        this.kind = kind;
    }

    /**
     * Kind 22 takes the ExtraCroppingQuirk from QuirkRegistry; every other kind, including the
     * shared instance's kind 0, gets its own single-thread executor, which prepareAsync submits
     * work to.
     */
    public PluginHub(int kind) {
        this.kind = kind;
        switch (this.kind) {
            case 22:
                this.delegate = (ExtraCroppingQuirk) QuirkRegistry.get(ExtraCroppingQuirk.class);
                break;
            default:
                this.delegate = Executors.newSingleThreadExecutor();
                break;
        }
    }

    /**
     * Kind 3 wraps a CropInfo, and equals, hashCode and toString then defer to it.
     */
    public PluginHub(Size size, Rect rect, int rotation) {
        this.kind = 3;
        this.delegate = new CropInfo(size, rect, rotation);
    }

    public PluginHub(boolean enabled) {
        this.kind = 1;
        this.delegate = new AtomicBoolean(enabled);
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from building two
     * instances.
     */
    public static PluginHub getInstance() {
        if (instance == null) {
            synchronized (PluginHub.class) {
                if (instance == null) {
                    instance = new PluginHub(0);
                }
            }
        }
        return instance;
    }

    /**
     * One-time injection: a hub that already has a delegate throws IllegalStateException, and a
     * non-null delegate of another type fails the cast first with ClassCastException.
     */
    public static void setDelegate(PluginHub hub, ProviderFactory factory) {
        if ((ProviderFactory) hub.delegate != null) {
            throw new IllegalStateException();
        }
        hub.delegate = factory;
    }

    @Override
    public View getChildAt(int index) {
        return ((RecyclerView.LayoutManager) this.delegate).getChildAt(index);
    }

    @Override
    public int getParentStart() {
        // Uses top padding, so the parent bounds here are vertical, matching getParentEnd and the
        // child top and bottom edges.
        return ((RecyclerView.LayoutManager) this.delegate).getPaddingTop();
    }


    /**
     * Rejects a null or empty list, then requires one product type across the list, ignoring
     * "play_pass_subs". For example, types inapp and subs give a set of size 2 and throw, while
     * inapp plus play_pass_subs gives size 1 and pass. The checked list then replaces the
     * delegate.
     */
    public void setProducts(List productList) {
        if (productList == null || productList.isEmpty()) {
            throw new IllegalArgumentException("Product list cannot be empty.");
        }
        HashSet hashSet = new HashSet();
        // The cast is unchecked; an element that is not a Product fails here with
        // ClassCastException.
        for (QueryProductDetailsParams.Product product : (List<QueryProductDetailsParams.Product>) productList) {
            if (!"play_pass_subs".equals(product.productType)) {
                hashSet.add(product.productType);
            }
        }
        if (hashSet.size() > 1) {
            throw new IllegalArgumentException("All products should be of the same product type.");
        }
        this.delegate = com.google.android.gms.internal.play_billing.C_2.l((List) productList);
    }

    @Override
    public int getChildEnd(View view) {
        ViewGroup.MarginLayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
        ((RecyclerView.LayoutManager) this.delegate).getClass();
        // For example, with bottom 100, mDecorInsets.bottom 4 and bottomMargin 8, the result is 112. The
        // getClass call only forces a NullPointerException when delegate is null.
        return view.getBottom() + ((RecyclerView.LayoutParams) view.getLayoutParams()).mDecorInsets.bottom + layoutParams.bottomMargin;
    }

    @Override
    public void attach(JsonCallback callback) {
        ((BillingListener) this.delegate).attach(callback);
    }

    @Override
    public AsyncResult apply(Object obj) {
        // The mapping runs synchronously before the result is wrapped, so an exception from map
        // reaches the caller directly.
        return FutureUtils.immediate(((Mapper) this.delegate).map(obj));
    }

    @Override
    public int getRowStride() {
        return ((Image.Plane) this.delegate).getRowStride();
    }

    /**
     * Sends the billing response code and the intent's extras to the activity's receiver when one
     * is set, logs through q0_2.g when the result code is not -1 or the response code is not 0,
     * and finishes the activity on every path that gets that far.
     */
    @Override
    public void onActivityResult(Object obj) {
        ActivityResult activityResult = (ActivityResult) obj;
        ProxyBillingActivityV2 proxyBillingActivityV2 = (ProxyBillingActivityV2) this.delegate;
        // Fails with NullPointerException right away when there is no delegate, before any result
        // is read.
        proxyBillingActivityV2.getClass();
        Intent intent = activityResult.b;
        int responseCode = q0_2.d(intent, "ProxyBillingActivityV2").getResponseCode();
        ResultReceiver resultReceiver = proxyBillingActivityV2.c;
        if (resultReceiver != null) {
            // A null intent still sends the response code, with null extras.
            resultReceiver.send(responseCode, intent == null ? null : intent.getExtras());
        }
        int resultCode = activityResult.a;
        if (resultCode != -1 || responseCode != 0) {
            q0_2.g("ProxyBillingActivityV2", "Alternative billing only dialog finished with resultCode " + resultCode + " and billing's responseCode: " + responseCode);
        }
        proxyBillingActivityV2.finish();
    }

    /**
     * The d, e, v, w and i methods all make this same call, so the level chosen by the caller is
     * not passed to LogBridge.log.
     */
    @Override
    public void d(String str, String str2) {
        LogBridge.log((LogBridge) this.delegate, str, str2);
    }

    @Override
    public void e(String str, String str2) {
        LogBridge.log((LogBridge) this.delegate, str, str2);
    }

    @Override
    public boolean equals(Object obj) {
        // Only kind 3 compares by value, and only against another kind 3 hub, through
        // CropInfo.equals; every other kind falls back to identity.
        switch (this.kind) {
            case 3:
                break;
            default:
                return super.equals(obj);
        }
        return this == obj || obj instanceof PluginHub && ((PluginHub) obj).kind == 3 && ((CropInfo) this.delegate).equals(((PluginHub) obj).delegate);
    }

    @Override
    public int getPixelStride() {
        return ((Image.Plane) this.delegate).getPixelStride();
    }

    @Override
    public void onSuccess(Object obj) {
        Void result = (Void) obj;
    }

    /**
     * Kind 8 returns the delegate itself as the value. Any other kind calls a ProviderFactory
     * delegate, and throws IllegalStateException when none was set through setDelegate.
     */
    @Override
    public Object get() {
        switch (this.kind) {
            case 8:
                return this.delegate;
            default:
                ProviderFactory factory = (ProviderFactory) this.delegate;
                if (factory != null) {
                    return factory.get();
                }
                throw new IllegalStateException();
        }
    }

    @Override
    public ByteBuffer getBuffer() {
        return ((Image.Plane) this.delegate).getBuffer();
    }

    @Override
    public int hashCode() {
        // Kind 3 hashes the CropInfo so that hubs equal by equals get equal hashes; other kinds
        // keep identity hashes.
        switch (this.kind) {
            case 3:
                break;
            default:
                return super.hashCode();
        }
        return ((CropInfo) this.delegate).hashCode();
    }

    /**
     * All work runs under the holder's lock. With a position callback registered, the newest
     * location is recorded and then passed on; without one, updates are removed and
     * errorWhileAcquiringPosition is reported when an error callback exists.
     */
    @Override
    public void accept(Object obj) {
        LocationCallbackHolder holder = (LocationCallbackHolder) obj;
        LocationResult locationResult = (LocationResult) this.delegate;
        synchronized (holder) {
            if (holder.client.positionCallback != null) {
                List locations = locationResult.a;
                int size = locations.size();
                // The last element is taken as the newest; with three locations that is index 2.
                // An empty result gives null and the method returns without notifying anyone.
                Location location = size == 0 ? null : (Location) locations.get(size - 1);
                if (location == null) {
                    return;
                }
                if (location.getExtras() == null) {
                    // Ensures the location has an extras bundle before the altitude flag is
                    // written into it.
                    location.setExtras(Bundle.EMPTY);
                }
                if (holder.options != null) {
                    location.getExtras().putBoolean("geolocator_use_mslAltitude", holder.options.useMslAltitude);
                }
                holder.client.recorder.record(location);
                holder.client.positionCallback.onPositionChanged(location);
                return;
            }
            Log.e("FlutterGeolocator", "LocationCallback was called with empty locationResult or no positionChangedCallback was registered.");
            LocationClient client = holder.client;
            client.fusedClient.removeLocationUpdates(client.locationCallback);
            ErrorCallback errorCallback = holder.client.errorCallback;
            if (errorCallback != null) {
                errorCallback.onError(LocationError.errorWhileAcquiringPosition);
            }
        }
    }

    @Override
    public void onItemHoverEnter(MenuGroup menu, MenuEntry item) {
        MenuInfo nextInfo = null;
        CascadingPopup popup = (CascadingPopup) this.delegate;
        int index = 0;
        // Null as the token removes every pending callback and message on the popup's handler, not
        // only the ones for this menu.
        popup.handler.removeCallbacksAndMessages((Object) null);
        ArrayList showingMenus = popup.showingMenus;
        int size = showingMenus.size();
        // Looks the menu up by identity in showingMenus. With showingMenus [A, B, C] and hover in
        // B, index is 1 and nextInfo becomes C; a menu not in the list gives -1 and nothing is
        // posted.
        while (true) {
            if (index >= size) {
                index = -1;
                break;
            } else if (menu == ((MenuInfo) showingMenus.get(index)).menu) {
                break;
            } else {
                index++;
            }
        }
        if (index != -1) {
            int nextIndex = index + 1;
            if (nextIndex < showingMenus.size()) {
                nextInfo = (MenuInfo) showingMenus.get(nextIndex);
            }
            // The menu is the token, so onItemHoverExit() can cancel this post alone. nextInfo is null when the
            // menu is last in the list. The action runs 200 ms later.
            popup.handler.postAtTime(new HoverRunnable(this, nextInfo, item, menu), menu, SystemClock.uptimeMillis() + 200);
        }
    }

    @Override
    public void onBillingResult(BillingResult billingResult) {
        ((BillingListener) this.delegate).onBillingResult(billingResult);
    }

    @Override
    public void onStateChanged(int state) {
    }

    /**
     * Keys go through LoginSdkUtils.encodeKey, so reads must encode the same way. Nothing is
     * stored until commitEdits.
     */
    public void removeString(String key) {
        SharedPreferences.Editor editor = (SharedPreferences.Editor) this.delegate;
        editor.remove(LoginSdkUtils.encodeKey(key));
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = (SharedPreferences.Editor) this.delegate;
        editor.putString(LoginSdkUtils.encodeKey(key), value);
    }

    /**
     * Delivers at most once: after onResult the delegate is cleared, so later calls do nothing. An
     * empty seq is replaced by nextSeq. The JSON carries resultCode, resultMsg, resultData and
     * seq, with data kept as a plain string.
     */
    public void sendResult(int code, String message, String data, String seq) {
        String resolvedSeq;
        try {
            if ((JsonCallback) this.delegate != null) {
                if (LoginSdkUtils.isEmpty(seq).booleanValue()) {
                    resolvedSeq = nextSeq();
                } else {
                    resolvedSeq = seq;
                }
                JSONObject json = new JSONObject();
                json.put("resultCode", code);
                json.put("resultMsg", message);
                json.put("resultData", data);
                json.put("seq", resolvedSeq);
                ((JsonCallback) this.delegate).onResult(json.toString());
                // Cleared only after onResult returns; if onResult throws, the exception is
                // swallowed and the delegate stays set for a later call.
                this.delegate = null;
            }
        } catch (Exception unused) {
        }
    }

    @Override
    public int getParentEnd() {
        // With height 800 and bottom padding 16 the parent end is 784.
        RecyclerView.LayoutManager layoutManager = (RecyclerView.LayoutManager) this.delegate;
        return layoutManager.getHeight() - layoutManager.getPaddingBottom();
    }

    /**
     * Like sendResult but with resultCode fixed at 100 and resultData parsed when possible:
     * "{\"a\":1}" becomes a nested object, "abc" fails to parse and stays a string, and null or
     * empty data becomes "".
     */
    public void sendSuccess(String message, String data, String seq) {
        String resolvedSeq;
        try {
            if ((JsonCallback) this.delegate != null) {
                if (LoginSdkUtils.isEmpty(seq).booleanValue()) {
                    resolvedSeq = nextSeq();
                } else {
                    resolvedSeq = seq;
                }
                JSONObject json = new JSONObject();
                json.put("resultCode", 100);
                json.put("resultMsg", message);
                json.put("seq", resolvedSeq);
                if (!TextUtils.isEmpty(data)) {
                    try {
                        json.put("resultData", new JSONObject(data));
                    } catch (JSONException e) {
                        json.put("resultData", data);
                    }
                } else {
                    json.put("resultData", "");
                }
                ((JsonCallback) this.delegate).onResult(json.toString());
                this.delegate = null;
            }
        } catch (Exception unused) {
        }
    }

    @Override
    public int getChildStart(View view) {
        ViewGroup.MarginLayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
        ((RecyclerView.LayoutManager) this.delegate).getClass();
        // This mirrors getChildEnd(): with top 100, mDecorInsets.top 4 and topMargin 8, the result is 88.
        return view.getTop() - ((RecyclerView.LayoutParams) view.getLayoutParams()).mDecorInsets.top - layoutParams.topMargin;
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 3:
                return ((CropInfo) this.delegate).toString();
            case 4:
                String valueOf = "Value: " + (ResultValue) this.delegate;
                // The extra 14 characters cover the 12 added by "[Result: <" and ">]", so the
                // builder does not grow.
                StringBuilder sb2 = new StringBuilder(valueOf.length() + 14);
                sb2.append("[Result: <");
                sb2.append(valueOf);
                sb2.append(">]");
                return sb2.toString();
            default:
                return super.toString();
        }
    }

    @Override
    public void v(String str, String str2) {
        LogBridge.log((LogBridge) this.delegate, str, str2);
    }

    /**
     * Writes synchronously everything queued by putString and removeString; the boolean that
     * commit returns is ignored.
     */
    public void commitEdits() {
        ((SharedPreferences.Editor) this.delegate).commit();
    }

    /**
     * Loads cached addresses into LoginHosts.cachedIps. When that list is empty it prefetches the
     * main host for resolveChannel() and the backup host on port "443". Any exception leaves
     * cachedIps as an empty list.
     */
    public void prepareAsync() {
        boolean enabled = LoginSdkSettings.enabled;
        try {
            Context context = getContext();
            String defaultChannel = LoginHosts.defaultChannel;
            if ((LoginHosts.cachedIps = LoginSdkUtils.loadCachedIps(context)).isEmpty()) {
                LoginHosts.prefetchHost(getContext(), resolveChannel(), "443");
                LoginHosts.prefetchBackupHost(getContext(), 1, LoginHosts.backupChannel, "443");
            }
        } catch (Exception e) {
            LoginHosts.cachedIps = new ArrayList<>();
        }
        // Runs whether or not the address step failed, and needs a hub built with the executor
        // from the int constructor.
        ModePollTask task = new ModePollTask(27, this);
        ((ExecutorService) this.delegate).submit(task);
    }

    @Override
    public void onLevelChanged(int level) {
    }

    @Override
    public void onItemHoverExit(MenuGroup menu, MenuEntry item) {
        ((CascadingPopup) this.delegate).handler.removeCallbacksAndMessages(menu);
    }

    @Override
    public void onFailure(Throwable th) {
        CameraSession session = (CameraSession) this.delegate;
        ActivityRunnable releaseTask = new ActivityRunnable(23, session);
        // Off the main thread the release is posted there and this thread blocks until the latch
        // opens or 30000 ms pass, which throws IllegalStateException.
        if (Threads.isMainThread()) {
            releaseTask.run();
        } else {
            CountDownLatch countDownLatch = new CountDownLatch(1);
            Assertions.check("Unable to post to main thread", new Handler(Looper.getMainLooper()).post(new LatchTask(20, releaseTask, countDownLatch)));
            try {
                if (!countDownLatch.await(30000, TimeUnit.MILLISECONDS)) {
                    throw new IllegalStateException("Timeout to wait main thread execution");
                }
            } catch (InterruptedException e) {
                // An interrupt during the wait is rethrown unchecked, and the removal and shutdown
                // steps below do not run.
                throw new InterruptedRuntimeException(e);
            }
        }
        AsyncResult shutdownFuture;
        CameraRuntime camera = session.camera;
        if (camera != null) {
            Intrinsics.checkNotNull(camera);
            RuntimeSettingsList header = camera.header;
            header.getClass();
            CopyOnWriteArrayList entries = header.entries;
            Intrinsics.checkNotNullParameter(entries, "<this>");
            // compact the list, keeping only entries not owned by this session
            int lastIndex = CollectionsKt.getLastIndex(entries);
            // Entries owned by another session move forward in order. With [X(s), Y, Z(s), W] and
            // s this session, Y and W end at indexes 0 and 1 and readIndex becomes 2. An empty
            // list leaves readIndex at 0.
            int readIndex = 0;
            if (lastIndex >= 0) {
                int writeIndex = 0;
                while (true) {
                    Object entry = entries.get(readIndex);
                    if (!Intrinsics.areEqual(((RuntimeSettings) entry).owner, session)) {
                        if (writeIndex != readIndex) {
                            entries.set(writeIndex, entry);
                        }
                        writeIndex++;
                    }
                    if (readIndex == lastIndex) {
                        readIndex = writeIndex;
                        break;
                    }
                    readIndex++;
                }
            }
            // Removes from the end back to readIndex, so each remove leaves the lower indexes in
            // place; the example above drops indexes 3 and 2, leaving [Y, W].
            if (readIndex < entries.size()) {
                int removeIndex = CollectionsKt.getLastIndex(entries);
                if (readIndex <= removeIndex) {
                    while (true) {
                        entries.remove(removeIndex);
                        if (removeIndex == readIndex) {
                            break;
                        }
                        removeIndex--;
                    }
                }
            }
            CameraRuntime runtime = session.camera;
            Intrinsics.checkNotNull(runtime);
            synchronized (runtime.lock) {
                // Pending work posted with the "retry_token" token is removed under the runtime
                // lock before the state changes.
                runtime.handler.removeCallbacksAndMessages("retry_token");
                // This depends on the declaration order of CameraRuntimeState. Ordinal 0 shuts down at
                // once, 1 throws, 2 and 3 start the shutdown, and any later ordinal reuses the
                // existing shutdownFuture.
                int ordinal = runtime.state.ordinal();
                if (ordinal != 0) {
                    if (ordinal == 1) {
                        throw new IllegalStateException("CameraX could not be shutdown when it is initializing.");
                    }
                    if (ordinal == 2 || ordinal == 3) {
                        runtime.state = CameraRuntimeState.SHUTDOWN;
                        CameraRuntime.shutdownExecutor(runtime.executor);
                        runtime.shutdownFuture = FutureAdapter.getFuture(new ResolverTask(8, runtime));
                    }
                    shutdownFuture = runtime.shutdownFuture;
                } else {
                    runtime.state = CameraRuntimeState.SHUTDOWN;
                    shutdownFuture = DoneFuture.EMPTY;
                }
            }
        } else {
            // Without a camera runtime the session still gets an already-finished shutdown future.
            shutdownFuture = DoneFuture.EMPTY;
        }
        Intrinsics.checkNotNull(shutdownFuture);
        // Session fields change together under the session lock; configure runs after the lock is
        // released.
        synchronized (session.lock) {
            session.pending = null;
            session.shutdownFuture = shutdownFuture;
            session.cameras.clear();
            session.useCases.clear();
        }
        session.configure(null, null);
    }

    @Override
    public void w(String str, String str2) {
        LogBridge.log((LogBridge) this.delegate, str, str2);
    }

    @Override
    public void i(String str, String str2) {
        LogBridge.log((LogBridge) this.delegate, str, str2);
    }

    public static Context getContext() {
        Reference<Context> ref = PluginHub.appContextRef;
        return ref != null ? ref.get() : null;
    }

    /**
     * Token types 2 to 5 get a name from TextUtil.prefixed with "T", other types use "". An empty
     * token or an empty built key returns without writing. The token is committed to the
     * "cuAuthCacheName" preferences in private mode, and write failures are swallowed.
     */
    public static void handleSaveToken(Context context, int tokenType, String token) {
        // The suffix is "_Token__isOk_", passed to buildKey together with the resolved name.
        String savedFlowId = "_Token_".concat("_isOk_");
        String resolvedSpName;

        switch (tokenType) {
            case 2:
            case 3:
            case 4:
            case 5:
                resolvedSpName = TextUtil.prefixed(tokenType, "T");
                break;
            default:
                resolvedSpName = "";
                break;
        }

        boolean shouldSave = LoginSdkUtils.isNotEmpty(token);
        if (!shouldSave) {
            return;
        }

        String spName = LoginSdkUtils.buildKey(context, 1, resolvedSpName, savedFlowId);
        shouldSave = LoginSdkUtils.isNotEmpty(spName);
        if (!shouldSave) {
            return;
        }

        try {
            SharedPreferences sp = context.getSharedPreferences("cuAuthCacheName", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(spName, token);
            editor.commit();
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * A non-empty LoginSdkUtils.currentSeq is reused. Otherwise a new value such as "seqEmpty<millis>-"
     * plus 6 UUID characters is built. It is never stored, so each call gives a different value.
     */
    public static String nextSeq() {
        String seq = LoginSdkUtils.currentSeq;
        if (TextUtils.isEmpty(seq)) {
            String uuid = UUID.randomUUID().toString();
            seq = "seqEmpty" + System.currentTimeMillis() + "-" + uuid.substring(0, 6);
        }
        return seq;
    }

    /**
     * An empty channel is replaced by LoginHosts.defaultChannel and stored, so later calls return
     * the stored value without falling back again.
     */
    public static String resolveChannel() {
        if (!LoginSdkUtils.isEmpty(LoginSdkSettings.channel).booleanValue()) {
            return LoginSdkSettings.channel;
        } else {
            LoginSdkSettings.channel = LoginHosts.defaultChannel;
            return LoginSdkSettings.channel;
        }
    }
}

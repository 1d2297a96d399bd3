/*
 * Records which kind of network is active, for other code to read from a shared static field. Each
 * run reads the hub's application context and asks the connectivity service for the active
 * network's capabilities. Without a context it returns early and keeps the previous value.
 */
package work;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import app.plugin.PluginHub;

/** Kind 27: notes which network the device is on (0 none, 1 cellular, 2 other) for the login requests. */
public final class ModePollTask implements Runnable {
    /**
     * Starts at -1 until a run finds a context, so readers can tell "not yet polled" apart from
     * the 0 meaning no network; volatile makes a write on the worker thread visible to other
     * threads.
     */
    public static volatile int mode = -1;

    public final int kind;
    public final PluginHub hub;

    public ModePollTask(int kind, PluginHub hub) {
        this.kind = kind;
        this.hub = hub;
    }

    @Override
    public void run() {
        Context context = PluginHub.getContext();
        if (context == null) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        mode = capabilities == null ? 0 : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? 1 : 2;
    }
}

/*
 * Requests a network with internet capability over the cellular transport, with a timeout, and
 * reports the outcome to a listener exactly once.
 */
package app.plugin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import app.tracking.AndroidServices;

import java.util.concurrent.atomic.AtomicBoolean;

/** Asks the system for a cellular network and answers once: the network, or none when it can't come in time. */
public final class CellularNetwork {
    public void requestMobileNetwork(Context context, NetworkResultListener listener) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Shared by both callbacks, so whichever fires first answers and every later call is
        // ignored.
        AtomicBoolean answered = new AtomicBoolean();
        NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build();
        AndroidServices.requestNetworkWithTimeout(manager, request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // onAvailable can fire again for the same request; only the first call reaches the
                // listener.
                if (answered.compareAndSet(false, true)) {
                    listener.onResult(network, true);
                }
            }

            @Override
            public void onUnavailable() {
                // An unavailable or timed-out request yields a null network and false.
                if (answered.compareAndSet(false, true)) {
                    listener.onResult(null, false);
                }
            }
        });
    }
}

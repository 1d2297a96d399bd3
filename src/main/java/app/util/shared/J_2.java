package app.util.shared;

import android.net.ConnectivityManager;

/** The network callback that AndroidServices.requestNetworkWithTimeout hands to the platform. */
public class J_2 extends ConnectivityManager.NetworkCallback {
}

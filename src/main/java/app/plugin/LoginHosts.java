package app.plugin;

import android.content.Context;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

/** The login servers and the addresses resolved for them, kept in the SDK's preferences. */
public final class LoginHosts {
    // A setting names the servers; by default they are this machine.
    public static String defaultChannel = System.getProperty("login.host", "127.0.0.1");
    public static String backupChannel = System.getProperty("login.backupHost", "127.0.0.1");
    public static List cachedIps;

    public static void prefetchHost(Context context, String host, String port) throws UnknownHostException {
        prefetchBackupHost(context, 0, host, port);
    }

    public static void prefetchBackupHost(Context context, int slot, String host, String port) throws UnknownHostException {
        for (InetAddress address : InetAddress.getAllByName(host)) {
            cachedIps.add(address.getHostAddress() + ":" + port);
        }
        context.getSharedPreferences("cuAuthCacheName", Context.MODE_PRIVATE).edit().putString(LoginSdkUtils.encodeKey("cachedIps"), TextUtils.join(",", cachedIps)).commit();
    }
}

package app.plugin;

import android.content.Context;
import android.text.TextUtils;

import app.util.shared.DeviceIdSource;

import java.util.ArrayList;
import java.util.List;

/** The login SDK's shared helpers: text checks, the request sequence, preference keys and cached addresses. */
public final class LoginSdkUtils {
    public static volatile LoginSdkUtils instance;
    public static String currentSeq;

    public static LoginSdkUtils getInstance() {
        if (instance == null) {
            synchronized (LoginSdkUtils.class) {
                if (instance == null) {
                    instance = new LoginSdkUtils();
                }
            }
        }
        return instance;
    }

    public static Boolean isEmpty(String text) {
        return Boolean.valueOf(TextUtils.isEmpty(text));
    }

    public static boolean isNotEmpty(String text) {
        return !TextUtils.isEmpty(text);
    }

    public static List loadCachedIps(Context context) {
        String saved = context.getSharedPreferences("cuAuthCacheName", 0).getString(DeviceIdSource.encodeKey("cachedIps"), "");
        List ips = new ArrayList();
        for (String ip : saved.split(",")) {
            if (!ip.isEmpty()) {
                ips.add(ip);
            }
        }
        return ips;
    }

    public static String buildKey(Context context, int mode, String name, String suffix) {
        return isEmpty(name).booleanValue() ? "" : DeviceIdSource.encodeKey(mode + name + suffix);
    }
}

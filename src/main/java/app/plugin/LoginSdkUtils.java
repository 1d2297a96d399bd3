/*
 * Static helpers for the login SDK: a lazily created singleton, text emptiness checks,
 * Base64-encoded preference keys and the cached server address list. The addresses are read back
 * from the same preference file and key that LoginHosts writes to, as a comma-joined string.
 */
package app.plugin;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The login SDK's shared helpers: text checks, the request sequence, preference keys and cached addresses. */
public final class LoginSdkUtils {
    public static volatile LoginSdkUtils instance;
    public static String currentSeq;

    /**
     * Double-checked locking on the volatile field creates the instance at most once across
     * threads.
     */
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

    /**
     * Treats null and "" alike as empty, returning a boxed Boolean.
     */
    public static Boolean isEmpty(String text) {
        return Boolean.valueOf(TextUtils.isEmpty(text));
    }

    public static boolean isNotEmpty(String text) {
        return !TextUtils.isEmpty(text);
    }

    public static List loadCachedIps(Context context) {
        String saved = context.getSharedPreferences("cuAuthCacheName", Context.MODE_PRIVATE).getString(encodeKey("cachedIps"), "");
        List ips = new ArrayList();
        // A missing entry gives "", whose single empty piece is filtered out, so the list is
        // empty; "a:443,b:443" gives two entries.
        for (String ip : saved.split(",")) {
            if (!ip.isEmpty()) {
                ips.add(ip);
            }
        }
        return ips;
    }

    public static String buildKey(Context context, int mode, String name, String suffix) {
        // A null or empty name gives ""; otherwise mode 2, name "x" and suffix "_y" encode "2x_y".
        return isEmpty(name).booleanValue() ? "" : encodeKey(mode + name + suffix);
    }

    /** A preference key in its stored form: Base64 of its UTF-8 bytes. */
    public static String encodeKey(String key) {
        return Base64.encodeToString(key.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}

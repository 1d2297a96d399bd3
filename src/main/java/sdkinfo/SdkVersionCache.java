package sdkinfo;

import android.os.Build;

/** The SDK level, or null when unknown. */
public abstract class SdkVersionCache {
    public static final Integer sdkInt;

    static {
        Integer level;
        try {
            level = Integer.valueOf(Build.VERSION.SDK_INT);
        } catch (Throwable e) {
            level = null;
        }
        sdkInt = level;
    }
}

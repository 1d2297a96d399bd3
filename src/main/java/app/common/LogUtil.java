package app.common;

public abstract class LogUtil {
    public static void logWarning(String prefix, Object value, String tag) {
        android.util.Log.w(tag, prefix + value);
    }

    /** e.g. prefixed(-3, "focus_") is "focus_-3". */
    public static String prefixed(int value, String prefix) {
        return prefix + value;
    }
}

package app.common;

public abstract class LogUtil {
    /** A hash fold: (acc + hash(value)) * multiplier. */
    public static int hashLong(int acc, int multiplier, long value) {
        return (acc + Long.hashCode(value)) * multiplier;
    }

    public static String appendLongAndSuffix(StringBuilder builder, long value, String suffix) {
        return builder.append(value).append(suffix).toString();
    }

    public static void logWarning(String prefix, Object value, String tag) {
        android.util.Log.w(tag, prefix + value);
    }

    /** e.g. prefixed(-3, "focus_") is "focus_-3". */
    public static String prefixed(int value, String prefix) {
        return prefix + value;
    }
}

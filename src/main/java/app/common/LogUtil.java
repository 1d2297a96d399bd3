/*
 * Writes a warning to the Android log under the given tag.
 */
package app.common;

public abstract class LogUtil {
    /**
     * The message is prefix followed by value's string form, so a null value logs as "null".
     */
    public static void logWarning(String prefix, Object value, String tag) {
        android.util.Log.w(tag, prefix + value);
    }
}

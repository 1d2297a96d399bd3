/*
 * Wraps android.util.Log so that each call first shortens the tag for older platforms, then logs
 * only when isLoggable allows the level. Levels follow the Android constants: 3 debug, 4 info, 5
 * warn, 6 error. The enabled queries that take no tag check a fixed tag.
 */
package app.core;

import android.os.Build;
import android.util.Log;

public abstract class LogUtil {
    /**
     * Levels at or above this value always log, and lower ones log only when the platform enables
     * the tag; with the default of 3, every level used here passes.
     */
    public static int minLevel = 3;

    public static void debug(String tag, String message) {
        String tagString = tag;
        tag = LogUtil.truncateTag(tagString);
        if (LogUtil.isLoggable(3, tag)) {
            Log.d(tag, message);
        }
    }

    public static void error(String tag, String message) {
        String tagString = tag;
        tag = LogUtil.truncateTag(tagString);
        if (LogUtil.isLoggable(6, tag)) {
            Log.e(tag, message);
        }
    }

    public static void error(String tag, String message, Throwable throwable) {
        String tagString = tag;
        tag = LogUtil.truncateTag(tagString);
        if (LogUtil.isLoggable(6, tag)) {
            Log.e(tag, message, throwable);
        }
    }

    public static void info(String tag, String message) {
        String tagString = tag;
        tag = LogUtil.truncateTag(tagString);
        if (LogUtil.isLoggable(4, tag)) {
            Log.i(tag, message);
        }
    }

    public static boolean isDebugEnabled(String tag) {
        return LogUtil.isLoggable(3, LogUtil.truncateTag(tag));
    }

    public static boolean isErrorEnabled() {
        return LogUtil.isLoggable(6, LogUtil.truncateTag("CXCP"));
    }

    public static boolean isInfoEnabled() {
        return LogUtil.isLoggable(4, LogUtil.truncateTag("CXCP"));
    }

    /**
     * Either condition suffices, so raising minLevel to 5 makes debug and info depend on
     * Log.isLoggable for that tag.
     */
    public static boolean isLoggable(int level, String tag) {
        return LogUtil.minLevel <= level || Log.isLoggable(tag, level);
    }

    public static boolean isWarnEnabled() {
        return LogUtil.isLoggable(5, LogUtil.truncateTag("CXCP"));
    }

    // Older platforms reject tags longer than 23 characters.
    public static String truncateTag(String tag) {
        // Applies only at SDK level 25 or below, where a 30-character tag keeps its first 23
        // characters; on newer levels the tag passes whole.
        if (Build.VERSION.SDK_INT <= 25 && 23 < tag.length()) {
            return tag.substring(0, 23);
        }
        return tag;
    }

    public static void warn(String tag, String message) {
        String tagString = tag;
        tag = LogUtil.truncateTag(tagString);
        if (LogUtil.isLoggable(5, tag)) {
            Log.w(tag, message);
        }
    }

    public static void warn(String tag, String message, Throwable throwable) {
        String tagString = tag;
        tag = LogUtil.truncateTag(tagString);
        if (LogUtil.isLoggable(5, tag)) {
            Log.w(tag, message, throwable);
        }
    }
}

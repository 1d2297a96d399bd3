package logging;

import android.util.Log;

/** Where a bundled library's log lines go: the platform log. */
public final class LogBridge {
    public static void log(LogBridge bridge, String tag, String message) {
        Log.i(tag, message);
    }
}

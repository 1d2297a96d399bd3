/*
 * Tells whether the caller runs on the main looper's thread.
 */
package app.core;

import android.os.Looper;

public final class Threads {
    public static boolean isMainThread() {
        return Looper.getMainLooper().isCurrentThread();
    }
}

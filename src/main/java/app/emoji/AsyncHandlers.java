package app.emoji;

import android.os.Handler;
import android.os.Looper;

public abstract class AsyncHandlers {
    /** A handler whose messages don't wait behind synchronization barriers (API 28). */
    public static Handler createAsync(Looper looper) {
        return Handler.createAsync(looper);
    }
}

package app.core;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;

public abstract class CloseUtils {
    /**
     * Closes the resource. With a pending cause, a close failure is added to it as suppressed, and
     * the caller rethrows the cause; without one, the failure propagates.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        if (closeable == null) {
            return;
        }
        if (cause == null) {
            try {
                closeable.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            ThrowableUtils.addSuppressedSafely(cause, closeFailure);
        }
    }
}

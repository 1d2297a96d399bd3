/*
 * immediate wraps a value in a DoneFuture that is already completed with it.
 */
package futures;

import concurrent.AsyncResult;

public final class FutureUtils {
    public static AsyncResult immediate(Object value) {
        return new DoneFuture(value);
    }
}

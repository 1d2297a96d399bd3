/*
 * Maps an input to an AsyncResult, a CompletableFuture of Object.
 */
package futures;

import concurrent.AsyncResult;

public interface AsyncTransform {
    AsyncResult apply(Object input);
}

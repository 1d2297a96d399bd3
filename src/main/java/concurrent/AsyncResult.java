package concurrent;

import java.util.concurrent.CompletableFuture;

/** A result that arrives later. */
public class AsyncResult extends CompletableFuture<Object> {
}

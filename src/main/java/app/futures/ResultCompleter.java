package app.futures;

import java.util.concurrent.CompletableFuture;

/** A future completed by whoever holds it. */
public final class ResultCompleter extends CompletableFuture<Object> {
    public boolean set(Object value) {
        return complete(value);
    }

    public boolean setException(Throwable throwable) {
        return completeExceptionally(throwable);
    }
}

package app.core;

import concurrent.AsyncResult;

/** A result that a resolver completes through the completer it is handed. */
public final class FutureAdapter {
    public interface Resolver {
        Object attachCompleter(AsyncResult completer);
    }

    public static AsyncResult getFuture(Resolver resolver) {
        AsyncResult result = new AsyncResult();
        try {
            resolver.attachCompleter(result);
        } catch (Exception e) {
            result.completeExceptionally(e);
        }
        return result;
    }
}

/*
 * Wraps a load callback so that the thread pool used for loading is shut down after the delegate
 * hears either success or failure.
 */
package app.emoji;

import app.core.LoadCallback;
import app.metadata.LoadResult;

import java.util.concurrent.ThreadPoolExecutor;

public final class ShutdownCallback extends LoadCallback {
    public final LoadCallback delegate;

    public final ThreadPoolExecutor executor;

    public ShutdownCallback(final LoadCallback delegate, final ThreadPoolExecutor executor) {
        this.delegate = delegate;
        this.executor = executor;
    }

    @Override
    public final void onFailure(final Throwable throwable) {
        final ThreadPoolExecutor executor = this.executor;
        try {
            LoadCallback loadCallback = this.delegate;
            loadCallback.onFailure(throwable);
        } finally {
            // The finally block shuts the pool down even if the delegate throws, and that
            // exception still propagates. shutdown lets queued tasks finish but accepts no new
            // ones.
            executor.shutdown();
        }
    }

    @Override
    public final void onSuccess(final LoadResult metadataRepo) {
        final ThreadPoolExecutor executor = this.executor;
        try {
            LoadCallback loadCallback = this.delegate;
            loadCallback.onSuccess(metadataRepo);
        } finally {
            executor.shutdown();
        }
    }
}

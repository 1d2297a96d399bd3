package app.emoji;

import app.core.LoadCallback;
import app.metadata.LoadResult;
import app.processing.MetadataProcessor;
import app.util.shared.SpanFactory;

import java.util.ArrayList;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * EmojiCompat 初期化結果を公開 listener 通知へ変換する内部コールバック。
 */
public final class MetadataCallback extends LoadCallback {
    public final ListenerHolder holder;

    public MetadataCallback(ListenerHolder holder) {
        this.holder = holder;
    }

    /**
     * The failure is passed to the owning TrackingAnalytics, so holder.executor must be one here
     * or the cast throws.
     */
    @Override
    public final void onFailure(Throwable throwable) {
        ((TrackingAnalytics) holder.executor).onMetadataLoadFailed(throwable);
    }

    @Override
    public final void onSuccess(LoadResult metadataRepo) {
        final ListenerHolder holder = this.holder;
        holder.registration = metadataRepo;
        holder.listener = new MetadataProcessor((LoadResult) holder.registration, new SpanFactory(),
                ((TrackingAnalytics) holder.executor).processorSettings);
        final TrackingAnalytics analytics = (TrackingAnalytics) holder.executor;
        final ArrayList list = new ArrayList<>();
        ((ReadWriteLock) analytics.lock).writeLock().lock();
        try {
            analytics.loadState = 1;
            list.addAll(analytics.initCallbacks);
            analytics.initCallbacks.clear();
        } finally {
            ((ReadWriteLock) analytics.lock).writeLock().unlock();
        }
        // Callbacks run on the main handler outside the lock, from a private list, so
        // initCallbacks may refill meanwhile.
        analytics.mainHandler.post(new CallbackRunnable(list, analytics.loadState, null));
    }
}

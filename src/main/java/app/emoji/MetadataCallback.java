/*
 * Turns a finished metadata load into EmojiCompat state and notifications. On success it fills the
 * holder with the repository and a processor, marks the owner loaded, and posts the queued init
 * callbacks to the main handler.
 */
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
     * The failure is passed to the owning EmojiCompat, so holder.executor must be one here
     * or the cast throws.
     */
    @Override
    public final void onFailure(Throwable throwable) {
        ((EmojiCompat) holder.executor).onMetadataLoadFailed(throwable);
    }

    @Override
    public final void onSuccess(LoadResult metadataRepo) {
        final ListenerHolder holder = this.holder;
        // The holder's registration and listener slots are reused for the repository and the
        // processor built from it with the owner's settings.
        holder.registration = metadataRepo;
        holder.listener = new MetadataProcessor((LoadResult) holder.registration, new SpanFactory(),
                ((EmojiCompat) holder.executor).processorSettings);
        final EmojiCompat emojiCompat = (EmojiCompat) holder.executor;
        final ArrayList list = new ArrayList<>();
        ((ReadWriteLock) emojiCompat.lock).writeLock().lock();
        try {
            emojiCompat.loadState = 1;
            list.addAll(emojiCompat.initCallbacks);
            emojiCompat.initCallbacks.clear();
        } finally {
            ((ReadWriteLock) emojiCompat.lock).writeLock().unlock();
        }
        // The callbacks run on the main handler, outside the lock. loadState 1 makes
        // CallbackRunnable call onInitialized on each one.
        emojiCompat.mainHandler.post(new CallbackRunnable(list, emojiCompat.loadState, null));
    }
}

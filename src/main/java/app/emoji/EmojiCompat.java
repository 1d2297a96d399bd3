/*
 * Keeps the emoji metadata load state behind a read-write lock and starts the load through its
 * loader. If loading fails, the waiting init callbacks are drained under the lock and told on the
 * main thread.
 */
package app.emoji;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/** The emoji singleton: metadata load state, the callbacks waiting for it, and its loader. */
public final class EmojiCompat {
    public static volatile EmojiCompat instance;

    public final ReadWriteLock lock = new ReentrantReadWriteLock();
    public final List<InitCallback> initCallbacks = new ArrayList<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final LoaderCallback metadataLoader;
    /** Handed to the processor once the metadata is loaded. */
    public Object processorSettings;
    /** 0 loading, 1 loaded, 2 failed, 3 not started. */
    public volatile int loadState = 3;

    public EmojiCompat(LoaderCallback metadataLoader) {
        this.metadataLoader = metadataLoader;
    }

    /**
     * Throws rather than returning null when no instance has been set.
     */
    public static EmojiCompat get() {
        EmojiCompat emojiCompat = instance;
        if (emojiCompat == null) {
            throw new IllegalStateException("EmojiCompat is not initialized.");
        }
        return emojiCompat;
    }

    /** Starts the metadata load, unless it is loading or loaded. */
    public void load() {
        // Checking and setting the state under the write lock lets only one concurrent caller move
        // it to loading and start the loader.
        lock.writeLock().lock();
        try {
            if (loadState == 0 || loadState == 1) {
                return;
            }
            loadState = 0;
        } finally {
            lock.writeLock().unlock();
        }
        try {
            // The loader runs outside the lock; anything it throws synchronously is reported as a
            // load failure.
            metadataLoader.onLoad(new MetadataCallback(new ListenerHolder(this)));
        } catch (Throwable t) {
            onMetadataLoadFailed(t);
        }
    }

    public void onMetadataLoadFailed(Throwable throwable) {
        // Callbacks are copied and cleared under the lock, so each is notified once and later
        // registrations don't see stale ones.
        List<InitCallback> callbacks = new ArrayList<>();
        lock.writeLock().lock();
        try {
            loadState = 2;
            callbacks.addAll(initCallbacks);
            initCallbacks.clear();
        } finally {
            lock.writeLock().unlock();
        }
        // The failure is delivered on the main thread, with the state value read after the lock is
        // released.
        mainHandler.post(new CallbackRunnable(callbacks, loadState, throwable));
    }
}

package app.emoji;

import android.os.Looper;

import app.common.ArgumentChecks;
import app.listeners.ListenerKey;
import app.listeners.ListenerNotifier;
import app.tasks.ListenerTask;
import app.threading.HandlerExecutor;

/**
 * Holds a listener together with the executor that runs its notifications.
 */
public final class ListenerHolder
{
	/** Executor that runs notifications on the given looper. */
	public final Object executor;

	/**
	 * Volatile so values set by MetadataCallback.onSuccess are visible to other threads without a
	 * lock.
	 */
	public volatile Object registration;
	public volatile Object listener;

	/**
	 * Creates a new {@code ListenerHolder} for the given listener; notifications
	 * run on the given looper.
	 */
	public ListenerHolder(Looper looper, Object taggedListEntry, String className)
	{
		this.executor = new HandlerExecutor(looper);
		ArgumentChecks.checkNotNull(
				"Listener must not be null", taggedListEntry);
		this.listener = taggedListEntry;
		// The class name must be non-empty; together with the listener it forms the registration
		// key.
		ArgumentChecks.checkNotEmpty(className);
		this.registration = new ListenerKey(className, taggedListEntry);
	}

	public void notifyListener(ListenerNotifier notifier)
	{
		ListenerTask notify = new ListenerTask(24, this, notifier);
		((HandlerExecutor) this.executor).execute(notify);
	}

	/**
	 * In this form executor holds the owning EmojiCompat, and registration and listener stay
	 * null until onSuccess sets them.
	 */
	public ListenerHolder(EmojiCompat owner)
	{
		this.executor = owner;
	}
}

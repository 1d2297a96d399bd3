package app.emoji;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.emoji2.text.EmojiCompatInitializer;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

/**
 * Observer that schedules a delayed load on resume and then removes itself
 * from the lifecycle.
 */
public final class EmojiLifecycleObserver implements DefaultLifecycleObserver
{
	/**
	 * Lifecycle this observer removes itself from.
	 */
	public final Lifecycle lifecycle;

	public EmojiLifecycleObserver(EmojiCompatInitializer emojiCompatInitializer,
								   Lifecycle lifecycle)
	{
		this.lifecycle = lifecycle;
	}

	@Override
	public final void onResume(LifecycleOwner owner)
	{
		// From API 28 an asynchronous main-thread handler does not wait behind synchronization
		// barriers; older levels use a plain handler.
		final Handler mMainHandler = (Build.VERSION.SDK_INT >= 28) ? AsyncHandlers.createAsync(Looper.getMainLooper()) :
				new Handler(Looper.getMainLooper());
		// The load starts 500 ms after the first resume.
		mMainHandler.postDelayed(new TraceInitRunnable(), 500);
		// Removing itself means later resumes schedule no further loads.
		lifecycle.removeObserver(this);
	}
}

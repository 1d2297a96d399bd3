package app.emoji;

import app.listeners.ResultCallback;
import app.core.Checks;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the init callbacks for a load state, or delivers a code to a single callback.
 */
public final class CallbackRunnable
        implements Runnable
{
	/**
	 * Kind 1 delivers code to one ResultCallback; kind 0 runs a copied InitCallback list.
	 */
	public final int kind;
	public final Object payload;
	public final int code;

	/**
	 * The error code reaches deliver unchanged.
	 */
	public CallbackRunnable(ResultCallback callback, int error)
	{
		this.kind = 1;
		this.payload = callback;
		this.code = error;
	}


	public CallbackRunnable(final List<InitCallback> initCallbacks, final int result,
							final Throwable t)
	{
		this.kind = 0;
		Checks.checkNotNull("initCallbacks cannot be null", initCallbacks);
		// Defensive copy so later changes to the caller's list don't affect
		// the iteration below.
		// 呼び出し元のリストが後から変更されても以降のイテレーションに
		// 影響しないよう防御的コピーを取っておく。
		this.payload = new ArrayList<>(initCallbacks);
		this.code = result;
	}

	@Override
	public final void run()
	{
		switch (this.kind) {
			case 1:
				((ResultCallback) this.payload).deliver(this.code);
				break;
			default: {
				final List<InitCallback> initCallbacks = (ArrayList<InitCallback>) this.payload;
				final int size = initCallbacks.size();
				// Load state 1 calls onInitialized on every callback; any other state calls
				// onFailed on every callback.
				switch (this.code) {
					case 1:
						for (int i = 0; i < size; ++i)
							initCallbacks.get(i).onInitialized();
						break;
					default:
						for (int i = 0; i < size; ++i)
							initCallbacks.get(i).onFailed();
						break;
				}
				break;
			}
		}
	}
}

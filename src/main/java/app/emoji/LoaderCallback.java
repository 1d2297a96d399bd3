/*
 * Contract for a loader that starts loading and reports the outcome to the given callback.
 */
package app.emoji;

import app.core.LoadCallback;

public interface LoaderCallback
{
    void onLoad(final LoadCallback callback);
}

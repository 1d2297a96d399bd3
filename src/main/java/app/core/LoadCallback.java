package app.core;

import app.metadata.LoadResult;

/** Hears once how a metadata load ended. */
public abstract class LoadCallback {
    public abstract void onFailure(Throwable throwable);

    public abstract void onSuccess(LoadResult result);
}

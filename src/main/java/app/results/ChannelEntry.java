package app.results;

import androidx.lifecycle.LiveData;

/** A channel and the observable that carries its updates. */
public final class ChannelEntry {
    public final String id;
    public final LiveData observable;

    public ChannelEntry(String id, LiveData observable) {
        this.id = id;
        this.observable = observable;
    }

    public String getId() {
        return id;
    }

    public LiveData getObservable() {
        return observable;
    }
}

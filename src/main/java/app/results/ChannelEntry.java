package app.results;

import androidx.lifecycle.B_2;

/** A channel and the observable that carries its updates. */
public final class ChannelEntry {
    public final String id;
    public final B_2 observable;

    public ChannelEntry(String id, B_2 observable) {
        this.id = id;
        this.observable = observable;
    }

    public String getId() {
        return id;
    }

    public B_2 getObservable() {
        return observable;
    }
}

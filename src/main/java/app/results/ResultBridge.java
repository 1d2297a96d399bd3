package app.results;

import java.util.List;

/** Passes a search's results, or its error, to a sink. */
public final class ResultBridge {
    public interface Sink {
        void onError(Throwable error);

        void onResults(List results);
    }

    public final Sink sink;

    public ResultBridge(Sink sink) {
        this.sink = sink;
    }
}

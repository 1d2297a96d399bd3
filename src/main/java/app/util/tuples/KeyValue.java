package app.util.tuples;

/** A pair of two values. */
public final class KeyValue<A, B> {
    public final A first;
    public final B second;

    public KeyValue(A first, B second) {
        this.first = first;
        this.second = second;
    }
}

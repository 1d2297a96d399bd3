package util;

/** A pair of two values. */
public final class KeyValue {
    public final Object a;
    public final Object b;

    public KeyValue(Object a, Object b) {
        this.a = a;
        this.b = b;
    }
}

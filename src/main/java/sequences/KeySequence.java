package sequences;

import java.util.Iterator;

/** A sequence over an iterator; it can be walked once. */
public final class KeySequence implements KeyIterable {
    private Iterator source;

    public KeySequence(Iterator source) {
        this.source = source;
    }

    @Override
    public synchronized Iterator iterator() {
        if (source == null) {
            throw new IllegalStateException("This sequence can be consumed only once.");
        }
        Iterator it = source;
        source = null;
        return it;
    }
}

package ranges;

import java.util.Iterator;

/** The ints first..last, both included. */
public final class IntRange implements Iterable {
    public final int first;
    public final int last;

    public IntRange(int first, int last) {
        this.first = first;
        this.last = last;
    }

    @Override
    public Iterator iterator() {
        return new IntIterator(first, last);
    }
}

package ranges;

import java.util.Iterator;

/** Walks first..last; hasNext stays current after each step. */
public final class IntIterator implements Iterator {
    private final int last;
    private int next;
    public boolean hasNext;

    public IntIterator(int first, int last) {
        this.last = last;
        this.next = first;
        this.hasNext = first <= last;
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    public int nextInt() {
        if (!hasNext) {
            throw new java.util.NoSuchElementException();
        }
        int value = next;
        if (value == last) {
            hasNext = false;
        } else {
            next++;
        }
        return value;
    }

    @Override
    public Object next() {
        return Integer.valueOf(nextInt());
    }
}

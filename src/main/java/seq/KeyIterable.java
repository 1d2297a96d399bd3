package seq;

import collect.LinesSource;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Iterates what a LinesSource gives until it gives null. */
public final class KeyIterable implements Iterable {
    public final LinesSource source;

    public KeyIterable(LinesSource source) {
        this.source = source;
    }

    @Override
    public Iterator iterator() {
        return new Iterator() {
            Object nextValue;
            boolean fetched;

            public boolean hasNext() {
                if (!fetched) {
                    nextValue = source.next();
                    fetched = true;
                }
                return nextValue != null;
            }

            public Object next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                fetched = false;
                return nextValue;
            }
        };
    }
}

package collections;

import java.util.Iterator;
import java.util.List;

/** Walks a list from its end to its start. */
public final class ReversedIterable implements Iterable {
    private final List list;

    public ReversedIterable(List list) {
        this.list = list;
    }

    @Override
    public Iterator iterator() {
        return new ReversedIterator(list);
    }
}

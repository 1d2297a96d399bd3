package collections;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public final class ReversedIterator implements Iterator {
    public final ListIterator listIterator;

    public ReversedIterator(List list) {
        this.listIterator = list.listIterator(list.size());
    }

    @Override
    public boolean hasNext() {
        return listIterator.hasPrevious();
    }

    @Override
    public Object next() {
        return listIterator.previous();
    }
}

package app.util.shared;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

public abstract class CollectionUtils {
    public static <T> T first(List<T> list) {
        if (list.isEmpty()) throw new NoSuchElementException("List is empty.");
        return list.get(0);
    }

    /** A new list: the collection's items first, the element last. */
    public static <T> List<T> plus(T element, Collection<? extends T> collection) {
        List<T> result = new ArrayList<>(collection.size() + 1);
        result.addAll(collection);
        result.add(element);
        return result;
    }
}

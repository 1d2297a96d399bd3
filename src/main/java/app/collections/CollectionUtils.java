package app.collections;

import java.util.List;

public abstract class CollectionUtils {
    /** The first element, or null for an empty list. */
    public static Object firstValue(List list) {
        return list.isEmpty() ? null : list.get(0);
    }
}

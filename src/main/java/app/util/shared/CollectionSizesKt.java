package app.util.shared;

import java.util.Collection;

public abstract class CollectionSizesKt {
    /** The size of a Collection, else 10. */
    public static int sizeOrDefault(Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}

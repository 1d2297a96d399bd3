package collections;

import java.util.Collection;

public abstract class CollectionSizesKt {
    /** The size of a Collection, else 10. */
    public static int collectionCapacity(Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }

    /** The size of a Collection, else 10. */
    public static int sizeOrDefault(Iterable iterable) {
        return collectionCapacity(iterable);
    }
}

package collections;

import java.util.Arrays;
import java.util.List;

public abstract class ArrayUtil {
    public static List listOf(Object[] elements) {
        return Arrays.asList(elements);
    }

    public static int lastIndex(List list) {
        return list.size() - 1;
    }

    /** The elements as a read-only set, in their order. */
    public static java.util.Set toSet(Object[] elements) {
        return java.util.Collections.unmodifiableSet(new java.util.LinkedHashSet(Arrays.asList(elements)));
    }
}

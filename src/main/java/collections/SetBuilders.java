package collections;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class SetBuilders {
    public static <T> Set<T> setOf(T[] elements) {
        return new LinkedHashSet<>(Arrays.asList(elements));
    }
}

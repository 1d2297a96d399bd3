package app.util.shared;

import java.util.Collections;
import java.util.List;

public abstract class ArrayUtil {
    /** A one-element list. */
    public static <T> List<T> listOf(T element) {
        return Collections.singletonList(element);
    }
}

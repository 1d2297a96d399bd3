package collect;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class SetsKt {
    /** The elements as a read-only set, in their order. */
    public static Set setOf(String[] elements) {
        return Collections.unmodifiableSet(new LinkedHashSet(Arrays.asList(elements)));
    }
}

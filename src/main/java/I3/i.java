package I3;

import java.util.Set;

import collections.SetBuilders;

public abstract class i {
    public static Set n(String[] elements) {
        return SetBuilders.setOf(elements);
    }
}

package collections;

import builders.BuildableList;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class ListUtils {
    public static List listOfAll(Object[] elements) {
        return Arrays.asList(elements);
    }

    public static List listOfOne(Object element) {
        return Collections.singletonList(element);
    }

    public static BuildableList newBuilder() {
        return new BuildableList();
    }

    public static List build(BuildableList builder) {
        return Collections.unmodifiableList(builder);
    }
}

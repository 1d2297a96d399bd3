package common;

import java.util.Map;

import support.Mappings;

public abstract class Bindings {
    /** A field descriptor bound under its key type. */
    public static Object bind(Class<?> type, Object value) {
        return Mappings.mapOf(type, value);
    }

    /** Fixes a binding: the registered copy no longer changes. */
    public static Object register(Object binding) {
        return Mappings.unmodifiable((Map<?, ?>) binding);
    }
}

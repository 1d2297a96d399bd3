/*
 * Static map helpers. mapOf builds a mutable one-entry HashMap. unmodifiable copies a map and
 * wraps the copy read-only, so later changes to the argument do not show through.
 */
package support;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class Mappings {
    public static Map<Class<?>, Object> mapOf(Class<?> key, Object value) {
        Map<Class<?>, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    public static <K, V> Map<K, V> unmodifiable(Map<K, V> map) {
        return Collections.unmodifiableMap(new HashMap<>(map));
    }
}

package app.util.shared;

import app.util.tuples.KeyValue;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class MapUtils {
    /** An insertion-ordered map of the pairs; null values are kept. */
    @SafeVarargs
    public static <V> Map<String, V> mapOf(KeyValue<String, ? extends V>... pairs) {
        Map<String, V> map = new LinkedHashMap<>();
        for (KeyValue<String, ? extends V> pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}

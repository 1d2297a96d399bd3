package I3;

import java.util.LinkedHashMap;
import java.util.Map;

// ordered maps built from pairs
public final class x_2 {
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> f(H3.h_2... pairs) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (H3.h_2 pair : pairs) map.put(pair.a, pair.b);
        return (Map<K, V>) map;
    }

    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> i(Map<? extends K, ? extends V> map, H3.h_2 pair) {
        Map<Object, Object> result = new LinkedHashMap<>(map);
        result.put(pair.a, pair.b);
        return (Map<K, V>) result;
    }

    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> g(H3.h_2... pairs) {
        return f(pairs);
    }
}

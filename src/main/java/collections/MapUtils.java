package collections;

import base.KeyValue;

import java.util.Map;

public abstract class MapUtils {
    /** A HashMap capacity that holds n entries without a rehash. */
    public static int mapCapacity(int n) {
        return n < 3 ? n + 1 : (int) (n / 0.75f + 1.0f);
    }

    public static void putAll(Map map, KeyValue[] entries) {
        for (KeyValue entry : entries) {
            map.put(entry.first, entry.second);
        }
    }

    /** A map of the pairs, in their order. */
    public static Map mapOf(KeyValue[] pairs) {
        return mutableMapOf(pairs);
    }

    public static Map mutableMapOf(KeyValue[] pairs) {
        java.util.LinkedHashMap map = new java.util.LinkedHashMap(mapCapacity(pairs.length));
        putAll(map, pairs);
        return map;
    }

    public static Map toMutableMap(Map map) {
        return new java.util.LinkedHashMap(map);
    }
}

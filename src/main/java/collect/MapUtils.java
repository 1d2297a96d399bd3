package collect;

import base.KeyValue;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class MapUtils {
    /** A map of the pairs, in their order. */
    public static Map mapOf(KeyValue[] pairs) {
        LinkedHashMap map = new LinkedHashMap();
        for (KeyValue pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}

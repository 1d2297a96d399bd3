package collect;

import java.util.Arrays;
import java.util.List;

public abstract class ArrayUtil {
    public static List listOf(Object[] elements) {
        return Arrays.asList(elements);
    }

    public static int lastIndex(List list) {
        return list.size() - 1;
    }
}

package collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

public abstract class CollectionUtils {
    public static List toList(Collection collection) {
        return new ArrayList(collection);
    }

    public static Object first(List list) {
        if (list.isEmpty()) throw new NoSuchElementException("List is empty.");
        return list.get(0);
    }

    public static Object last(List list) {
        if (list.isEmpty()) throw new NoSuchElementException("List is empty.");
        return list.get(list.size() - 1);
    }

    public static ArrayList toMutableList(Collection collection) {
        return new ArrayList(collection);
    }

    public static List plus(Collection first, Iterable second) {
        ArrayList list = new ArrayList(first);
        for (Object element : second) list.add(element);
        return list;
    }

    /**
     * Joins the elements' texts with separator. mask marks defaulted parameters: 2 prefix, 4
     * postfix, 32 transform (so 30 keeps the transform and 62 drops it).
     */
    public static String joinToString(Iterable elements, String separator, CharSequence prefix, CharSequence postfix, java.util.function.Function transform, int mask) {
        if ((mask & 2) != 0 || prefix == null) prefix = "";
        if ((mask & 4) != 0 || postfix == null) postfix = "";
        if ((mask & 32) != 0) transform = null;
        StringBuilder builder = new StringBuilder(prefix);
        int count = 0;
        for (Object element : elements) {
            if (count++ > 0) builder.append(separator);
            builder.append(transform != null ? (CharSequence) transform.apply(element) : String.valueOf(element));
        }
        return builder.append(postfix).toString();
    }

    public static boolean contains(Iterable iterable, Object element) {
        if (iterable instanceof Collection) return ((Collection) iterable).contains(element);
        for (Object item : iterable) if (item == null ? element == null : item.equals(element)) return true;
        return false;
    }
}

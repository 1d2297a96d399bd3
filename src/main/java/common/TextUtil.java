package common;

public final class TextUtil {
    public static String format(int value, String prefix) {
        return prefix + value;
    }
}

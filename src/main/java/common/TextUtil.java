package common;

public final class TextUtil {
    /** e.g. prefixed(-3, "focus_") is "focus_-3". */
    public static String prefixed(int value, String prefix) {
        return prefix + value;
    }
}

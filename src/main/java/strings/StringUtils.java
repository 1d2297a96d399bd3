package strings;

public abstract class StringUtils {
    public static boolean isBlank(String value) {
        return value.isBlank();
    }

    public static StringBuilder newStringBuilder(String text) {
        return new StringBuilder(text);
    }
}

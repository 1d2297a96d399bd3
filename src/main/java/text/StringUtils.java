package text;

public abstract class StringUtils {
    public static boolean isBlank(CharSequence value) {
        return value.toString().isBlank();
    }

    public static CharSequence trim(CharSequence value) {
        return value.toString().trim();
    }

    /** The text before the first delimiter, or the whole text when it is absent. */
    public static String substringBefore(String value, char delimiter) {
        int index = value.indexOf(delimiter);
        return index < 0 ? value : value.substring(0, index);
    }

    /** The text after the first delimiter, or the whole text when it is absent. */
    public static String substringAfter(String value, String delimiter) {
        int index = value.indexOf(delimiter);
        return index < 0 ? value : value.substring(index + delimiter.length());
    }

    public static String take(int count, String value) {
        return value.substring(0, Math.min(count, value.length()));
    }

    public static boolean containsText(String value, String other, boolean ignoreCase) {
        for (int i = 0; i + other.length() <= value.length(); i++) {
            if (value.regionMatches(ignoreCase, i, other, 0, other.length())) return true;
        }
        return false;
    }

    /** The text after the first delimiter, or missing when it is absent. */
    public static String substringAfterText(String value, String delimiter, String missing) {
        int index = value.indexOf(delimiter);
        return index < 0 ? missing : value.substring(index + delimiter.length());
    }

    /** The parts between any of the delimiters, empty parts included. */
    public static java.util.List split(String value, char[] delimiters) {
        java.util.ArrayList parts = new java.util.ArrayList();
        int start = 0;
        for (int i = 0; i < value.length(); i++) {
            if (new String(delimiters).indexOf(value.charAt(i)) >= 0) {
                parts.add(value.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(value.substring(start));
        return parts;
    }

    public static boolean containsChar(String value, char c) {
        return value.indexOf(c) >= 0;
    }

    public static String substringBeforeChar(String value, char delimiter) {
        return substringBefore(value, delimiter);
    }

    /** The text after the first delimiter, or the whole text when it is absent. */
    public static String substringAfterChar(String value, char delimiter) {
        int index = value.indexOf(delimiter);
        return index < 0 ? value : value.substring(index + 1);
    }
}

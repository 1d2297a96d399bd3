package text;

public abstract class NumberParseKt {
    /** The whole string as a Long, or null when it is not a whole number. */
    public static Long toLongOrNull(String value) {
        try {
            return Long.valueOf(Long.parseLong(value));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

/*
 * Static argument guards that throw at once on bad input and otherwise return the argument, so a
 * check can wrap an assignment.
 */
package app.common;

public abstract class ArgumentChecks {
    /**
     * Throws a NullPointerException carrying the given message on null; otherwise returns the
     * value unchanged.
     */
    public static <T> T checkNotNull(String message, T value) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }

    public static String checkNotEmpty(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        return value;
    }
}

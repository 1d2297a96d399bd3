/*
 * Throws NullPointerException with the given message, which comes first, when reference is null.
 */
package app.core;

public abstract class Checks {
    public static void checkNotNull(String errorMessage, Object reference) {
        if (reference == null)
            throw new NullPointerException(errorMessage);
    }
}

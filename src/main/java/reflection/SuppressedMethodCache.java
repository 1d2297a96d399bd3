/*
 * Looks the Method up once, at class load, and keeps it in a static final field.
 */
package reflection;

import java.lang.reflect.Method;

/** Throwable.addSuppressed(Throwable), or null where the platform lacks it. */
public abstract class SuppressedMethodCache {
    public static final Method addSuppressed;

    static {
        Method method;
        try {
            method = Throwable.class.getMethod("addSuppressed", Throwable.class);
        } catch (Exception e) {
            // Any lookup failure leaves the field null, so callers must check it before invoking.
            method = null;
        }
        addSuppressed = method;
    }
}

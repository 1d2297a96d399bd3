/*
 * Attaches one throwable to another as suppressed, choosing between a direct call and a cached
 * reflective Method from a cached SDK level.
 */
package app.core;

import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;

import reflection.SuppressedMethodCache;
import sdkinfo.SdkVersionCache;

public abstract class ThrowableUtils {
    /**
     * Does nothing when both arguments are the same object. A known SDK level below 19 uses the
     * cached reflective method, or skips the call if none is cached; an unknown or higher level
     * calls addSuppressed directly.
     */
    public static void addSuppressedSafely(Throwable throwable, Throwable exception) {
        Intrinsics.checkNotNullParameter(throwable, "<this>");
        Intrinsics.checkNotNullParameter(exception, "exception");
        if (throwable != exception) {
            Method method = null;
            Integer num = SdkVersionCache.sdkInt;
            if (num != null && num.intValue() < 19) {
                Method method2 = SuppressedMethodCache.addSuppressed;
                if (method2 != null) {
                    method = method2;
                }
                if (method != null) {
                    try {
                        method.invoke(throwable, exception);
                    } catch (Throwable thrown) {
                        // Anything the reflective call throws propagates unchecked.
                        throw sneakyThrow(thrown);
                    }
                    return;
                }
                return;
            }
            throwable.addSuppressed(exception);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

package app.result;

import kotlin.Result;

public abstract class ResultUtils {
    /** The error of a failed result, else null. */
    public static Throwable exceptionOrNull(Object result) {
        return result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
    }
}

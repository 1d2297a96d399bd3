package app.result;

import base.FailureResult;

public abstract class ResultUtils {
    /** The error of a failed result, else null. */
    public static Throwable exceptionOrNull(Object result) {
        return result instanceof FailureResult ? ((FailureResult) result).exception : null;
    }
}

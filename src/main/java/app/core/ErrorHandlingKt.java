package app.core;

import base.FailureResult;

public abstract class ErrorHandlingKt {
    public static Object createFailure(Throwable exception) {
        return new FailureResult(exception);
    }
}

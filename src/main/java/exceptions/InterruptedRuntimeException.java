/*
 * Unchecked exception carrying an InterruptedException as its cause.
 */
package exceptions;

public final class InterruptedRuntimeException extends RuntimeException {
    public InterruptedRuntimeException(InterruptedException cause) {
        super(cause);
    }
}

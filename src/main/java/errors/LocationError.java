/*
 * Enum with one constant, errorWhileAcquiringPosition, passed to ErrorCallback.
 */
package errors;

public enum LocationError {
    errorWhileAcquiringPosition
}

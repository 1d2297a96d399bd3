/*
 * Single-method callback that is handed a LocationError value.
 */
package errors;

public interface ErrorCallback {
    void onError(LocationError error);
}

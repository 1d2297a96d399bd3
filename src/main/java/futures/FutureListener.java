/*
 * Callback pair: one method gets a result, the other a Throwable.
 */
package futures;

public interface FutureListener {
    void onSuccess(Object result);

    void onFailure(Throwable th);
}

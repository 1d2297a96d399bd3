/*
 * Single-method callback that receives an activity result as an Object.
 */
package result;

public interface ActivityCallback {
    void onActivityResult(Object result);
}

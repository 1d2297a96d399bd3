/*
 * A callback that receives a single integer code through deliver.
 */
package app.listeners;

public interface ResultCallback {
    void deliver(int code);
}

/*
 * Performs a notification on whichever listener object is passed in.
 */
package app.listeners;

public interface ListenerNotifier {
    void notifyListener(Object listener);
}

/*
 * Listener with two int callbacks, one for a level and one for a state.
 */
package listeners;

public interface ChangeListener {
    void onLevelChanged(int level);

    void onStateChanged(int state);
}

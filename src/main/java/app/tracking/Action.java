/*
 * Abstract unit of work; each subclass supplies the behaviour of a no-argument perform().
 */
package app.tracking;

public abstract class Action {
    public abstract void perform();
}

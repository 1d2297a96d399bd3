/*
 * Single-method consumer that accepts one Object and returns nothing.
 */
package tasks;

public interface TaskListener {
    void accept(Object obj);
}

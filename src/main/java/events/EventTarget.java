/*
 * Empty marker interface, the target type of every EventDispatcher method.
 */
package events;

public interface EventTarget {
}

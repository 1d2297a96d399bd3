/*
 * Empty marker interface; StatusPayload and ResultPayload both extend it.
 */
package events;

public interface EventPayload {
}

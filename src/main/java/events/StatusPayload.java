/*
 * Empty marker subtype of EventPayload, taken by EventDispatcher.dispatchStatus.
 */
package events;

public interface StatusPayload extends EventPayload {
}

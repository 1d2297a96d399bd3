/*
 * Empty marker subtype of EventPayload, taken by EventDispatcher.dispatchResult.
 */
package helpers;

import events.EventPayload;

public interface ResultPayload extends EventPayload {
}

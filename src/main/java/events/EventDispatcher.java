/*
 * Three dispatch methods, each taking a target and a millisecond time; two also carry a payload.
 */
package events;

import helpers.ResultPayload;

public interface EventDispatcher {
    void dispatchStatus(EventTarget target, long timeMs, StatusPayload payload);

    void dispatchResult(EventTarget target, long timeMs, ResultPayload payload);

    void dispatchAt(EventTarget target, long timeMs);
}

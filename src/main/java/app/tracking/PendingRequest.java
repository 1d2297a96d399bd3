/*
 * Holds one outstanding Flutter method call: its request id, method name and result handle, plus a
 * done flag that starts false and a state that starts at 2.
 */
package app.tracking;

import io.flutter.plugin.common.MethodChannel;

public final class PendingRequest {
  public final long requestId;
  public final String method;
  public final MethodChannel.Result result;
  public boolean done;
  public int state;

  public PendingRequest(long requestId, String method, MethodChannel.Result result) {
    this.requestId = requestId;
    this.method = method;
    this.result = result;
    this.done = false;
    this.state = 2;
  }
}

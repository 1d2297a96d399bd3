// Stand-in for the Flutter engine's io.flutter.plugin.common.BinaryMessenger (messages go as objects, no codec).
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Native side: the handler of calls that the Dart side sends on a channel; null removes it. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Native side to Dart: a method call (invokeMethod) or an event channel's "event". */
    void send(String channel, String method, Object value);
}

package app.channel;

import io.flutter.plugin.common.MethodChannel;

/** Holds the channel calls to the Dart side go out on, once there is one. */
public final class ChannelHolder {
    public volatile MethodChannel channel;
}

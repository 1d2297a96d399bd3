// Stand-in for the Flutter engine's io.flutter.plugin.common.EventChannel.
package io.flutter.plugin.common;

import java.util.concurrent.atomic.AtomicReference;

public final class EventChannel {
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /**
     * Only success here; Flutter's EventSink also has error and endOfStream.
     */
    public interface EventSink {
        void success(Object event);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Dart's "listen" and "cancel" calls reach the handler; the sink sends to Dart while its stream is active. */
    public void setStreamHandler(StreamHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        AtomicReference<EventSink> active = new AtomicReference<>();
        messenger.setMessageHandler(name, (call, result) -> {
            if ("listen".equals(call.method)) {
                if (active.getAndSet(null) != null) {
                    handler.onCancel(null);
                }
                EventSink sink = new Sink(active);
                active.set(sink);
                // An exception from onListen escapes here, whereas Flutter's channel catches it,
                // clears the sink and replies with an error.
                handler.onListen(call.arguments, sink);
                result.success(null);
            } else if ("cancel".equals(call.method)) {
                if (active.getAndSet(null) == null) {
                    result.error("error", "No active stream to cancel", null);
                    return;
                }
                handler.onCancel(call.arguments);
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
    }

    private final class Sink implements EventSink {
        private final AtomicReference<EventSink> active;

        Sink(AtomicReference<EventSink> active) {
            this.active = active;
        }

        public void success(Object event) {
            if (active.get() == this) {
                messenger.send(name, "event", event);
            }
        }
    }
}

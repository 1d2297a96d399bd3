// Stand-in for the Flutter engine's io.flutter.plugin.common.EventChannel.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public final class EventChannel {
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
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
        private boolean ended;

        Sink(AtomicReference<EventSink> active) {
            this.active = active;
        }

        private boolean live() {
            return !ended && active.get() == this;
        }

        public void success(Object event) {
            if (live()) {
                messenger.send(name, "event", event);
            }
        }

        public void error(String errorCode, String errorMessage, Object errorDetails) {
            if (live()) {
                Map<String, Object> error = new HashMap<>();
                error.put("code", errorCode);
                error.put("message", errorMessage);
                error.put("details", errorDetails);
                messenger.send(name, "error", error);
            }
        }

        public void endOfStream() {
            if (live()) {
                ended = true;
                messenger.send(name, "endOfStream", null);
            }
        }
    }
}

// Stand-in for the Flutter engine's io.flutter.embedding.engine.dart.DartExecutor; its Dart-side end is played by the host.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Native side: the messenger the app's channels use. Dart side (the host driver and tests, on the
 * main thread): {@link #call}, {@link #listen}, {@link #cancel}; what native sends comes to
 * {@link #received} and the {@link Listener}.
 */
public class DartExecutor implements BinaryMessenger {
    /** A native-to-Dart message: an invokeMethod call, or an event channel's "event". */
    public static final class Message {
        public final String channel;
        public final String method;
        public final Object value;

        Message(String channel, String method, Object value) {
            this.channel = channel;
            this.method = method;
            this.value = value;
        }
    }

    /** The answer Dart gets for one call; done once the handler answered. */
    public final class Reply implements MethodChannel.Result {
        public final String channel;
        public final String method;
        public boolean done;
        public boolean notImplemented;
        public Object value;
        public String errorCode;
        public String errorMessage;
        public Object errorDetails;

        Reply(String channel, String method) {
            this.channel = channel;
            this.method = method;
        }

        private void submit() {
            if (done) {
                throw new IllegalStateException("Reply already submitted");
            }
        }

        private void finish() {
            done = true;
            Listener l = listener;
            if (l != null) {
                l.onReply(this);
            }
        }

        public void success(Object result) {
            submit();
            value = result;
            finish();
        }

        public void error(String code, String message, Object details) {
            submit();
            errorCode = code;
            errorMessage = message;
            errorDetails = details;
            finish();
        }

        public void notImplemented() {
            submit();
            notImplemented = true;
            finish();
        }
    }

    public interface Listener {
        void onMessage(Message message);

        void onReply(Reply reply);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    public final List<Message> received = new ArrayList<>();
    private volatile Listener listener;

    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public void send(String channel, String method, Object value) {
        Message m = new Message(channel, method, value);
        synchronized (received) {
            received.add(m);
        }
        Listener l = listener;
        if (l != null) {
            l.onMessage(m);
        }
    }

    // ---- the Dart side ----

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Dart calls method on channel; a channel with no handler answers notImplemented. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply(channel, method);
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    public Reply listen(String channel, Object arguments) {
        return call(channel, "listen", arguments);
    }

    public Reply cancel(String channel, Object arguments) {
        return call(channel, "cancel", arguments);
    }

    /** What native sent on channel so far (events, or invokeMethod calls). */
    public List<Message> received(String channel) {
        List<Message> out = new ArrayList<>();
        synchronized (received) {
            for (Message m : received) {
                if (m.channel.equals(channel)) {
                    out.add(m);
                }
            }
        }
        return out;
    }
}

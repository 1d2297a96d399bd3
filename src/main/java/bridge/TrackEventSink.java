package bridge;

import java.util.Map;

/** Receives the runtime's track events (preview, track changed). */
public interface TrackEventSink {
    void publish(Map<String, ?> event);
}

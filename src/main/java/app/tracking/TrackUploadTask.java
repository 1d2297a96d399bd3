/*
 * Runnable that runs one upload through NativeTrackUploader and reports an UploadResult to the
 * callback. If the upload throws, the exception is recorded as an upload_exception observation and
 * turned into a failed result. After the callback returns or throws, the uploader's in-flight flag
 * and observations are reset.
 */
package app.tracking;

import java.util.Map;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.collections.MapsKt;

public final class TrackUploadTask implements Runnable {
    public final NativeTrackUploader uploader;
    public final String trackId;
    public final String sessionId;
    public final boolean heartbeatOnly;
    public final String sourceTag;
    public final UploadConfiguration config;
    public final kotlin.jvm.functions.Function1 callback;

    public TrackUploadTask(NativeTrackUploader uploader, String trackId, String sessionId, boolean heartbeatOnly,
                           String sourceTag, UploadConfiguration config, kotlin.jvm.functions.Function1 callback) {
        this.uploader = uploader;
        this.trackId = trackId;
        this.sessionId = sessionId;
        this.heartbeatOnly = heartbeatOnly;
        this.sourceTag = sourceTag;
        this.config = config;
        this.callback = callback;
    }

    @Override
    public final void run() {
        UploadResult summary;
        try {
            summary = uploader.performUpload(trackId, sessionId, heartbeatOnly, sourceTag, config);
        } catch (Exception e) {
            String exceptionName = e.getClass().getSimpleName();
            // The accepted value is read from the uploader's current observations and falls back
            // to false when absent.
            Map<String, Object> observations = uploader.observations;
            Object inFlightObj = observations.get("accepted");
            if (inFlightObj == null) inFlightObj = false;
            uploader.recordObservation(trackId, sessionId, "upload_exception",
                    MapsKt.mapOf(
                            new Pair("exceptionClass", exceptionName),
                            new Pair("attempted", true),
                            new Pair("accepted", inFlightObj)
                    ), true);
            android.util.Log.w("NativeTrackUploader", "Track upload skipped: " + e.getClass().getSimpleName());
            int remainingPoints = uploader.resolveStoreStatus(trackId);
            // The fallback result is not accepted, not heartbeat-only and attempted, and it
            // carries the point count the store still reports.
            summary = new UploadResult(false, false, remainingPoints, true, false);
        }
        try {
            callback.invoke(summary);
        } finally {
            uploader.uploadInFlight.set(false);
            try {
                synchronized (uploader.stateLock) {
                    Map<String, Object> currentObs = uploader.observations;
                    // Under stateLock, the observations map is replaced with a copy that adds
                    // inFlight=false; any failure in this step is swallowed.
                    uploader.observations = MapsKt.plus(currentObs, new Pair("inFlight", false));
                }
            } catch (Throwable th) {
                ResultKt.createFailure(th);
            }
        }
    }
}

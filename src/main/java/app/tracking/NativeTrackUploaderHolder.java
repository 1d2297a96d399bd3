package app.tracking;

import android.content.Context;

/**
 * Hands out the process-wide NativeTrackUploader, built once from the application context.
 */
public final class NativeTrackUploaderHolder {
    public final NativeTrackUploader getInstance(Context context) {
        NativeTrackUploader uploader = NativeTrackUploader.instance;
        if (uploader == null) {
            synchronized (this) {
                uploader = NativeTrackUploader.instance;
                if (uploader == null) {
                    uploader = new NativeTrackUploader(context.getApplicationContext());
                    NativeTrackUploader.instance = uploader;
                }
            }
        }
        return uploader;
    }
}

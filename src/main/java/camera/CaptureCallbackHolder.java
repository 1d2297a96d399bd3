package camera;

import android.hardware.camera2.CameraCaptureSession;

/** Holds the capture callback that CallbackTask kind 2 reports a finished sequence to. */
public class CaptureCallbackHolder {
    public CameraCaptureSession.CaptureCallback callback;
}

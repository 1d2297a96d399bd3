package lifecycle;

import camera.CameraRuntime;
import concurrent.AsyncResult;

import java.util.ArrayList;
import java.util.HashMap;

/** The camera provider's session: the runtime it set up, its cameras and the use cases bound to them. */
public final class CameraSession {
    public final Object lock = new Object();
    public CameraRuntime camera;
    public Object context;
    public AsyncResult pending;
    public AsyncResult shutdownFuture;
    public final HashMap cameras = new HashMap();
    public final ArrayList useCases = new ArrayList();

    public void configure(Object camera, Object context) {
        this.camera = (CameraRuntime) camera;
        this.context = context;
    }
}

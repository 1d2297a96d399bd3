package camera;

import android.os.Handler;

import concurrent.AsyncResult;
import runtime.ObservedHeader;

import java.util.concurrent.ExecutorService;

/** The camera runtime: its settings header, state, scheduler handler and camera executor. */
public final class CameraRuntime {
    public final ObservedHeader header = new ObservedHeader();
    public final Object lock = new Object();
    public final Handler handler;
    public final ExecutorService executor;
    public CameraState state = CameraState.UNINITIALIZED;
    public AsyncResult shutdownFuture;

    public CameraRuntime(Handler handler, ExecutorService executor) {
        this.handler = handler;
        this.executor = executor;
    }

    public static void shutdownExecutor(ExecutorService executor) {
        executor.shutdown();
    }
}

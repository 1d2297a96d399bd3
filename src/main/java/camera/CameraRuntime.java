package camera;

import android.os.Handler;

import concurrent.AsyncResult;
import runtime.RuntimeSettingsList;

import java.util.concurrent.ExecutorService;

/** The camera runtime: its settings header, state, scheduler handler and camera executor. */
public final class CameraRuntime {
    public final RuntimeSettingsList header = new RuntimeSettingsList();
    public final Object lock = new Object();
    public final Handler handler;
    public final ExecutorService executor;
    public CameraRuntimeState state = CameraRuntimeState.UNINITIALIZED;
    public AsyncResult shutdownFuture;

    public CameraRuntime(Handler handler, ExecutorService executor) {
        this.handler = handler;
        this.executor = executor;
    }

    public static void shutdownExecutor(ExecutorService executor) {
        executor.shutdown();
    }
}

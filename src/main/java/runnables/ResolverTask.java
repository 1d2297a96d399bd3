/*
 * Completes the given future once the camera runtime's executor has terminated. The wait happens
 * on a new thread, so attachCompleter returns at once.
 */
package runnables;

import app.core.FutureAdapter;
import camera.CameraRuntime;
import concurrent.AsyncResult;

import java.util.concurrent.TimeUnit;

/** Kind 8: completes once the camera runtime's executor has finished its work after shutdown. */
public final class ResolverTask implements FutureAdapter.Resolver {
    public final int kind;
    public final CameraRuntime runtime;

    public ResolverTask(int kind, CameraRuntime runtime) {
        this.kind = kind;
        this.runtime = runtime;
    }

    @Override
    public Object attachCompleter(AsyncResult completer) {
        new Thread(() -> {
            try {
                // This wait has no practical limit. awaitTermination returns only after the
                // executor has been shut down and its tasks have finished.
                this.runtime.executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                completer.complete(null);
            } catch (InterruptedException e) {
                // An interrupt fails the future with the InterruptedException instead of
                // completing it.
                completer.completeExceptionally(e);
            }
        }, "CameraX shutdown").start();
        return "CameraX shutdownInternal";
    }
}

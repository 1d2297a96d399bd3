/*
 * ThreadFactory whose mode picks the thread source: 0 delegates to
 * LocationService.newDiagnosticThread, and any other value builds a named thread.
 */
package app.tracking;

import cn.belrario.app.LocationService;

import java.util.concurrent.ThreadFactory;

public final class ServiceThreadFactory implements ThreadFactory {
    public final int mode;

    public ServiceThreadFactory(int mode) {
        this.mode = mode;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.mode) {
            case 0:
                return LocationService.newDiagnosticThread(runnable);
            default:
                Thread thread = new Thread(runnable, "ExampleTrackUploader");
                // A daemon thread does not keep the JVM alive at exit.
                thread.setDaemon(true);
                return thread;
        }
    }
}

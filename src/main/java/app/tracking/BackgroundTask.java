package app.tracking;

/** The app's own multi-kind runnable: kind 14 hands a task on for PostingExecutor, kind 4 writes a diagnostic. */
public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public BackgroundTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (kind) {
            case 14:
                // a task handed on by PostingExecutor through its ExecutorHolder
                ((Runnable) second).run();
                return;
            case 4:
                // a diagnostic from NativeDiagnostics.postDiagnosticEvent, written off the caller's thread
                try {
                    NativeLocationDatabase.getInstance((android.content.Context) first).recordDiagnostic((java.util.Map) second);
                } catch (Exception e) {
                    cn.belrario.app.LocationService.diagnosticWriteFailures.incrementAndGet();
                }
                return;
            default:
                throw new IllegalStateException("BackgroundTask kind " + kind);
        }
    }
}

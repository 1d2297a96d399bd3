// The app's own multi-kind runnable, under the package its callers name (no Flutter or webview API).
package io.flutter.plugins.webviewflutter;

public final class j_2 implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public j_2(int kind, Object first, Object second) {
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
                    app.tracking.NativeLocationDatabase.getInstance((android.content.Context) first).recordDiagnostic((java.util.Map) second);
                } catch (Exception e) {
                    cn.belrario.app.LocationService.diagnosticWriteFailures.incrementAndGet();
                }
                return;
            default:
                throw new IllegalStateException("j_2 kind " + kind);
        }
    }
}

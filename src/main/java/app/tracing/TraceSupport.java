package app.tracing;

import android.os.Build;

public abstract class TraceSupport {
    /** API level the trace sections run on. */
    public static int traceLevel = Build.VERSION.SDK_INT;
}

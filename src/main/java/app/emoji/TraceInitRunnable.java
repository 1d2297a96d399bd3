/*
 * Triggers the EmojiCompat load inside a named trace section. The section is ended on both the
 * normal and the throwing path.
 */
package app.emoji;

import android.os.Trace;

import app.tracing.TraceSupport;

/**
 * Runs the load inside a trace section and always closes the section.
 */
public final class TraceInitRunnable implements Runnable {
    public TraceInitRunnable() {
    }

    @Override
    public final void run() {
        try {
            final int traceLevel = TraceSupport.traceLevel;
            Trace.beginSection("EmojiCompat.EmojiCompatInitializer.run");
            // The load runs only when an instance already exists; otherwise the section just opens
            // and closes.
            if (EmojiCompat.instance != null) {
                EmojiCompat.get().load();
            }
        } catch (final Throwable throwable) {
            // Ends the section before rethrowing, so begin and end stay paired.
            final int traceLevel = TraceSupport.traceLevel;
            Trace.endSection();
            throw throwable;
        }
        Trace.endSection();
    }
}

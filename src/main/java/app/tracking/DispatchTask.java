/*
 * Runnable that defers either a memory report or an event delivery, selected by kind, with the
 * fields cast when it runs. Kind 0 calls MemoryReporter.reportMainProcessMemory directly, with no
 * foreground or generation check; this is how MemoryReporter.postMemoryReport moves a report onto
 * the main thread. Kind 1 delivers a status payload and every other kind a result payload through
 * an EventDispatcher.
 */
package app.tracking;

import android.content.Context;

import events.EventDispatcher;
import events.EventPayload;
import events.EventTarget;
import events.StatusPayload;
import helpers.ResultPayload;

import java.util.List;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object data;
    public final Object extra;
    public final Object target;
    public final long timeMs;

    @Override
    public final void run() {
        long timeMs = this.timeMs;
        Object data = this.data;
        Object target = this.target;
        Object extra = this.extra;
        switch (this.kind) {
            case 0:
                List list = MemoryReporter.thresholds;
                // timeMs carries the lifecycle generation here, and extra carries the optional
                // trim level.
                MemoryReporter.reportMainProcessMemory((Context) target, (String) data, (Integer) extra, timeMs);
                return;
            // Kind 1 needs data to be an EventTarget and extra a StatusPayload.
            case 1:
                ((EventDispatcher) target).dispatchStatus((EventTarget) data, timeMs, (StatusPayload) extra);
                return;
            // Every other kind expects extra to be a ResultPayload.
            default:
                ((EventDispatcher) target).dispatchResult((EventTarget) data, timeMs, (ResultPayload) extra);
                return;
        }
    }

    /**
     * Pass 1 for a StatusPayload or any value other than 0 and 1 for a ResultPayload; kind 0 would
     * read the dispatcher as a Context.
     */
    public DispatchTask(EventDispatcher dispatcher, EventTarget eventTarget, long timeMs, EventPayload payload, int kind) {
        this.kind = kind;
        this.target = dispatcher;
        this.data = eventTarget;
        this.timeMs = timeMs;
        this.extra = payload;
    }

    /**
     * Always builds a kind 0 memory-report task.
     */
    public DispatchTask(Context context, String reason, Integer trimLevel, long generation) {
        this.kind = 0;
        this.target = context;
        this.data = reason;
        this.extra = trimLevel;
        this.timeMs = generation;
    }
}

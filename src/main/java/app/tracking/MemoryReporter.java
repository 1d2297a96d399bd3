/*
 * Logs one structured line describing this process's memory use. The line covers per-process
 * figures from ActivityManager or Debug, system memory state, resident set size, the active
 * tracking session and the lifecycle flags. Each reading that fails is logged as -1 or "-" instead
 * of stopping the report; if anything else throws, a warning line with the error is logged.
 * CallbackTask reads foreground and currentGeneration under foregroundLock to drop a delayed
 * report. postMemoryReport hands a report to the main looper via DispatchTask, and isMainProcess
 * caches whether the process name equals the package name.
 */
package app.tracking;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.StringsKt;

public abstract class MemoryReporter {
    /**
     * Read together with foreground under foregroundLock; a delayed kind 0 CallbackTask reports
     * only when its generation still matches this value.
     */
    public static long currentGeneration;
    public static boolean foreground;
    /**
     * Null until isMainProcess first finishes; volatile so a result stored on one thread is
     * visible to others.
     */
    public static volatile Boolean mainProcessCache;
    /**
     * Delays in milliseconds paired with labels, such as 30000 with background_30s.
     */
    public static final List thresholds;
    public static final Object foregroundLock = new Object();
    public static final Object lock = new Object();
    /**
     * Bound to the main looper, so tasks posted through it run on the main thread in posting
     * order.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    static {
        Pair[] entries = new Pair[3];
        entries[0] = new Pair(Long.valueOf(5000), "background_5s");
        entries[1] = new Pair(Long.valueOf(30000), "background_30s");
        entries[2] = new Pair(Long.valueOf(60000), "background_60s");
        thresholds = ArraysKt.asList(entries);
    }

    /**
     * Integer division truncates, so 1536 bytes gives 1 and 1023 gives 0; any negative input maps
     * to -1, the value used throughout for unknown.
     */
    public static long bytesToKb(long bytes) {
        return bytes >= 0 ? bytes / 1024 : -1;
    }

    /**
     * Returns at once; the report is built later on the main thread and, unlike a kind 0
     * CallbackTask, does not recheck foreground state or generation.
     */
    public static void postMemoryReport(Context context, String reason, Integer trimLevel, long generation) {
        mainHandler.post(new DispatchTask(context, reason, trimLevel, generation));
    }

    /**
     * The first answer is cached for the life of the process, including false when no name could
     * be found.
     */
    public static boolean isMainProcess(Context context) {
        Boolean cached = mainProcessCache;
        if (cached != null) {
            return cached.booleanValue();
        }
        String name;
        // On API 28 and later the platform gives the process name directly; older versions search
        // the running processes for this pid.
        if (Build.VERSION.SDK_INT >= 28) {
            name = Application.getProcessName();
        } else {
            name = null;
            String candidate;
            try {
                Object systemService = context.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager activityManager = systemService instanceof ActivityManager ? (ActivityManager) systemService : null;
                candidate = null;
                if (activityManager != null) {
                    List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
                    if (runningAppProcesses != null) {
                        ActivityManager.RunningAppProcessInfo currentProcess = null;
                        for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
                            if (processInfo.pid == android.os.Process.myPid()) {
                                currentProcess = processInfo;
                                break;
                            }
                        }
                        if (currentProcess != null) {
                            candidate = currentProcess.processName;
                        }
                    }
                }
            } catch (Exception e) {
                candidate = null;
            }
            // A null candidate comes from a missing service, no pid match or a thrown exception,
            // and each of these leads to the /proc fallback.
            if (candidate == null || StringsKt.isBlank(candidate)) {
                // Fall back to the NUL-terminated process name in /proc.
                try {
                    String processText = FilesKt.readText(new File("/proc/self/cmdline"), Charsets.UTF_8);
                    // The name is followed by a NUL, so "pkg:remote\0" becomes "pkg:remote"; with
                    // no NUL the whole text is used, and an empty result leaves name null.
                    String cmdline = StringsKt.trim(StringsKt.substringBefore(processText, '\0', processText)).toString();
                    if (cmdline.length() > 0) {
                        name = cmdline;
                    }
                } catch (Exception e) {
                }
            } else {
                name = candidate;
            }
        }
        // A null name compares unequal to the package name, so the process then counts as not
        // main.
        boolean isMain = Intrinsics.areEqual(name, context.getPackageName());
        mainProcessCache = Boolean.valueOf(isMain);
        return isMain;
    }

    /**
     * getMemoryStat returns a decimal string; "2048" yields 2048, while a missing key or text such
     * as "abc" yields -1.
     */
    public static long readSummaryKb(Debug.MemoryInfo memoryInfo, String key) {
        String memoryStat = memoryInfo.getMemoryStat(key);
        if (memoryStat != null) {
            Long value = StringsKt.toLongOrNull(memoryStat);
            if (value != null) {
                return value.longValue();
            }
        }
        return -1L;
    }

    public static long readRssKb() {
        long rss = 0L;
        // The API 35 reading is used only when positive; zero, a negative value or an exception
        // falls through to parsing /proc/self/status.
        if (Build.VERSION.SDK_INT >= 35) {
            try {
                rss = Debug.getRss();
            } catch (Exception e) {
            }
            if (rss > 0) {
                return rss;
            }
        }
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(new File("/proc/self/status")), Charsets.UTF_8), 8192);
            long rssKb = -1;
            try {
                Iterator it = TextStreamsKt.lineSequence(bufferedReader).iterator();
                Object line;
                while (true) {
                    if (!it.hasNext()) {
                        line = null;
                        break;
                    }
                    line = it.next();
                    // Case-sensitive prefix match; the first VmRSS line found ends the search.
                    if (StringsKt.startsWith((String) line, "VmRSS:", false)) {
                        break;
                    }
                }
                String rssLine = (String) line;
                if (rssLine != null) {
                    // From "VmRSS:     51234 kB" this trims to "51234 kB", and the next step keeps
                    // "51234"; if no number parses, the result stays -1.
                    rssLine = StringsKt.trim(StringsKt.substringAfter(rssLine, "VmRSS:", rssLine)).toString();
                    if (rssLine != null) {
                        Long parsed = StringsKt.toLongOrNull(StringsKt.substringBefore(rssLine, ' ', rssLine));
                        if (parsed != null) {
                            rssKb = parsed.longValue();
                        }
                    }
                }
            } catch (Throwable th) {
                CloseableKt.closeFinally(bufferedReader, th);
                throw th;
            }
            bufferedReader.close();
            return rssKb;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Runs every query on the calling thread and writes one line; trimLevel may be null, and
     * lifecycleGeneration is only echoed into the log.
     */
    public static void reportMainProcessMemory(Context context, String reason, Integer trimLevel, long lifecycleGeneration) {
        try {
            Object systemService = context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager activityManager = systemService instanceof ActivityManager ? (ActivityManager) systemService : null;
            Debug.MemoryInfo memoryInfo;
            if (activityManager != null) {
                try {
                    Debug.MemoryInfo[] processMemoryInfo = activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
                    if (processMemoryInfo != null && processMemoryInfo.length != 0) {
                        memoryInfo = processMemoryInfo[0];
                    } else {
                        memoryInfo = null;
                    }
                } catch (Exception e) {
                    memoryInfo = null;
                }
            } else {
                memoryInfo = null;
            }
            // Falls back to the in-process Debug reading when the ActivityManager query is
            // unavailable, empty or throws.
            if (memoryInfo == null) {
                memoryInfo = new Debug.MemoryInfo();
                Debug.getMemoryInfo(memoryInfo);
            }
            long summaryPssKb = readSummaryKb(memoryInfo, "summary.total-pss");
            // Prefers the summary statistic and uses getTotalPss only when that stat is missing or
            // unparseable.
            long totalPssKb = summaryPssKb >= 0L ? summaryPssKb : memoryInfo.getTotalPss();
            long totalSwapKb = readSummaryKb(memoryInfo, "summary.total-swap");
            SystemMemorySnapshot snapshot;
            // -1 in all three slots marks system memory as unknown; otherwise lowMemory is 1 or 0.
            if (activityManager == null) {
                snapshot = new SystemMemorySnapshot(-1L, -1L, -1);
            } else {
                try {
                    ActivityManager.MemoryInfo systemMemoryInfo = new ActivityManager.MemoryInfo();
                    activityManager.getMemoryInfo(systemMemoryInfo);
                    long availableKb = bytesToKb(systemMemoryInfo.availMem);
                    long thresholdKb = bytesToKb(systemMemoryInfo.threshold);
                    int lowMemory = systemMemoryInfo.lowMemory ? 1 : 0;
                    snapshot = new SystemMemorySnapshot(availableKb, thresholdKb, lowMemory);
                } catch (Exception e) {
                    snapshot = new SystemMemorySnapshot(-1L, -1L, -1);
                }
            }
            TrackingSession session;
            try {
                // A database failure only drops the session fields, which then log as "-" and -1.
                session = NativeLocationDatabase.holder.getDatabase(context).getActiveSession();
            } catch (Exception e) {
                session = null;
            }
            int isForeground;
            // Read under foregroundLock, like the check in CallbackTask.
            synchronized (foregroundLock) {
                isForeground = foreground ? 1 : 0;
            }
            // Space-separated key=value pairs; the session id and error text pass through
            // sanitizeLogValue so they cannot split a pair or the line.
            StringBuilder builder = new StringBuilder("event=main_process_memory reason=").append(reason)
                    .append(" trimLevel=").append(trimLevel != null ? trimLevel.intValue() : -1)
                    .append(" pid=").append(android.os.Process.myPid())
                    .append(" uptimeMs=").append(SystemClock.elapsedRealtime())
                    .append(" lifecycleGeneration=").append(lifecycleGeneration)
                    .append(" foreground=").append(isForeground)
                    .append(" importance=");
            int importance = -1;
            try {
                ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
                // getMyMemoryState fills importance for this process; if it throws, -1 is logged.
                ActivityManager.getMyMemoryState(processInfo);
                importance = processInfo.importance;
            } catch (Exception e) {
            }
            builder.append(importance).append(" sessionId=");
            String sessionId = session != null ? session.sessionId : null;
            // Sanitizing swaps characters one for one, so cutting to 128 characters afterwards
            // bounds the logged id; a null or blank id logs as "-".
            builder.append(sessionId != null && !StringsKt.isBlank(sessionId) ? StringsKt.take(sanitizeLogValue(sessionId), 128) : "-")
                    .append(" generation=").append(session != null ? session.generation : -1L)
                    .append(" totalPssKb=").append(totalPssKb)
                    .append(" totalSwapPssKb=").append(totalSwapKb)
                    .append(" rssKb=").append(readRssKb())
                    .append(" javaKb=").append(readSummaryKb(memoryInfo, "summary.java-heap"))
                    .append(" nativeKb=").append(readSummaryKb(memoryInfo, "summary.native-heap"))
                    .append(" graphicsKb=").append(readSummaryKb(memoryInfo, "summary.graphics"))
                    .append(" codeKb=").append(readSummaryKb(memoryInfo, "summary.code"))
                    .append(" privateOtherKb=").append(readSummaryKb(memoryInfo, "summary.private-other"))
                    .append(" systemKb=").append(readSummaryKb(memoryInfo, "summary.system"))
                    .append(" nativeHeapAllocatedKb=").append(bytesToKb(Debug.getNativeHeapAllocatedSize()))
                    .append(" nativeHeapSizeKb=").append(bytesToKb(Debug.getNativeHeapSize()))
                    .append(" nativeHeapFreeKb=").append(bytesToKb(Debug.getNativeHeapFreeSize()))
                    .append(" systemAvailableKb=").append(snapshot.availableKb)
                    .append(" systemLowMemory=").append(snapshot.lowMemory)
                    .append(" systemThresholdKb=").append(snapshot.thresholdKb);
            Log.i("BelrarioMemory", builder.toString());
        } catch (Exception e) {
            // Logged at warning level, with the exception class and message joined by a colon and
            // sanitized into one token.
            Log.w("BelrarioMemory", "event=main_process_memory_failed reason=" + reason + " lifecycleGeneration="
                    + lifecycleGeneration + " error=" + sanitizeLogValue(e.getClass().getSimpleName() + ":" + e.getMessage()));
        }
    }

    /**
     * Returns "-" for null or blank input; otherwise it replaces carriage return, line feed, tab
     * and space with underscores, so "a b\nc" becomes "a_b_c".
     */
    public static String sanitizeLogValue(String value) {
        if (value == null || StringsKt.isBlank(value)) {
            return "-";
        }
        value = StringsKt.replace(value, '\r', '_', false);
        value = StringsKt.replace(value, '\n', '_', false);
        value = StringsKt.replace(value, '\t', '_', false);
        return StringsKt.replace(value, ' ', '_', false);
    }
}

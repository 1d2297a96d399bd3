/*
 * Records a short process-state summary with the platform and later reads the app's past process
 * exits back as plain maps, on API 30 and later only. markProcessState sanitizes a phase and an
 * optional extra into "phase=...;extra=...", caps it at 128 UTF-8 bytes and passes it to
 * ActivityManager.setProcessStateSummary. listProcessExitReasons turns each ApplicationExitInfo
 * into an ordered map, decoding that summary as text and naming the reason code through
 * exitReasonName. Both public methods catch any exception and log it under TAG instead of
 * rethrowing.
 */
package app.core;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import app.tracking.WindowInsetsHelper;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import common.TextUtil;

public abstract class ProcessExitDiagnostics {
    private static final String TAG = "ProcessExitDiagnostics";

    /**
     * Returns one LinkedHashMap per historical exit, in the order getHistoricalExitReasons yields
     * them, each with the same 13 keys. Below API 30, without an ActivityManager, or on any
     * exception the result is an empty list.
     */
    public static List listProcessExitReasons(Context context) {
        List emptyList = CollectionsKt.emptyList();
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                Object systemService = context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager activityManager = systemService instanceof ActivityManager ? (ActivityManager) systemService : null;
                if (activityManager == null) {
                    return emptyList;
                }
                // Read once per call and copied into every map.
                boolean lowMemoryKillReportSupported = ActivityManager.isLowMemoryKillReportSupported();
                List<ApplicationExitInfo> historicalExitReasons = WindowInsetsHelper.getHistoricalExitReasons(activityManager, context.getPackageName());
                Intrinsics.checkNotNullExpressionValue(historicalExitReasons, "getHistoricalProcessExitReasons(...)");
                ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault((Iterable) historicalExitReasons, 10));
                for (ApplicationExitInfo applicationExitInfo : historicalExitReasons) {
                    long timestamp = applicationExitInfo.getTimestamp();
                    String processName = applicationExitInfo.getProcessName();
                    Intrinsics.checkNotNullExpressionValue(processName, "getProcessName(...)");
                    int pid = applicationExitInfo.getPid();
                    int reason = applicationExitInfo.getReason();
                    int status = applicationExitInfo.getStatus();
                    byte[] processStateSummary = applicationExitInfo.getProcessStateSummary();
                    // The key joins timestamp, process name, pid, reason and status with pipes:
                    // 1000, "app", 42, 6 and 0 give "1000|app|42|6|0". processStateSummary is null
                    // when no summary bytes were recorded.
                    Pair[] entries = new Pair[]{
                            new Pair("key", timestamp + "|" + processName + "|" + pid + "|" + reason + "|" + status),
                            new Pair("timestamp", Long.valueOf(timestamp)),
                            new Pair("processName", processName),
                            new Pair("pid", Integer.valueOf(pid)),
                            new Pair("reason", Integer.valueOf(reason)),
                            new Pair("reasonName", exitReasonName(reason)),
                            new Pair("status", Integer.valueOf(status)),
                            new Pair("importance", applicationExitInfo.getImportance()),
                            new Pair("pssKb", applicationExitInfo.getPss()),
                            new Pair("rssKb", applicationExitInfo.getRss()),
                            new Pair("description", applicationExitInfo.getDescription()),
                            new Pair("processStateSummary", processStateSummary != null ? new String(processStateSummary, Charsets.UTF_8) : null),
                            new Pair("isLowMemoryKillReportSupported", Boolean.valueOf(lowMemoryKillReportSupported))
                    };
                    // Capacity fits the 13 entries; insertion order keeps the keys in the array's
                    // order.
                    LinkedHashMap map = new LinkedHashMap(MapsKt.mapCapacity(13));
                    MapsKt.putAll(map, entries);
                    arrayList.add(map);
                }
                return arrayList;
            } catch (Exception e) {
                Log.w(TAG, "Unable to read historical process exit reasons", e);
            }
        }
        return emptyList;
    }

    /**
     * Builds "phase=<phase>", plus ";extra=<extra>" when extra is neither null nor blank, both
     * sanitized, and stores its UTF-8 bytes as the process state summary. Does nothing below API
     * 30 or without an ActivityManager.
     */
    public static void markProcessState(Context context, String phase, String extra) {
        ActivityManager activityManager;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(phase, "phase");
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                Object systemService = context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                if (systemService instanceof ActivityManager) {
                    activityManager = (ActivityManager) systemService;
                } else {
                    activityManager = null;
                }
                if (activityManager != null) {
                    StringBuilder sb = new StringBuilder("phase=");
                    sb.append(sanitizeStateText(phase));
                    if (extra != null && !StringsKt.isBlank(extra)) {
                        sb.append(";extra=");
                        sb.append(sanitizeStateText(extra));
                    }
                    byte[] bytes = sb.toString().getBytes(Charsets.UTF_8);
                    Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                    if (bytes.length > 128) {
                        // Cut at 128 bytes without splitting a UTF-8 sequence
                        int length = 128;
                        // Because the array is longer than 128, index 128 exists; the loop steps
                        // back while that byte is a UTF-8 continuation byte (top bits 10).
                        // Example: a three-byte character at indexes 127 to 129 gives length 127,
                        // dropping the whole character.
                        while (length > 0 && (bytes[length] & 192) == 128) {
                            length--;
                        }
                        bytes = Arrays.copyOf(bytes, length);
                        Intrinsics.checkNotNullExpressionValue(bytes, "copyOf(...)");
                    }
                    // These bytes are what listProcessExitReasons later decodes into the
                    // processStateSummary entry.
                    activityManager.setProcessStateSummary(bytes);
                }
            } catch (Exception e) {
                // Failures are logged with the phase and not rethrown.
                Log.w(TAG, "Unable to mark process state: ".concat(phase), e);
            }
        }
    }

    /**
     * Codes 0 to 16 map to ApplicationExitInfo reason names; others go through
     * TextUtil.prefixed with the prefix "UNKNOWN_".
     */
    public static String exitReasonName(int reason) {
        // The returned name fills the reasonName entry of each exit map.
        switch (reason) {
            case 0:
                return "UNKNOWN";
            case 1:
                return "EXIT_SELF";
            case 2:
                return "SIGNALED";
            case 3:
                return "LOW_MEMORY";
            case 4:
                return "CRASH";
            case 5:
                return "CRASH_NATIVE";
            case 6:
                return "ANR";
            case 7:
                return "INITIALIZATION_FAILURE";
            case 8:
                return "PERMISSION_CHANGE";
            case 9:
                return "EXCESSIVE_RESOURCE_USAGE";
            case 10:
                return "USER_REQUESTED";
            case 11:
                return "USER_STOPPED";
            case 12:
                return "DEPENDENCY_DIED";
            case 13:
                return "OTHER";
            case 14:
                return "FREEZER";
            case 15:
                return "PACKAGE_STATE_CHANGE";
            case 16:
                return "PACKAGE_UPDATED";
            default:
                return TextUtil.prefixed(reason, "UNKNOWN_");
        }
    }

    /**
     * Replaces each carriage return, line feed and NUL with a space, so the length is unchanged
     * and the text stays on one line: "a\r\nb" becomes "a  b".
     */
    public static String sanitizeStateText(String text) {
        return StringsKt.replace(StringsKt.replace(StringsKt.replace(new StringBuilder(text).toString(), '\r', ' ', false), '\n', ' ', false), (char) 0, ' ', false);
    }
}

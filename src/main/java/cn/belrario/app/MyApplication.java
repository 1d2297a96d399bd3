/*
 * Does start-up work only in the main process, meaning the process whose name equals the package
 * name. In that process, onCreate and onTrimMemory post memory reports tagged with the current
 * lifecycle generation. onCreate also turns off several options of an optional push SDK through
 * reflection. Secondary processes skip all of this, because the process-name check returns early.
 */
package cn.belrario.app;

import kotlin.jvm.internal.Intrinsics;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.List;

import app.tracking.MemoryReporter;

public class MyApplication extends Application {
    /**
     * Resolves this process's name through a chain of fallbacks. It tries the platform API on
     * Android P and later, then the running-process entry whose pid matches, then the first line
     * of /proc/self/cmdline. Last comes the package name, which makes the caller treat the process
     * as the main one.
     */
    private String getCurrentProcessName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }

        int pid = android.os.Process.myPid();
        ActivityManager activityManager =
                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            var runningProcesses = activityManager.getRunningAppProcesses();
            if (runningProcesses != null) {
                for (ActivityManager.RunningAppProcessInfo process : runningProcesses) {
                    if (process.pid == pid) {
                        return process.processName;
                    }
                }
            }
        }

        // trim drops every leading and trailing character up to space, so trailing NUL bytes from
        // cmdline are removed; an empty or blank result falls through to the package name.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/cmdline"))) {
            String processName = reader.readLine();
            if (processName != null && !processName.trim().isEmpty()) {
                return processName.trim();
            }
        } catch (Exception ignored) {
        }

        return getPackageName();
    }

    // Calls an optional SDK's static (Context, boolean) setter with false, if that SDK is present.
    private void invokeStaticBoolean(String className, String methodName) {
        // Any failure, including a missing class or method, is swallowed, so an absent SDK leaves
        // start-up unaffected.
        try {
            Class<?> owner = Class.forName(className);
            Method method = owner.getMethod(methodName, Context.class, boolean.class);
            method.invoke(null, this, false);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Non-main processes return here, before any reporting or SDK calls.
        if (!getPackageName().equals(getCurrentProcessName())) {
            return;
        }

        // Touches MemoryReporter so its state is initialised first.
        List events = MemoryReporter.thresholds;
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNull(applicationContext);
        if (MemoryReporter.isMainProcess(applicationContext)) {
            long timestamp;
            // The lifecycle generation is read under MemoryReporter.foregroundLock, which guards it.
            synchronized (MemoryReporter.foregroundLock) {
                timestamp = MemoryReporter.currentGeneration;
            }
            // This report carries a null trim level, unlike the one posted from onTrimMemory.
            MemoryReporter.postMemoryReport(applicationContext, "application_onCreate", null, timestamp);
        }

        // Each of the five calls passes false to the named static setter, turning those SDK
        // options off in the main process only.
        invokeStaticBoolean("cn.jiguang.api.utils.JCollectionAuth", "setAuth");
        invokeStaticBoolean("cn.jiguang.api.utils.JCollectionAuth", "enableAutoWakeup");
        invokeStaticBoolean("cn.jpush.android.api.JPushInterface", "setLinkMergeEnable");
        invokeStaticBoolean("cn.jpush.android.api.JPushInterface", "setDataInsightsEnable");
        invokeStaticBoolean("cn.jpush.android.api.JPushInterface", "setSmartPushEnable");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Uses the same main-process gate and generation snapshot as onCreate, but this report
        // carries the trim level passed in by the system.
        if (getPackageName().equals(getCurrentProcessName())) {
            List events = MemoryReporter.thresholds;
            Context applicationContext = getApplicationContext();
            Intrinsics.checkNotNull(applicationContext);
            if (MemoryReporter.isMainProcess(applicationContext)) {
                Integer trimLevel = level;
                long timestamp;
                synchronized (MemoryReporter.foregroundLock) {
                    timestamp = MemoryReporter.currentGeneration;
                }
                MemoryReporter.postMemoryReport(applicationContext, "onTrimMemory", trimLevel, timestamp);
            }
        }
    }
}

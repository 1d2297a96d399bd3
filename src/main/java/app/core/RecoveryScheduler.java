package app.core;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import cn.belrario.app.LocationJobService;

/** The periodic job that brings an active recording back (LocationJobService). */
public abstract class RecoveryScheduler {
    public static final int JOB_ID = 7_301;

    /** Arms the periodic job; one already pending is left as it is. */
    public static void scheduleRecovery(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null || scheduler.getPendingJob(JOB_ID) != null) return;
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, LocationJobService.class))
                .setPeriodic(15 * 60_000L)
                .setPersisted(true)
                .build());
    }

    public static void cancelRecovery(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler != null) scheduler.cancel(JOB_ID);
    }
}

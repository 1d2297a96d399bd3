/*
 * Runs as a periodic job that checks whether a tracking session is still active. It reads the
 * active session from the native location database and requests recovery if one exists. Otherwise
 * it cancels the recurring recovery job so the job stops firing. Every path returns false, telling
 * the scheduler that the work finished synchronously.
 */
package cn.belrario.app;

import app.core.RecoveryScheduler;
import app.core.TrackingSessionRecovery;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import app.tracking.NativeLocationDatabase;
import app.tracking.TrackingSession;

public final class LocationJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        final TrackingSession session;
        // A failed database read ends the job without cancelling the schedule, so the check runs
        // again on the next period.
        try {
            NativeLocationDatabase database = NativeLocationDatabase.holder.getDatabase(
                    getApplicationContext()
            );
            session = database.getActiveSession();
        } catch (Exception error) {
            Log.e("LocationJobService", "Unable to read active tracking session", error);
            return false;
        }

        if (session != null) {
            boolean result = TrackingSessionRecovery.recoverActiveTrackingSession(
                    this,
                    "periodic_integrity_check",
                    true
            );
            Log.i("LocationJobService", "Periodic active tracking recovery requested: " + result);
            return false;
        }

        // Only the no-session path cancels the periodic job. The recovery path does not.
        RecoveryScheduler.cancelRecovery(getApplicationContext());
        Log.i("LocationJobService", "Recovery job stopped because no active tracking session exists");
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means an interrupted job is not rescheduled.
        return false;
    }
}

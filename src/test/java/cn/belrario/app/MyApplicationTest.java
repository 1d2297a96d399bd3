/*
 * Robolectric tests of the memory reports the application logs under the tag "BelrarioMemory". In
 * the main process it reports once at creation and again on each trim, and a stopped activity gets
 * a 5 s background report that must not repeat once the activity resumes. A ":remote" process logs
 * nothing. Each check reads the log through reports(), so it sees only what that method returns.
 */
package cn.belrario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.tracking.MemoryReporter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {
    private MyApplication app;

    @Before
    public void setUp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
    }

    private String reports() {
        // Runs the main looper's queued work first; reports posted there would otherwise be
        // missing from the log read below.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder text = new StringBuilder();
        // The lines are joined with newlines, so a test gets "" when nothing was logged.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BelrarioMemory");
        for (ShadowLog.LogItem item : logs) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    @Test
    public void mainProcessReportsStartAndTrim() {
        // The application from the manifest was created in the main process: its start report is posted.
        assertTrue(reports().contains("event=main_process_memory reason=application_onCreate trimLevel=-1 "));
        app.onTrimMemory(15);
        assertTrue(reports().contains("reason=onTrimMemory trimLevel=15 "));
    }

    @Test
    public void backgroundProbesReportOnlyWhileStillInTheBackground() {
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Drains and clears the reports from setup, so the check below can only match the
        // background report.
        reports();
        ShadowLog.clear();
        activity.pause().stop();
        // Advances the looper clock by 5 s so the delayed background work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(reports().contains("reason=background_5s trimLevel=-1 "));
        activity.restart().resume();
        ShadowLog.clear();
        // Once the activity is back in the foreground, 60 s of idle time must log nothing, so any
        // probe still pending may not report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("", reports());
    }

    @Test
    public void otherProcessReportsNothing() {
        reports();
        ShadowLog.clear();
        ShadowApplication.setProcessName(app.getPackageName() + ":remote");
        // Cleared so the next check is decided again for the ":remote" name set above.
        MemoryReporter.mainProcessCache = null;
        try {
            app.onCreate();
            app.onTrimMemory(15);
            assertEquals("", reports());
        } finally {
            ShadowApplication.setProcessName(app.getPackageName());
            MemoryReporter.mainProcessCache = null;
        }
    }
}

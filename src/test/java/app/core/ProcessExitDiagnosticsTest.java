/*
 * Verifies how process-state summaries are built and which exit-reason names are produced. A
 * Robolectric shadow of the activity manager captures the bytes handed to it, and a helper decodes
 * them back to text so each case can be compared as a string.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import android.app.ActivityManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProcessExitDiagnosticsTest.SummaryShadow.class)
public class ProcessExitDiagnosticsTest {
    /** The host's activity manager, keeping the state summary it is given. */
    @Implements(ActivityManager.class)
    public static class SummaryShadow extends ShadowActivityManager {
        /**
         * Static because Robolectric creates the shadow instance itself; the test reads whatever
         * the most recent call stored.
         */
        static byte[] summary;

        @Implementation
        protected void setProcessStateSummary(byte[] bytes) {
            summary = bytes;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each call overwrites the captured summary, so the returned text always belongs to this call.
     */
    private String mark(String phase, String extra) {
        ProcessExitDiagnostics.markProcessState(context, phase, extra);
        return new String(SummaryShadow.summary, StandardCharsets.UTF_8);
    }

    @Test
    public void summaryKeepsOneLineAndDropsBlankExtra() {
        // Carriage return, line feed and NUL each turn into a space, so the extra stays on one
        // line after ";extra=".
        assertEquals("phase=start;extra=s=a b g=2 x", mark("start", "s=a\rb\ng=2\0x"));
        // A whitespace-only extra is dropped just as a null one is, leaving only the phase part.
        assertEquals("phase=stop", mark("stop", "  "));
        assertEquals("phase=stop", mark("stop", null));
    }

    @Test
    public void summaryIsCutAt128BytesOnACharacterBoundary() {
        // "phase=" is 6 bytes and 41 three-byte characters make 129: the one across byte 128 goes whole.
        char[] wide = new char[41];
        Arrays.fill(wide, '\u4e2d');
        String full = "phase=" + new String(wide);
        // The first 46 characters are "phase=" plus 40 wide characters, which is 6 + 120 = 126
        // bytes; the next character would end at byte 129.
        assertEquals(full.substring(0, 46), mark(new String(wide), null));
        // With single-byte characters, 6 + 200 = 206 bytes are cut to exactly 128 characters.
        assertEquals(128, mark(new String(new char[200]).replace('\0', 'a'), null).length());
    }

    @Test
    public void exitReasonNames() {
        assertEquals("LOW_MEMORY", ProcessExitDiagnostics.exitReasonName(3));
        assertEquals("PACKAGE_UPDATED", ProcessExitDiagnostics.exitReasonName(16));
        // A code with no known name becomes "UNKNOWN_" followed by the number.
        assertEquals("UNKNOWN_17", ProcessExitDiagnostics.exitReasonName(17));
    }
}

/*
 * Fixed read-only set of four state name strings: STARTING, RECORDING, PAUSED and ENDING.
 */
package app.tracking;

import java.util.Set;

import kotlin.collections.SetsKt;

public abstract class RecordingStates {
    public static final Set recordingStates = SetsKt.setOf(new String[]{
            "STARTING", "RECORDING", "PAUSED", "ENDING"});
}

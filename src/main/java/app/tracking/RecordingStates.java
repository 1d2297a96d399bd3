package app.tracking;

import I3.i;

import java.util.Set;

/**
 * State names counted as recording; PAUSED and the STARTING and ENDING transitions are included.
 */
public abstract class RecordingStates {
    public static final Set recordingStates = i.n(new String[]{
            "STARTING", "RECORDING", "PAUSED", "ENDING"});
}

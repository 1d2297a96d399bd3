package camera;

/** The camera runtime's life: the order is read by ordinal. */
public enum CameraRuntimeState {
    UNINITIALIZED,
    INITIALIZING,
    INITIALIZING_ERROR,
    INITIALIZED,
    SHUTDOWN
}

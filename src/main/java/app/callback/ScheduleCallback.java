package app.callback;

/** Told whether an event was scheduled: null on success, else the error. */
public interface ScheduleCallback {
    void onSchedule(Exception error);
}

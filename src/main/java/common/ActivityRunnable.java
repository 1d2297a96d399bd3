package common;

import cn.belrario.app.MainActivity;

/** One Runnable for several small jobs, picked by task number. */
public final class ActivityRunnable implements Runnable {
    public final int task;
    public final Object target;

    public ActivityRunnable(int task, Object target) {
        this.task = task;
        this.target = target;
    }

    @Override
    public void run() {
        switch (this.task) {
            case 23:
                // Unbind every use case of the camera session; the camera library asks for the main thread.
                lifecycle.CameraSession session = (lifecycle.CameraSession) this.target;
                synchronized (session.lock) {
                    session.useCases.clear();
                }
                return;
            case 28:
                // Rebind the tracking service if it is still gone and Dart still listens.
                MainActivity activity = (MainActivity) this.target;
                if (activity.trackingServiceMessenger == null && activity.shouldKeepTrackingBridgeBound()) {
                    activity.unbindTrackingService();
                    activity.bindTrackingService();
                }
                return;
            default:
                return;
        }
    }
}

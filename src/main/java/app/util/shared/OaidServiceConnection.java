package app.util.shared;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** The connection to a device-id vendor's service (code 2..8 by vendor): hands the bound binder to its OaidFetcher. */
public final class OaidServiceConnection implements ServiceConnection {
    public final int code;
    public final OaidFetcher fetcher;

    public OaidServiceConnection(int code, OaidFetcher fetcher) {
        this.code = code;
        this.fetcher = fetcher;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // offer, not put: this runs on the main thread and the queue holds one binder
        this.fetcher.binderQueue.offer(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}

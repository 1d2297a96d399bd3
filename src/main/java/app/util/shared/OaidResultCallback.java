package app.util.shared;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The binder end of OaidCallback that a device-id service calls back: each onResult (code and
 * Bundle) is queued for the reader waiting on results.
 */
public class OaidResultCallback extends Binder implements OaidCallback {
    public static final String DESCRIPTOR = "app.util.shared.OaidCallback";

    public final LinkedBlockingQueue<Bundle> results = new LinkedBlockingQueue<>();
    public volatile int code;

    public OaidResultCallback() {
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != FIRST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        int result = data.readInt();
        Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
        onResult(result, bundle);
        if (reply != null) {
            reply.writeNoException();
        }
        return true;
    }

    @Override
    public void onResult(int i, Bundle bundle) {
        this.code = i;
        this.results.offer(bundle == null ? Bundle.EMPTY : bundle);
    }
}

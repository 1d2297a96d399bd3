// Stand-in for a shrinker-merged ServiceConnection (minified name Q_2): codes 2..8 hand the bound binder to the device-id reader.
package com.android.billingclient.api;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.util.shared.OaidFetcher;

public final class Q_2 implements ServiceConnection {
    public final int a;
    public final Object b;

    public Q_2(int code, Object owner) {
        this.a = code;
        this.b = owner;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // offer, not put: this runs on the main thread and the queue holds one binder
        ((OaidFetcher) this.b).binderQueue.offer(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}

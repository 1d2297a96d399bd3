/*
 * Receives the outcome of the mobile-network request started by NetworkSwitchTask and shares that
 * task's latch, context, request code and callback. On success the request continues through
 * AuthClient.performRequest on the returned network. On failure the callback gets error code
 * 410003 and a fixed message.
 */
package app.plugin;

import android.content.Context;

import bridge.ResultCallback;

import java.util.concurrent.CountDownLatch;

public final class NetworkSwitchCallback implements NetworkResultListener {

    public final AuthClient owner;
    public final CountDownLatch latch;
    public final Context context;
    public final int requestCode;
    public final ResultCallback callback;

    public NetworkSwitchCallback(AuthClient owner, CountDownLatch latch, Context context, int requestCode, ResultCallback callback) {
        this.owner = owner;
        this.latch = latch;
        this.context = context;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    @Override
    public final void onResult(Object network, boolean success) {
        // The latch is released first on both outcomes, so a thread waiting on it is freed before
        // the follow-up request or the error report runs.
        this.latch.countDown();
        System.currentTimeMillis();
        Thread.currentThread().getName();

        ResultCallback callback = this.callback;
        if (success) {
            LoginSdkUtils.getInstance().getClass();
            AuthClient owner = this.owner;
            Context context = this.context;
            owner.performRequest(context, this.requestCode, network, callback);
            return;
        }

        callback.onError(410003, "\u65e0\u6cd5\u5207\u6362\u81f3\u6570\u636e\u7f51\u7edc");
    }
}

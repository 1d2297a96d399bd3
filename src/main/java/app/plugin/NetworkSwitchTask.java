/*
 * Runnable that asks AuthClient's network helper for a mobile network and hands the answer to a
 * NetworkSwitchCallback built from the same owner, latch, context, request code and result
 * callback. The latch is counted down either by that callback or, if starting the request throws,
 * by run itself.
 */
package app.plugin;

import android.content.Context;

import bridge.ResultCallback;

import java.util.concurrent.CountDownLatch;

public final class NetworkSwitchTask implements Runnable {

    public final AuthClient owner;
    public final Context context;
    public final CountDownLatch latch;
    public final int requestCode;
    public final ResultCallback callback;

    public NetworkSwitchTask(AuthClient owner,
                             Context context,
                             CountDownLatch latch,
                             long timeoutMs,
                             int requestCode,
                             ResultCallback callback) {
        this.owner = owner;
        this.context = context;
        this.latch = latch;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Context context = this.context;
        CountDownLatch latch = this.latch;
        int requestCode = this.requestCode;
        ResultCallback callback = this.callback;
        AuthClient owner = this.owner;

        try {
            // The callback gets the same latch as this task, so the waiter on it is released by
            // whichever of the two paths finishes the attempt.
            NetworkResultListener networkCallback = new NetworkSwitchCallback(owner, latch, context, requestCode, callback);
            owner.network.requestMobileNetwork(context, networkCallback);
        } catch (Exception e) {
            // Without this countdown a thread waiting on the latch could stay blocked, because the
            // callback may never run once the request failed to start.
            latch.countDown();
        }
    }
}

package app.util.shared;

import bridge.JsonCallback;

import com.android.billingclient.api.l_2;

public interface BillingListener {
    void attach(JsonCallback callback);

    void onBillingResult(l_2 billingResult);
}

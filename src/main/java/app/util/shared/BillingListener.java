package app.util.shared;

import bridge.JsonCallback;

import com.android.billingclient.api.BillingResult;

public interface BillingListener {
    void attach(JsonCallback callback);

    void onBillingResult(BillingResult billingResult);
}

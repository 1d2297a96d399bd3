// Stand-in for Play Billing's internal helper (minified name q0_2): billing result from an intent, warning log.
package com.google.android.gms.internal.play_billing;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.BillingResult;

public final class q0_2 {
    public static BillingResult d(Intent intent, String tag) {
        if (intent == null) {
            g(tag, "Got null intent!");
            return new BillingResult(6);
        }
        Bundle extras = intent.getExtras();
        Object code = extras == null ? null : extras.get("RESPONSE_CODE");
        if (code == null) {
            // Play Billing's helper also logs a warning in both of these cases, but this stub
            // stays silent.
            return new BillingResult(extras == null ? 6 : 0);
        }
        return new BillingResult(((Number) code).intValue());
    }

    public static void g(String tag, String message) {
        Log.w(tag, message);
    }
}

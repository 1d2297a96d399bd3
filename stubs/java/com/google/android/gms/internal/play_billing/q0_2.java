// Stand-in for Play Billing's internal helper (minified name q0_2): billing result from an intent, warning log.
package com.google.android.gms.internal.play_billing;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.l_2;

public final class q0_2 {
    public static l_2 d(Intent intent, String tag) {
        if (intent == null) {
            g(tag, "Got null intent!");
            return new l_2(6);
        }
        Bundle extras = intent.getExtras();
        Object code = extras == null ? null : extras.get("RESPONSE_CODE");
        if (code == null) {
            return new l_2(extras == null ? 6 : 0);
        }
        return new l_2(((Number) code).intValue());
    }

    public static void g(String tag, String message) {
        Log.w(tag, message);
    }
}

// Stand-in for Play Billing's BillingResult (minified name l_2): the response code in a.
package com.android.billingclient.api;

public final class l_2 {
    public final int a;

    public l_2(int responseCode) {
        this.a = responseCode;
    }
}

// Stand-in for Play Billing's QueryProductDetailsParams.Product (minified name x_2): its product type in b.
package com.android.billingclient.api;

public final class x_2 {
    public final String b;

    public x_2(String productType) {
        this.b = productType;
    }
}

// Stand-in for Play Billing's QueryProductDetailsParams: its Product, with the product type.
package com.android.billingclient.api;

public final class QueryProductDetailsParams {
    public static final class Product {
        public final String productType;

        public Product(String productType) {
            this.productType = productType;
        }
    }
}

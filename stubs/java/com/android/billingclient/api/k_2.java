// Stands in for the billing library's shrinker-merged holder k_2 that the uploader reuses: two plain fields.
package com.android.billingclient.api;

public final class k_2 {
    public String a;
    public int b;
}

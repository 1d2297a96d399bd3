/*
 * Immutable value naming a provider string together with a minimum time and a minimum distance,
 * compared and hashed over all three fields.
 */
package app.tracking;

import kotlin.jvm.internal.Intrinsics;

public final class SubscriptionSpec {
    public final String provider;
    public final long minTimeMs;
    public final float minDistanceM;

    public SubscriptionSpec(String provider, long minTimeMs, float minDistanceM) {
        this.provider = provider;
        this.minTimeMs = minTimeMs;
        this.minDistanceM = minDistanceM;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof SubscriptionSpec)) return false;
        SubscriptionSpec that = (SubscriptionSpec) obj;
        // Null-safe provider comparison: two null providers are equal.
        if (!Intrinsics.areEqual(provider, that.provider)) return false;
        if (minTimeMs != that.minTimeMs) return false;
        // Float.compare counts NaN as equal to NaN and -0.0f as different from 0.0f, consistent
        // with Float.hashCode.
        if (Float.compare(minDistanceM, that.minDistanceM) != 0) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int result = provider.hashCode();
        result = 31 * result + Long.hashCode(minTimeMs);
        result = 31 * result + Float.hashCode(minDistanceM);
        return result;
    }

    @Override
    public final String toString() {
        return "SubscriptionSpec(provider=" + provider + ", minTimeMs=" + minTimeMs + ", minDistanceM=" + minDistanceM + ")";
    }
}

/*
 * Immutable upload settings made of an owner id, a track id, an API base URL and an auth token,
 * with value equality over all four fields.
 */
package app.tracking;

import kotlin.jvm.internal.Intrinsics;

public final class UploadConfiguration {
    public final long ownerUserId;
    public final String trackId;
    public final String apiBaseUrl;
    public final String authToken;

    /**
     * The constructor takes trackId before ownerUserId, the reverse of the field order; apiBaseUrl
     * and authToken must be non-null, or checkNotNullParameter throws.
     */
    public UploadConfiguration(String trackId, long ownerUserId, String apiBaseUrl, String authToken) {
        Intrinsics.checkNotNullParameter(apiBaseUrl, "apiBaseUrl");
        Intrinsics.checkNotNullParameter(authToken, "authToken");
        this.ownerUserId = ownerUserId;
        this.trackId = trackId;
        this.apiBaseUrl = apiBaseUrl;
        this.authToken = authToken;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof UploadConfiguration)) return false;
        UploadConfiguration that = (UploadConfiguration) obj;
        if (ownerUserId != that.ownerUserId) return false;
        // trackId, apiBaseUrl and authToken are compared with the null-safe Intrinsics.areEqual.
        if (!Intrinsics.areEqual(trackId, that.trackId)) return false;
        if (!Intrinsics.areEqual(apiBaseUrl, that.apiBaseUrl)) return false;
        if (!Intrinsics.areEqual(authToken, that.authToken)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int result = Long.hashCode(ownerUserId);
        result = 31 * result + trackId.hashCode();
        result = 31 * result + apiBaseUrl.hashCode();
        result = 31 * result + authToken.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        // The printed label is Configuration, not the class name.
        return "Configuration(ownerUserId=" + ownerUserId + ", trackId=" + trackId
                + ", apiBaseUrl=" + apiBaseUrl + ", authToken=" + authToken + ")";
    }
}

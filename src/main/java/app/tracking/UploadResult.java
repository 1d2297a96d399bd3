/*
 * Immutable outcome of an upload: whether it was accepted, whether it was heartbeat-only, the
 * remaining point count, whether an attempt was made, and whether there was nothing to upload. It
 * has no logic beyond value equality and printing.
 */
package app.tracking;

public final class UploadResult {
    public final boolean accepted;
    public final boolean heartbeatOnly;
    public final int remainingPoints;
    public final boolean attempted;
    public final boolean noUploadablePoints;

    public UploadResult(boolean accepted, boolean heartbeatOnly, int remainingPoints, boolean attempted, boolean noUploadablePoints) {
        this.accepted = accepted;
        this.heartbeatOnly = heartbeatOnly;
        this.remainingPoints = remainingPoints;
        this.attempted = attempted;
        this.noUploadablePoints = noUploadablePoints;
    }

    // Bit 8 of the mask forces attempted to true; noUploadablePoints is always false here.
    public UploadResult(int remainingPoints, int defaultsMask, boolean accepted, boolean heartbeatOnly, boolean attempted) {
        // The arguments are reordered for the primary constructor. For example, remainingPoints 5
        // with mask 8 and attempted false gives attempted true, while mask 0 keeps the attempted
        // value passed in.
        this(accepted, heartbeatOnly, remainingPoints, (defaultsMask & 8) != 0 ? true : attempted, false);
    }

    /**
     * Two results are equal only when all five fields match; hashCode mixes the same five fields
     * in the same order.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof UploadResult)) return false;
        UploadResult that = (UploadResult) obj;
        if (this.accepted != that.accepted) return false;
        if (this.heartbeatOnly != that.heartbeatOnly) return false;
        if (this.remainingPoints != that.remainingPoints) return false;
        if (this.attempted != that.attempted) return false;
        if (this.noUploadablePoints != that.noUploadablePoints) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int result = Boolean.hashCode(accepted);
        result = 31 * result + Boolean.hashCode(heartbeatOnly);
        result = 31 * result + Integer.hashCode(remainingPoints);
        result = 31 * result + Boolean.hashCode(attempted);
        result = 31 * result + Boolean.hashCode(noUploadablePoints);
        return result;
    }

    @Override
    public final String toString() {
        return "UploadResult(accepted=" + accepted + ", heartbeatOnly=" + heartbeatOnly
                + ", remainingPoints=" + remainingPoints + ", attempted=" + attempted
                + ", noUploadablePoints=" + noUploadablePoints + ")";
    }
}

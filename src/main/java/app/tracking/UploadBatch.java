/*
 * Immutable record of one upload: ids for the batch, the track and the session, a payload string,
 * the ids of the points it covers, and heartbeatOnly and backfill flags. equals accepts null
 * fields. hashCode calls the hashCode of each string and of the list directly, so it needs all
 * five references to be non-null.
 */
package app.tracking;

import java.util.List;
import java.util.Objects;

public final class UploadBatch {
    public final String batchId;
    public final String trackId;
    public final String sessionId;
    public final String payload;
    /**
     * Raw List stored as passed, not copied, so later changes by the caller show up in equals,
     * hashCode and toString. List equality compares element by element, in order.
     */
    public final List pointIds;
    public final boolean heartbeatOnly;
    public final boolean backfill;

    public UploadBatch(String batchId, String trackId, String sessionId, String payload, List pointIds, boolean heartbeatOnly, boolean backfill) {
        this.batchId = batchId;
        this.trackId = trackId;
        this.sessionId = sessionId;
        this.payload = payload;
        this.pointIds = pointIds;
        this.heartbeatOnly = heartbeatOnly;
        this.backfill = backfill;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UploadBatch)) {
            return false;
        }
        UploadBatch other = (UploadBatch) o;
        // Objects.equals lets two null ids match.
        return Objects.equals(batchId, other.batchId)
                && Objects.equals(trackId, other.trackId)
                && Objects.equals(sessionId, other.sessionId)
                && Objects.equals(payload, other.payload)
                && Objects.equals(pointIds, other.pointIds)
                && heartbeatOnly == other.heartbeatOnly
                && backfill == other.backfill;
    }

    @Override
    public final int hashCode() {
        int result = batchId.hashCode();
        result = result * 31 + trackId.hashCode();
        result = result * 31 + sessionId.hashCode();
        result = result * 31 + payload.hashCode();
        result = result * 31 + pointIds.hashCode();
        result = result * 31 + Boolean.hashCode(heartbeatOnly);
        return result * 31 + Boolean.hashCode(backfill);
    }

    @Override
    public final String toString() {
        // payload is printed in full.
        return "UploadBatch(batchId=" + batchId + ", trackId=" + trackId + ", sessionId=" + sessionId + ", payload=" + payload
                + ", pointIds=" + pointIds + ", heartbeatOnly=" + heartbeatOnly + ", backfill=" + backfill + ")";
    }
}

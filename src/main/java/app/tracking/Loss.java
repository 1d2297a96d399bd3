/*
 * Mutable record keyed by a session id and an optional owner, holding a count plus first and last
 * values, with equality and hashing over all five fields.
 */
package app.tracking;

import app.common.DataClassUtils;

import kotlin.jvm.internal.Intrinsics;

public final class Loss {
    /**
     * count, first and last can change after construction and feed equals and hashCode, so
     * changing them while a Loss is in a hash set or is a map key leaves it unreachable there.
     */
    public long count;
    public long first;
    public long last;
    public final Long owner;
    public final String sessionId;

    /**
     * A new Loss has count 0, first at Long.MAX_VALUE and last at 0, so every other long is below
     * first and every positive one is above last.
     */
    public Loss(String sessionId, Long owner) {
        this.sessionId = sessionId;
        this.owner = owner;
        this.count = 0;
        this.first = Long.MAX_VALUE;
        this.last = 0;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Loss)) {
            return false;
        }
        Loss loss = (Loss) obj;
        if (!Intrinsics.areEqual(this.sessionId, loss.sessionId)) {
            return false;
        }
        // Intrinsics.areEqual is null-safe, so a null owner equals only another null owner.
        if (!Intrinsics.areEqual(this.owner, loss.owner)) {
            return false;
        }
        if (this.count != loss.count) {
            return false;
        }
        if (this.first != loss.first) {
            return false;
        }
        if (this.last == loss.last) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // sessionId must be non-null because its hashCode is called directly, while a null owner
        // contributes 0.
        int hashCode = this.sessionId.hashCode() * 31;
        Long owner = this.owner;
        int ownerHash = owner == null ? 0 : owner.hashCode();
        return Long.hashCode(this.last) + DataClassUtils.hashLong(DataClassUtils.hashLong((hashCode + ownerHash) * 31, 31, this.count), 31, this.first);
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder("Loss(sessionId=");
        stringBuilder.append(this.sessionId);
        stringBuilder.append(", owner=");
        stringBuilder.append(this.owner);
        stringBuilder.append(", count=");
        stringBuilder.append(this.count);
        stringBuilder.append(", first=");
        stringBuilder.append(this.first);
        stringBuilder.append(", last=");
        stringBuilder.append(this.last);
        stringBuilder.append(")");
        return stringBuilder.toString();
    }
}

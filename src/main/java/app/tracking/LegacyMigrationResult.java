/*
 * Immutable pair of counts, migrated and skipped, with value equality over both.
 */
package app.tracking;

public final class LegacyMigrationResult {
    public final int migratedCount;
    public final int skippedCount;

    public LegacyMigrationResult(int migratedCount, int skippedCount) {
        this.migratedCount = migratedCount;
        this.skippedCount = skippedCount;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LegacyMigrationResult)) {
            return false;
        }
        LegacyMigrationResult legacyMigrationResult = (LegacyMigrationResult) obj;
        if (this.migratedCount == legacyMigrationResult.migratedCount) {
            return this.skippedCount == legacyMigrationResult.skippedCount;
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // Same as 31 * migratedCount + skippedCount, so (2, 3) hashes to 65 while (3, 2) hashes to
        // 95; the order of the counts matters.
        return Integer.hashCode(this.skippedCount) + (Integer.hashCode(this.migratedCount) * 31);
    }

    @Override
    public final String toString() {
        return "LegacyMigrationResult(migratedCount=" + this.migratedCount + ", skippedCount=" + this.skippedCount + ")";
    }
}

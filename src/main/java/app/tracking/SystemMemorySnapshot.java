/*
 * Immutable system memory reading filled by MemoryReporter: available memory and the low-memory
 * threshold in kilobytes, plus a low-memory flag stored as an int, with value equality over all
 * three.
 */
package app.tracking;

import app.common.DataClassUtils;

public final class SystemMemorySnapshot {
    /**
     * -1 when the reading is unavailable, as with thresholdKb.
     */
    public final long availableKb;
    /**
     * 1 for low memory, 0 for not low, and -1 for unknown, as MemoryReporter fills it.
     */
    public final int lowMemory;
    public final long thresholdKb;

    /**
     * Argument order is available, threshold, flag, which differs from the field declaration
     * order.
     */
    public SystemMemorySnapshot(long availableKb, long thresholdKb, int lowMemory) {
        this.availableKb = availableKb;
        this.thresholdKb = thresholdKb;
        this.lowMemory = lowMemory;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SystemMemorySnapshot)) {
            return false;
        }
        SystemMemorySnapshot systemMemorySnapshot = (SystemMemorySnapshot) obj;
        if (this.availableKb != systemMemorySnapshot.availableKb) {
            return false;
        }
        if (this.thresholdKb == systemMemorySnapshot.thresholdKb && this.lowMemory == systemMemorySnapshot.lowMemory) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Folds availableKb, then thresholdKb, then adds the flag's hash, covering the same fields
        // that equals checks.
        return Integer.hashCode(this.lowMemory) + DataClassUtils.hashLong(Long.hashCode(this.availableKb) * 31, 31, this.thresholdKb);
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder("SystemMemorySnapshot(availableKb=");
        stringBuilder.append(this.availableKb);
        stringBuilder.append(", thresholdKb=");
        stringBuilder.append(this.thresholdKb);
        stringBuilder.append(", lowMemory=");
        return DataClassUtils.appendIntAndSuffix(stringBuilder, this.lowMemory, ")");
    }
}

/*
 * Immutable snapshot of one tracking session: identifiers, a state string, a generation counter,
 * timestamps and the active recording time stored so far. toFieldMap turns it into a 13-entry map.
 * For a session in STARTING or RECORDING with a known start time, it adds the time elapsed since
 * recordingStartedAtMs to the stored duration, so the reported value grows between calls while the
 * object stays unchanged. equals and hashCode cover every field. MemoryReporter reads the active
 * session's sessionId and generation for its log line.
 */
package app.tracking;

import app.common.DataClassUtils;

import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

public final class TrackingSession {
    public final long activeDurationMs;
    public final boolean activeDurationReliable;
    public final long createdAtMs;
    public final Long endedAtMs;
    /**
     * MemoryReporter logs this next to the session id, with -1 there meaning no active session.
     */
    public final long generation;
    /**
     * Optional; when null, toFieldMap reports only the stored activeDurationMs, even in a running
     * state.
     */
    public final Long recordingStartedAtMs;
    public final Long routeId;
    /**
     * Must be non-null because hashCode calls sessionId.hashCode() directly.
     */
    public final String sessionId;
    /**
     * Matched exactly and case-sensitively against "STARTING" and "RECORDING" in toFieldMap; it
     * must also be non-null for hashCode.
     */
    public final String state;
    public final String trackId;
    public final Long tripId;
    public final long updatedAtMs;
    public final Long userId;

    /**
     * Several adjacent Long and long parameters (tripId, routeId, userId; generation, createdAtMs,
     * updatedAtMs) mean swapped arguments still compile.
     */
    public TrackingSession(String sessionId, String trackId, Long tripId, Long routeId, Long userId, String state, long generation, long createdAtMs, long updatedAtMs, Long endedAtMs, long activeDurationMs, Long recordingStartedAtMs, boolean activeDurationReliable) {
        this.sessionId = sessionId;
        this.trackId = trackId;
        this.tripId = tripId;
        this.routeId = routeId;
        this.userId = userId;
        this.state = state;
        this.generation = generation;
        this.createdAtMs = createdAtMs;
        this.updatedAtMs = updatedAtMs;
        this.endedAtMs = endedAtMs;
        this.activeDurationMs = activeDurationMs;
        this.recordingStartedAtMs = recordingStartedAtMs;
        this.activeDurationReliable = activeDurationReliable;
    }

    public final long getGeneration() {
        return this.generation;
    }

    public final String getSessionId() {
        return this.sessionId;
    }

    public final String getState() {
        return this.state;
    }

    public final String getTrackId() {
        return this.trackId;
    }

    /**
     * Reads the wall clock once per call, so two calls on the same session can return different
     * activeDurationMs values. Other values are copied as stored, nulls included. MapsKt.mapOf
     * keeps entry order, and sessionId goes out under the key nativeSessionId.
     */
    public final Map toFieldMap() {
        long activeDuration;
        long activeMs;
        long currentTimeMillis = System.currentTimeMillis();
        Pair[] entries = new Pair[13];
        entries[0] = new Pair("nativeSessionId", this.sessionId);
        entries[1] = new Pair("trackId", this.trackId);
        entries[2] = new Pair("tripId", this.tripId);
        entries[3] = new Pair("routeId", this.routeId);
        entries[4] = new Pair("userId", this.userId);
        entries[5] = new Pair("state", this.state);
        entries[6] = new Pair("generation", Long.valueOf(this.generation));
        entries[7] = new Pair("createdAtMs", Long.valueOf(this.createdAtMs));
        entries[8] = new Pair("updatedAtMs", Long.valueOf(this.updatedAtMs));
        entries[9] = new Pair("endedAtMs", this.endedAtMs);
        // A running session also counts the time since recording last started.
        if (SetsKt.setOf(new String[]{"STARTING", "RECORDING"}).contains(this.state)) {
            if (this.recordingStartedAtMs != null) {
                // Example: a stored 60000 ms and a start 15000 ms ago give 75000; a start in the
                // future, as after a clock change, counts as 0 elapsed and gives 60000.
                activeDuration = currentTimeMillis - this.recordingStartedAtMs.longValue();
                if (activeDuration < 0) {
                    activeDuration = 0;
                }
                activeMs = this.activeDurationMs + activeDuration;
                // Clamps the sum at 0, so a stored -5000 with 2000 elapsed reports 0 instead of
                // -3000.
                if (activeMs < 0) {
                    activeMs = 0;
                }
                entries[10] = new Pair("activeDurationMs", Long.valueOf(activeMs));
                entries[11] = new Pair("recordingStartedAtMs", this.recordingStartedAtMs);
                entries[12] = new Pair("activeDurationReliable", Boolean.valueOf(this.activeDurationReliable));
                return MapsKt.mapOf(entries);
            }
        }
        // Any other state, or a running state with no start time, reports the stored value alone,
        // still clamped so -5 becomes 0.
        activeDuration = 0;
        activeMs = this.activeDurationMs + activeDuration;
        if (activeMs < 0) {
            activeMs = 0;
        }
        entries[10] = new Pair("activeDurationMs", Long.valueOf(activeMs));
        entries[11] = new Pair("recordingStartedAtMs", this.recordingStartedAtMs);
        entries[12] = new Pair("activeDurationReliable", Boolean.valueOf(this.activeDurationReliable));
        return MapsKt.mapOf(entries);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TrackingSession)) {
            return false;
        }
        TrackingSession trackingSession = (TrackingSession) obj;
        if (!Intrinsics.areEqual(this.sessionId, trackingSession.sessionId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.trackId, trackingSession.trackId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.tripId, trackingSession.tripId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.routeId, trackingSession.routeId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.userId, trackingSession.userId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.state, trackingSession.state)) {
            return false;
        }
        if (this.generation != trackingSession.generation) {
            return false;
        }
        if (this.createdAtMs != trackingSession.createdAtMs) {
            return false;
        }
        if (this.updatedAtMs != trackingSession.updatedAtMs) {
            return false;
        }
        if (!Intrinsics.areEqual(this.endedAtMs, trackingSession.endedAtMs)) {
            return false;
        }
        if (this.activeDurationMs != trackingSession.activeDurationMs) {
            return false;
        }
        if (!Intrinsics.areEqual(this.recordingStartedAtMs, trackingSession.recordingStartedAtMs)) {
            return false;
        }
        if (this.activeDurationReliable == trackingSession.activeDurationReliable) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // sessionId and state are dereferenced directly, so a null in either throws
        // NullPointerException; each nullable Long contributes 0 when null.
        int a = DataClassUtils.hashLong(DataClassUtils.hashLong(DataClassUtils.hashLong(((((((((((this.sessionId.hashCode() * 31) + (this.trackId == null ? 0 : this.trackId.hashCode())) * 31) + (this.tripId == null ? 0 : this.tripId.hashCode())) * 31) + (this.routeId == null ? 0 : this.routeId.hashCode())) * 31) + (this.userId == null ? 0 : this.userId.hashCode())) * 31) + this.state.hashCode()) * 31, 31, this.generation), 31, this.createdAtMs), 31, this.updatedAtMs);
        int endedHash = this.endedAtMs == null ? 0 : this.endedAtMs.hashCode();
        int startedHash = this.recordingStartedAtMs == null ? 0 : this.recordingStartedAtMs.hashCode();
        return Boolean.hashCode(this.activeDurationReliable) + ((DataClassUtils.hashLong((a + endedHash) * 31, 31, this.activeDurationMs) + startedHash) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder("TrackingSession(sessionId=");
        stringBuilder.append(this.sessionId);
        stringBuilder.append(", trackId=");
        stringBuilder.append(this.trackId);
        stringBuilder.append(", tripId=");
        stringBuilder.append(this.tripId);
        stringBuilder.append(", routeId=");
        stringBuilder.append(this.routeId);
        stringBuilder.append(", userId=");
        stringBuilder.append(this.userId);
        stringBuilder.append(", state=");
        stringBuilder.append(this.state);
        stringBuilder.append(", generation=");
        stringBuilder.append(this.generation);
        stringBuilder.append(", createdAtMs=");
        stringBuilder.append(this.createdAtMs);
        stringBuilder.append(", updatedAtMs=");
        stringBuilder.append(this.updatedAtMs);
        stringBuilder.append(", endedAtMs=");
        stringBuilder.append(this.endedAtMs);
        stringBuilder.append(", activeDurationMs=");
        stringBuilder.append(this.activeDurationMs);
        stringBuilder.append(", recordingStartedAtMs=");
        stringBuilder.append(this.recordingStartedAtMs);
        stringBuilder.append(", activeDurationReliable=");
        stringBuilder.append(this.activeDurationReliable);
        stringBuilder.append(")");
        return stringBuilder.toString();
    }
}

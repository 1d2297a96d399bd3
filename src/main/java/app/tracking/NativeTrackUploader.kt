/*
 * Uploads recorded track points to a server one batch at a time and keeps a running map of upload
 * state for diagnostics. scheduleUpload claims the single in-flight flag and hands a task to a
 * one-thread executor. performUpload does the blocking work: it checks the local store, the
 * configuration and the restart flag, registers the track with the server if needed, applies a
 * cadence rule, then builds, posts and acknowledges a batch. Each outcome goes through
 * recordObservation, which merges fields into the shared observations map under stateLock and
 * forwards a throttled snapshot as a diagnostic event.
 */
package app.tracking

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import android.util.Log
import app.core.ResponseValidator
import cn.belrario.app.LocationService
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class NativeTrackUploader(context: Context) {
    @JvmField internal val trackStore = NativeTrackStore(context)
    private val dbHelper = SignalDatabaseHelper.getInstance(context)
    /**
     * Claimed by compareAndSet in scheduleUpload, so at most one upload is scheduled or running; a
     * request made while it is true is answered as busy and not queued.
     */
    @JvmField val uploadInFlight = AtomicBoolean(false)
    // a holds the last scheduled track id, b its attempt counter
    private val attemptTracker = UploadAttempts().apply { count = 3 }
    private val appContext = context.applicationContext
    /**
     * Replaced as a whole under stateLock and never mutated, so a volatile read without the lock,
     * as in the rejected branch of performUpload, sees one consistent snapshot.
     */
    @Volatile @JvmField var observations: Map<String, @JvmSuppressWildcards Any?> = mapOf("inFlight" to false)
    @JvmField val stateLock = Any()
    /**
     * Guarded by stateLock; together with lastLogAt it throttles diagnostic events in
     * recordObservation.
     */
    private var lastLogKey: String? = null
    private var lastLogAt = 0L
    /**
     * Core size 0, a maximum of 1 and an unbounded queue: tasks run one at a time on at most one
     * thread, which ends after 5 seconds idle.
     */
    private val uploadExecutor =
        ThreadPoolExecutor(
            0,
            1,
            5L,
            TimeUnit.SECONDS,
            LinkedBlockingQueue<Runnable>(),
            ServiceThreadFactory(1),
        )
            .apply { allowCoreThreadTimeOut(true) }

    fun scheduleUpload(
        trackId: String,
        sessionId: String,
        heartbeatOnly: Boolean,
        sourceTag: String? = null,
        config: UploadConfiguration? = null,
        callback: (UploadResult) -> Unit,
    ) {
        // Repeated requests for the same track count up to 3; another track starts at 3.
        synchronized(attemptTracker) {
            // After a built batch resets count to 0, three further requests for the same track
            // give 1, 2, 3, and only the third passes the count < 3 cadence check in
            // performUpload.
            attemptTracker.count = if (attemptTracker.trackId == trackId) minOf(attemptTracker.count + 1, 3) else 3
            attemptTracker.trackId = trackId
        }
        if (!uploadInFlight.compareAndSet(false, true)) {
            recordObservation(trackId, sessionId, "busy", mapOf("attempted" to false), false)
            // On busy the callback runs synchronously on the caller's thread, before this method
            // returns.
            callback(UploadResult(resolveStoreStatus(trackId), 16, false, false, false))
            return
        }
        recordObservation(trackId, sessionId, "scheduled", mapOf("accepted" to false, "attempted" to false), false)
        try {
            uploadExecutor.execute(TrackUploadTask(this, trackId, sessionId, heartbeatOnly, sourceTag, config, callback))
        } catch (exception: Exception) {
            // This method releases the flag only when execute throws, so a task that could not be
            // scheduled does not leave later uploads marked busy.
            uploadInFlight.set(false)
            recordObservation(
                trackId,
                sessionId,
                "schedule_failed",
                mapOf(
                    "exceptionClass" to exception.javaClass.simpleName,
                    "attempted" to false,
                    "accepted" to false,
                ),
                true,
            )
            Log.w("NativeTrackUploader", "Unable to schedule track upload: ${exception.javaClass.simpleName}")
            callback(UploadResult(resolveStoreStatus(trackId), 16, false, false, false))
        }
    }

    fun performUpload(
        trackId: String,
        sessionId: String,
        heartbeatOnly: Boolean,
        sourceTag: String?,
        config: UploadConfiguration?,
    ): UploadResult {
        // ensureOpen is tried only when the store is not already ready; if both fail, the attempt
        // ends before any network work.
        if (!trackStore.isReady() && !trackStore.ensureOpen()) {
            recordObservation(trackId, sessionId, "store_not_ready", mapOf("attempted" to false), true)
            return UploadResult(resolveStoreStatus(trackId), 16, false, false, false)
        }
        // A passed config takes priority over the one stored for the session; either is dropped if
        // it names a different track, so no batch is posted with another track's token or owner.
        val resolvedConfig = (config ?: loadConfiguration(sessionId))?.takeIf { it.trackId == trackId }
        if (resolvedConfig == null) {
            recordObservation(trackId, sessionId, "configuration_unavailable", mapOf("attempted" to false), true)
            return UploadResult(resolveStoreStatus(trackId), 16, false, false, false)
        }
        // Runs under the trackStore lock; no open database, no row, or any value other than 1
        // counts as not pending.
        val restartPending = synchronized(trackStore) {
            val database = trackStore.openDatabase ?: return@synchronized false
            database.query("userTrack", arrayOf("isRestartPending"), "trackId = ?", arrayOf(trackId), null, null, null, "1")?.use { cursor ->
                cursor.moveToFirst() && cursor.getLong(0) == 1L
            } ?: false
        }
        if (restartPending) {
            recordObservation(trackId, sessionId, "restart_pending", mapOf("attempted" to false), true)
            return UploadResult(resolveStoreStatus(trackId), 16, false, false, false)
        }
        if (!trackStore.isTrackCreated(trackId)) {
            if (!registerTrack(resolvedConfig)) {
                recordObservation(
                    trackId,
                    sessionId,
                    "registration_failed",
                    mapOf("attempted" to true, "accepted" to false),
                    true,
                )
                return UploadResult(resolveStoreStatus(trackId), 16, false, false, true)
            }
        }
        // Rechecked through the store because registerTrack writes through its own connection to
        // track.db; if the store still does not report the track as created, nothing is uploaded.
        if (!trackStore.isTrackCreated(trackId)) {
            recordObservation(
                trackId,
                sessionId,
                "track_not_created",
                mapOf("attempted" to true, "accepted" to false),
                true,
            )
            return UploadResult(resolveStoreStatus(trackId), 16, false, false, true)
        }
        val hasPoints = trackStore.hasUnuploadedPoints(trackId)
        // Only a non-heartbeat request with no unuploaded points can be deferred, and only while
        // the same track's count is below 3.
        val cadenceDeferred = !heartbeatOnly && !hasPoints && synchronized(attemptTracker) { attemptTracker.trackId == trackId && attemptTracker.count < 3 }
        if (cadenceDeferred) {
            recordObservation(trackId, sessionId, "cadence", mapOf("attempted" to false), false)
            return UploadResult(resolveStoreStatus(trackId), 16, false, true, false)
        }
        // Without an explicit sourceTag, the batch is tagged ENDED for heartbeats and RECORDING
        // otherwise.
        val batch = trackStore.buildUploadBatch(trackId, sessionId, sourceTag ?: if (heartbeatOnly) "ENDED" else "RECORDING", resolvedConfig.ownerUserId, heartbeatOnly)
        if (batch == null) {
            recordObservation(trackId, sessionId, "no_batch", mapOf("attempted" to false), false)
            return UploadResult(false, false, resolveStoreStatus(trackId), false, heartbeatOnly)
        }
        // Building a batch resets the count, so later requests without points are deferred again,
        // as traced in scheduleUpload.
        synchronized(attemptTracker) { if (attemptTracker.trackId == trackId) attemptTracker.count = 0 }
        // This record resets httpStatus, businessCode and exceptionClass to their defaults, so the
        // values read back after postBatch come from this request only.
        recordObservation(
            trackId,
            sessionId,
            "attempting",
            mapOf(
                "lastAttemptAt" to System.currentTimeMillis(),
                "batchId" to batch.batchId,
                "pointCount" to batch.pointIds.size,
                "heartbeatOnly" to batch.heartbeatOnly,
                "httpStatus" to -1,
                "businessCode" to "unknown",
                "exceptionClass" to "none",
                "accepted" to false,
                "attempted" to true,
                "acknowledged" to false,
            ),
            false,
        )
        // postBatch also writes transport details into observations; false covers a rejected
        // response, a missing or oversized body, and exceptions.
        val accepted = postBatch(resolvedConfig, batch.payload)
        recordObservation(trackId, sessionId, "response_received", mapOf("accepted" to accepted, "attempted" to true), false)
        if (accepted) {
            // The batch is acknowledged in the store only after the server accepted it; the
            // acknowledgement result is recorded, not checked.
            recordObservation(
                trackId,
                sessionId,
                "accepted",
                mapOf(
                    "accepted" to true,
                    "attempted" to true,
                    "acknowledged" to trackStore.ackUploadBatch(batch.batchId),
                    "lastSuccessAt" to System.currentTimeMillis(),
                    "batchId" to batch.batchId,
                    "pointCount" to batch.pointIds.size,
                ),
                true,
            )
        } else {
            // Read after postBatch, so the rejected record carries the status, code or exception
            // class that postBatch stored.
            val transport = observations
            recordObservation(
                trackId,
                sessionId,
                "rejected",
                mapOf(
                    "accepted" to false,
                    "attempted" to true,
                    "batchId" to batch.batchId,
                    "httpStatus" to (transport["httpStatus"] ?: -1),
                    "businessCode" to (transport["businessCode"] ?: "unknown"),
                    "exceptionClass" to (transport["exceptionClass"] ?: "none"),
                ),
                true,
            )
        }
        return UploadResult(resolveStoreStatus(trackId), 24, accepted, batch.heartbeatOnly, false)
    }

    fun recordObservation(trackId: String, sessionId: String?, state: String, fields: Map<String, Any?>, diagnostic: Boolean) {
        try {
            var snapshot: Map<String, Any?>? = null
            synchronized(stateLock) {
            // Counters come from the current map: if busyCount is 2, a third busy call stores 3,
            // while observationCount rises by one on every call.
            val observationNumber = ((observations["observationCount"] as? Number)?.toLong() ?: 0L) + 1L
            val stateCount = ((observations["${state}Count"] as? Number)?.toLong() ?: 0L) + 1L
            // Identity fields are added last, so they override same-named keys in fields.
            observations = (observations + fields) +
                mapOf(
                    "trackId" to trackId,
                    "sessionId" to sessionId,
                    "state" to state,
                    "inFlight" to uploadInFlight.get(),
                    "observationCount" to observationNumber,
                    "${state}Count" to stateCount,
                )
            // Transport parts come from the merged map, but acknowledged comes from fields, so an
            // acknowledged value left from an earlier call does not change the key.
            val logKey = "$sessionId|$state|${observations["httpStatus"]}|${observations["businessCode"]}|${observations["exceptionClass"]}|${fields["acknowledged"]}"
            val now = SystemClock.elapsedRealtime()
            val cadenceProgress = fields["attempted"] == true && fields["accepted"] == false
            // Posts when the key differs from the last posted one, or for an attempted but not
            // accepted call once 60 s of elapsed realtime have passed; identical rejections every
            // 10 s post once, then again after a minute.
            if (diagnostic && (logKey != lastLogKey || (cadenceProgress && now - lastLogAt >= 60_000L))) {
                lastLogKey = logKey
                lastLogAt = now
                snapshot = observations
            }
            }
            // Posting happens outside stateLock with the captured snapshot, so delivery does not
            // hold the lock.
            snapshot?.let {
                LocationService.appContext = appContext.applicationContext
                LocationService.postDiagnosticEvent("track_native_upload_state", it, sessionId)
            }
        } catch (error: Throwable) {
            // Observation failures never reach the caller.
        }
    }

    private fun postBatch(config: UploadConfiguration, payload: String): Boolean {
        val body = payload.toByteArray(Charsets.UTF_8)
        var connection: HttpURLConnection? = null
        try {
            // Trailing slashes are stripped from apiBaseUrl, so a base with or without a final
            // slash gives exactly one before real/saveBatch/v2.
            connection = (URL("${config.apiBaseUrl.trimEnd('/')}/real/saveBatch/v2").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 8000
                readTimeout = 8000
                doOutput = true
                useCaches = false
                setRequestProperty("Authorization", "Bearer ${config.authToken}")
                setRequestProperty("Client-Type", "app")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                // Fixed-length mode declares the UTF-8 byte count of the body, not the character
                // count of payload.
                setFixedLengthStreamingMode(body.size)
            }
            connection.outputStream.use { it.write(body) }
            val status = connection.responseCode
            // The status is stored before the body is read, so it is recorded even if reading or
            // parsing fails.
            runCatching { synchronized(stateLock) { observations = observations + ("httpStatus" to status) } }
            // Non-2xx bodies are read from errorStream; a null stream or a body over 65536 chars
            // returns false.
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)?.let(::readBody) ?: return false
            runCatching {
                // Only a finite numeric code is stored, as a Double, so a code of 200 appears as
                // 200.0.
                val businessCode = (JSONObject(text).opt("code") as? Number)?.toDouble()?.takeIf { it.isFinite() }
                if (businessCode != null) synchronized(stateLock) { observations = observations + ("businessCode" to businessCode) }
            }
            return ResponseValidator.validate(status, text)
        } catch (exception: Exception) {
            // Only the exception's simple class name is kept; finally still disconnects.
            runCatching { synchronized(stateLock) { observations = observations + ("exceptionClass" to exception.javaClass.simpleName) } }
            return false
        } finally {
            connection?.disconnect()
        }
    }

    // -1 when the store is unavailable, otherwise whether unuploaded points remain
    fun resolveStoreStatus(trackId: String): Int = if (!trackStore.isReady()) -1 else try { if (trackStore.hasUnuploadedPoints(trackId)) 1 else 0 } catch (exception: Exception) { -1 }

    /**
     * Uses only the row with singleton_id 1 for this session; no row or a blank token yields null,
     * which performUpload reports as configuration_unavailable.
     */
    private fun loadConfiguration(sessionId: String): UploadConfiguration? = synchronized(dbHelper) {
        dbHelper.readableDatabase.query(
            "tracking_signal_configuration",
            arrayOf("owner_user_id", "track_id", "api_base_url", "auth_token"),
            "singleton_id = 1 AND session_id = ?",
            arrayOf(sessionId),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (!cursor.moveToFirst()) return@use null
            val authToken = cursor.getString(cursor.getColumnIndexOrThrow("auth_token"))!!
            if (authToken.isBlank()) return@use null
            UploadConfiguration(cursor.getString(cursor.getColumnIndexOrThrow("track_id")), cursor.getLong(cursor.getColumnIndexOrThrow("owner_user_id")), cursor.getString(cursor.getColumnIndexOrThrow("api_base_url")), authToken)
        }
    }
    /**
     * Returns the data object of a validated 2xx response, or null for another status, an
     * oversized body or a failed validation.
     */
    private fun postTrackCreate(config: UploadConfiguration, payload: String): JSONObject? {
        val connection = URL("${config.apiBaseUrl.trimEnd('/')}/track/create").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            connection.doOutput = true
            connection.useCaches = false
            connection.setRequestProperty("Authorization", "Bearer ${config.authToken}")
            connection.setRequestProperty("Client-Type", "app")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            val body = payload.toByteArray(Charsets.UTF_8)
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }
            if (connection.responseCode !in 200..299) return null
            val text = BufferedReader(connection.inputStream.reader(Charsets.UTF_8), 8192).use { reader ->
                val buffer = CharArray(65537)
                var total = 0
                while (total < buffer.size) {
                    val read = reader.read(buffer, total, buffer.size - total)
                    if (read < 0) break
                    total += read
                }
                if (total > 65536) null else String(buffer, 0, total)
            } ?: return null
            if (!ResponseValidator.validate(connection.responseCode, text)) return null
            return JSONObject(text).optJSONObject("data")
        } finally {
            connection.disconnect()
        }
    }

    private fun registerTrack(config: UploadConfiguration): Boolean {
        // Opens track.db with its own read-write connection, not through trackStore; a missing
        // file means no registration.
        val path = appContext.getDatabasePath("track.db")
        if (!path.exists()) return false
        return SQLiteDatabase.openDatabase(path.path, null, SQLiteDatabase.OPEN_READWRITE).use { database ->
            database.rawQuery("PRAGMA busy_timeout=5000", null).use { it.moveToFirst() }
            val alreadyRegistered = database.rawQuery("SELECT isCreated,userId FROM userTrack WHERE trackId=?", arrayOf(config.trackId)).use {
                // A non-local return: a missing row, a null userId or a userId other than
                // ownerUserId ends registerTrack with false, and use still closes the cursor and
                // the database.
                if (!it.moveToFirst() || it.isNull(1) || it.getLong(1) != config.ownerUserId) return false
                it.getInt(0) == 1
            }
            if (alreadyRegistered) return@use true
            val optionalPayload = database.rawQuery("SELECT payload FROM native_track_registration WHERE trackId=?", arrayOf(config.trackId)).use {
                // The stored payload gets trackingProtocolVersion 1 before posting; without a
                // stored payload nothing is registered.
                if (!it.moveToFirst()) null else JSONObject(it.getString(0)).put("trackingProtocolVersion", 1).toString()
            } ?: return@use false
            val data = postTrackCreate(config, optionalPayload) ?: return@use false
            // The response must name the same track and give a numeric tripId; otherwise nothing
            // is written locally.
            if (data.optString("trackId") != config.trackId || data.opt("tripId") !is Number) return@use false
            // Setting isCreated and tripId and deleting the registration payload commit together,
            // so a failure leaves both rows unchanged.
            database.beginTransaction()
            try {
                database.update("userTrack", ContentValues().apply { put("isCreated", 1); put("tripId", (data.opt("tripId") as Number).toLong()) }, "trackId=?", arrayOf(config.trackId))
                database.delete("native_track_registration", "trackId=?", arrayOf(config.trackId))
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
            true
        }
    }

    companion object {
        @Volatile
        @JvmField var instance: NativeTrackUploader? = null

        @JvmField val holder = NativeTrackUploaderHolder()

        /**
         * Reads 1024-char chunks and returns null as soon as the total would pass 65536; after 64
         * full chunks, any further non-empty read gives null.
         */
        private fun readBody(stream: InputStream): String? = BufferedReader(stream.reader(Charsets.UTF_8), 8192).use { reader ->
            val buffer = CharArray(1024)
            val result = StringBuilder()
            while (true) {
                val count = reader.read(buffer)
                if (count < 0) break
                if (result.length + count > 65536) return null
                result.append(buffer, 0, count)
            }
            result.toString()
        }
    }
}

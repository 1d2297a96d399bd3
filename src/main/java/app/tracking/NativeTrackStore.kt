/*
 * Keeps native tracking data in an existing SQLite file, track.db, in the app's database
 * directory: committed GPS points, per-track runtime state, distance and elevation totals, auto
 * POIs and pending upload batches. ensureOpen must succeed before anything else works. It opens
 * the file read-write and keeps it only if every required table has the expected columns; while no
 * handle is held, the other public methods return null or false, or throw. Each event commits its
 * points inside one transaction, keyed by a session id and a sequence number that may not move
 * backwards. buildUploadBatch packs unuploaded points into a stored JSON batch, and ackUploadBatch
 * marks those points uploaded and deletes the batch. Every public method synchronizes on the
 * instance, so only one caller at a time uses the single shared SQLiteDatabase handle.
 */
package app.tracking

import app.core.GeoDistance

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import org.json.JSONArray
import org.json.JSONObject

/**
 * The context is used only to resolve the database path, through the application context, and is
 * not stored.
 */
class NativeTrackStore(context: Context) {
    /**
     * The path is only resolved here; nothing in this class creates the file, and openDbFile
     * refuses to open it when it is absent.
     */
    private val dbFile = context.applicationContext.getDatabasePath("track.db")
    /**
     * Stays null until ensureOpen has checked the schema, and is reset to null by close.
     */
    private var database: SQLiteDatabase? = null

    /**
     * Yields the handle only while it is still open, so a handle closed elsewhere counts as not
     * ready and the next ensureOpen opens the file again.
     */
    internal val openDatabase: SQLiteDatabase?
        get() = database?.takeIf { it.isOpen }

    @Synchronized
    fun ensureOpen(): Boolean {
        // Returns early when a handle is already open, so repeated calls are cheap and do not open
        // a second connection.
        if (openDatabase != null) {
            return true
        }
        val candidate = openDbFile() ?: return false
        // The && chain stops at the first table whose columns are incomplete; extra columns in any
        // table are accepted.
        val ready = candidate.hasColumns("userTrackPath", userTrackPathColumns) &&
            candidate.hasColumns("native_track_runtime", runtimeColumns) &&
            candidate.hasColumns("native_track_upload_batch", uploadBatchColumns) &&
            candidate.hasColumns("userTrack", userTrackColumns) &&
            candidate.hasColumns("AUTOPOI", autoPoiColumns) &&
            candidate.hasColumns("native_track_context", trackContextColumns) &&
            candidate.hasColumns("native_track_registration", registrationColumns)
        if (!ready) {
            // The rejected handle is closed so it is not left open, and database stays null so a
            // later call checks the file again from scratch.
            candidate.close()
            return false
        }
        database = candidate
        return true
    }

    private fun SQLiteDatabase.hasColumns(table: String, required: Set<String>): Boolean {
        val columns = LinkedHashSet<String>()
        rawQuery("PRAGMA table_info($table)", null).use { cursor ->
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndexOrThrow("name")))
            }
        }
        return columns.containsAll(required)
    }

    private fun openDbFile(): SQLiteDatabase? {
        // A missing file is logged and reported as null rather than created, so an empty database
        // is never produced here.
        if (!dbFile.isFile) {
            Log.w("NativeTrackStore", "track.db is absent: " + dbFile.absolutePath)
            return null
        }
        var db: SQLiteDatabase? = null
        return try {
            // OPEN_READWRITE without the create flag opens only a file that already exists.
            db = SQLiteDatabase.openDatabase(dbFile.absolutePath, null, SQLiteDatabase.OPEN_READWRITE)
            db.rawQuery("PRAGMA busy_timeout=2000", null).use { it.moveToFirst() }
            db
        } catch (error: Exception) {
            // Any failure after a partial open closes that handle before null is returned.
            db?.close()
            Log.w("NativeTrackStore", "open track.db failed: ${error.javaClass.simpleName}: ${error.message}")
            null
        }
    }

    @Synchronized
    fun isReady(): Boolean = openDatabase != null

    @Synchronized
    fun close() {
        // After close, isReady is false until ensureOpen reopens the file and checks it again.
        database?.close()
        database = null
    }

    @Synchronized
    fun commitTrackEvent(
        trackId: String,
        sessionId: String,
        processedSeq: Long,
        stateJson: String,
        points: ArrayList<CommittedPoint>,
        stats: Map<String, Double?>,
        elevationFilterMode: Int?,
        autoPois: ArrayList<AutoPoi>,
    ) {
        require(trackId.isNotBlank()) { "trackId must not be blank" }
        require(sessionId.isNotBlank()) { "sessionId must not be blank" }
        require(processedSeq >= 0L) { "processedSeq must not be negative" }
        require(points.size <= 4) { "one event may commit at most four points" }
        // Stats keys must be userTrack column names, because updateTrackStats uses them directly
        // as ContentValues keys.
        require(stats.keys.all { it in trackStatsColumns + "elevationFilterMode" }) { "unsupported track stats" }
        // There is no lazy open here, so callers must have called ensureOpen first; otherwise this
        // throws before any transaction starts.
        val db = openDatabase ?: throw IllegalArgumentException("track.db schema is not ready")
        db.beginTransaction()
        try {
            val runtime = queryTrackRuntime(db, trackId)
            // Returning inside the try skips setTransactionSuccessful, so the finally ends the
            // transaction without committing anything.
            if (runtime != null && runtime["sessionId"] != sessionId) {
                return
            }
            // With no runtime row the previous value falls back to -1, so any non-negative
            // processedSeq passes the check below.
            val previous = runtime?.get("processedSeq") as? Long
            // Only a strictly lower sequence is skipped, so an event retried with the same
            // sequence runs again and its points are absorbed by insertPoint.
            if (processedSeq < (previous ?: -1L)) {
                findExistingPointIds(db, sessionId, points)
                return
            }
            val ids = points.map { point ->
                require(point.nativeSeq <= processedSeq) { "point sequence exceeds event sequence" }
                insertPoint(db, trackId, sessionId, point)
            }
            // Stats and POIs are written before the runtime, so the new processedSeq is saved only
            // if every earlier step succeeded. isEnded is carried over from the existing runtime,
            // or 0 for a new one.
            updateTrackStats(db, trackId, stats, elevationFilterMode)
            insertAutoPois(db, trackId, autoPois)
            saveTrackRuntime(db, trackId, sessionId, stateJson, processedSeq, runtime?.get("isEnded") as? Long ?: 0L)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private fun findExistingPointIds(
        db: SQLiteDatabase,
        sessionId: String,
        points: ArrayList<CommittedPoint>,
    ): ArrayList<Long> = ArrayList<Long>().also { result ->
        points.forEach { point ->
            val id = db.query(
                "userTrackPath",
                arrayOf("id"),
                "nativeSessionId = ? AND nativeSeq = ?",
                arrayOf(sessionId, point.nativeSeq.toString()),
                null,
                null,
                null,
                "1",
            ).use { if (it.moveToFirst()) it.getLong(0) else null }
            if (id != null) {
                result.add(id)
            }
        }
    }

    private fun insertPoint(
        db: SQLiteDatabase,
        trackId: String,
        sessionId: String,
        point: CommittedPoint,
    ): Long {
        val values = ContentValues().apply {
            put("createTime", point.createTime)
            put("trackId", trackId)
            put("speed", point.speed)
            put("elevation", point.elevation)
            put("longitude", point.longitude)
            put("latitude", point.latitude)
            put("section", point.section)
            put("smoothElevation", point.smoothElevation)
            // A null elevationState is stored as SQL NULL, which the upload filter and the
            // distance rebuild both treat as usable elevation.
            point.elevationState?.let { put("elevationState", it) } ?: putNull("elevationState")
            // No signal data reaches this method, so every committed point is stored with
            // "unknown".
            put("signalStrength", "unknown")
            put("nativeSessionId", sessionId)
            put("nativeSeq", point.nativeSeq)
        }
        // With CONFLICT_IGNORE a row rejected by a constraint returns -1 instead of throwing, and
        // the lookup below recovers the existing id.
        val inserted = db.insertWithOnConflict(
            "userTrackPath",
            null,
            values,
            SQLiteDatabase.CONFLICT_IGNORE,
        )
        if (inserted != -1L) {
            return inserted
        }
        // If no row matches, the -1 was not caused by a duplicate on these keys; the exception
        // rolls back the caller's transaction.
        val existingId = db.query(
            "userTrackPath",
            arrayOf("id"),
            "nativeSessionId = ? AND nativeSeq = ?",
            arrayOf(sessionId, point.nativeSeq.toString()),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else throw IllegalStateException("duplicate point disappeared")
        }
        return existingId
    }

    private fun updateTrackStats(
        db: SQLiteDatabase,
        trackId: String,
        stats: Map<String, Double?>,
        elevationFilterMode: Int?,
    ) {
        if (stats.isEmpty() && elevationFilterMode == null) {
            return
        }
        val values = ContentValues()
        stats.forEach { (key, value) ->
            if (value == null) values.putNull(key) else values.put(key, value)
        }
        // The separate elevationFilterMode argument is put last, so it overrides a key of the same
        // name in stats.
        elevationFilterMode?.let { values.put("elevationFilterMode", it) }
        // Zero updated rows means no userTrack row exists for the track. The exception then rolls
        // back the whole event, so the track row must exist before points with stats are
        // committed.
        if (db.update("userTrack", values, "trackId = ?", arrayOf(trackId)) <= 0) {
            throw IllegalStateException("track missing while saving points and distance")
        }
    }

    private fun insertAutoPois(
        db: SQLiteDatabase,
        trackId: String,
        autoPois: ArrayList<AutoPoi>,
    ) {
        autoPois.forEach { poi ->
            val exists = db.query(
                "AUTOPOI",
                arrayOf("id"),
                "trackId = ? AND pointIndex = ?",
                arrayOf(trackId, poi.pointIndex.toString()),
                null,
                null,
                null,
                "1",
            ).use { it.moveToFirst() }
            if (!exists) {
                db.insertOrThrow(
                    "AUTOPOI",
                    null,
                    ContentValues().apply {
                        put("createTime", poi.createTime)
                        put("trackId", trackId)
                        put("longitude", poi.longitude)
                        put("latitude", poi.latitude)
                        put("pointIndex", poi.pointIndex)
                    },
                )
            }
        }
    }

    @Synchronized
    fun getTrackRuntime(trackId: String): Map<String, Any?>? =
        openDatabase?.let { queryTrackRuntime(it, trackId) }

    @Synchronized
    fun hasUnuploadedPoints(trackId: String): Boolean =
        openDatabase?.let { queryUnuploadedPoints(it, trackId, 1).isNotEmpty() } ?: false

    @Synchronized
    fun endRuntime(trackId: String, sessionId: String, stateJson: String): Boolean {
        val db = openDatabase ?: return false
        db.beginTransaction()
        try {
            val runtime = queryTrackRuntime(db, trackId) ?: return false
            if (runtime["sessionId"] != sessionId) {
                return false
            }
            // readRow yields Long for INTEGER columns, which this cast relies on.
            val processedSeq = runtime["processedSeq"] as Long
            saveTrackRuntime(db, trackId, sessionId, stateJson, processedSeq, 1L)
            db.setTransactionSuccessful()
            return true
        } finally {
            db.endTransaction()
        }
    }

    @Synchronized
    fun isTrackCreated(trackId: String): Boolean {
        val db = openDatabase ?: return false
        db.query("userTrack", arrayOf("isCreated"), "trackId = ?", arrayOf(trackId), null, null, null, "1")
            .use { cursor -> return cursor.moveToFirst() && cursor.getLong(0) == 1L }
    }

    @Synchronized
    fun buildUploadBatch(
        trackId: String,
        sessionId: String,
        trackingState: String,
        creator: Long,
        ended: Boolean,
    ): UploadBatch? {
        // The time is read once, so the context window, the backfill test, persiisTime and
        // createdAtMs all use the same instant.
        val uploadNowMs = System.currentTimeMillis()
        val db = openDatabase ?: return null
        // A pending heartbeat-only batch is dropped once there are points or the track ended; any other pending batch goes first.
        queryOldestUploadBatch(db, trackId)?.let { stored ->
            if (stored.heartbeatOnly && (ended || queryUnuploadedPoints(db, trackId, 1).isNotEmpty())) {
                // After the delete, execution falls through and builds a fresh batch below.
                db.delete("native_track_upload_batch", "batchId = ?", arrayOf(stored.batchId))
            } else {
            if (ended && !stored.heartbeatOnly) {
                val values = ContentValues().apply {
                    put("payload", JSONObject(stored.payload).put("trackingState", "ENDED").toString())
                }
                // The rewritten payload is stored, so a later retry sends ENDED as well.
                db.update("native_track_upload_batch", values, "batchId = ?", arrayOf(stored.batchId))
                return UploadBatch(
                    stored.batchId,
                    stored.trackId,
                    stored.sessionId,
                    values.getAsString("payload"),
                    stored.pointIds,
                    stored.heartbeatOnly,
                    stored.backfill,
                )
            }
            // An unchanged pending batch keeps its batchId, so a resend can be matched by
            // ackUploadBatch.
            return stored
            }
        }
        val track = queryTrackRecord(db, trackId) ?: return null
        // Returns context only if it was updated within the last 15 seconds; otherwise the
        // off-track fields are left out of the body.
        val context = queryTrackContext(db, trackId, uploadNowMs)
        val points = queryUnuploadedPoints(db, trackId, 500)
        // An ended track with no pending points gets no batch. A running track with no points
        // still gets a heartbeat batch with empty data.
        if (points.isEmpty() && ended) {
            return null
        }
        val firstPointMs = points.firstOrNull()?.get("createTime")?.toString()?.let(::parseTimeMillis)
        // Example: the first point is 40 s older than now, and 40000 > 30000, so backfill is true.
        // An ended track is always marked backfill.
        val backfill = ended || (firstPointMs != null && uploadNowMs - firstPointMs > 30_000L)
        val batchId = java.util.UUID.randomUUID().toString()
        val body = JSONObject().apply {
            put("creator", creator)
            // Each point becomes "longitude,latitude,smoothElevation,speed,createTime", points are
            // joined with "|", and a null field becomes an empty string.
            put("data", points.joinToString("|") { point ->
                listOf(
                    point["longitude"],
                    point["latitude"],
                    point["smoothElevation"],
                    point["speed"],
                    point["createTime"],
                ).joinToString(",") { value -> value?.toString().orEmpty() }
            })
            putNullable("routeId", track["routeId"])
            putNullable("tripId", track["tripId"])
            put("trackId", trackId)
            // Only a stored value of exactly 1 counts as single; NULL or any other value sends
            // false.
            put("isSingle", (track["isSingle"] as? Long ?: 0L) == 1L)
            // The build time is formatted as yyyy-MM-dd HH:mm:ss in the fixed Asia/Shanghai zone.
            put(
                "persiisTime",
                java.time.Instant.ofEpochMilli(uploadNowMs)
                    .atZone(ZoneId.of("Asia/Shanghai"))
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
            )
            put("trackingProtocolVersion", PROTOCOL_VERSION)
            put("heartbeatOnly", points.isEmpty())
            // This key carries the trackId; the sessionId is kept only in the stored batch row.
            put("trackingSessionId", trackId)
            put("trackingState", trackingState)
            put("batchId", batchId)
            put("backfill", backfill)
            context?.let {
                // offTrack is sent as true only when the stored number is 1.
                put("offTrack", (it["offTrack"] as? Number)?.toInt() == 1)
                putNullable("offTrackTime", it["offTrackTime"])
                putNullable("progressMeters", it["progressMeters"])
            }
        }.toString()
        val batch = UploadBatch(batchId, trackId, sessionId, body, ArrayList(points.map { it.getValue("id") as Long }), points.isEmpty(), backfill)
        // The batch is stored before it is returned, so if no ack arrives the next call finds it
        // as the oldest pending batch. heartbeatOnly has no column and is recovered from the
        // payload.
        db.insertOrThrow(
            "native_track_upload_batch",
            null,
            ContentValues().apply {
                put("batchId", batch.batchId)
                put("trackId", batch.trackId)
                put("sessionId", batch.sessionId)
                put("pointIdsJson", JSONArray(batch.pointIds).toString())
                put("payload", batch.payload)
                put("backfill", if (batch.backfill) 1 else 0)
                put("createdAtMs", uploadNowMs)
            },
        )
        return batch
    }

    /**
     * org.json removes a key when put is given null. Writing JSONObject.NULL instead keeps the key
     * in the body with a JSON null value.
     */
    private fun JSONObject.putNullable(name: String, value: Any?) {
        if (value == null) {
            put(name, JSONObject.NULL)
        } else {
            put(name, value)
        }
    }

    @Synchronized
    fun ackUploadBatch(batchId: String): Boolean {
        val db = openDatabase ?: return false
        db.beginTransaction()
        try {
            val batch = queryUploadBatchById(db, batchId) ?: return false
            if (batch.pointIds.isNotEmpty()) {
                // One "?" per point id binds every id separately; three ids give "?,?,?".
                val placeholders = batch.pointIds.joinToString(",") { "?" }
                db.execSQL(
                    "UPDATE userTrackPath SET isUploaded = 1 WHERE id IN ($placeholders)",
                    batch.pointIds.map { (it as Number).toLong() }.toTypedArray(),
                )
            }
            // Marking the points and deleting the batch share one transaction, so either both
            // happen or neither does.
            db.delete("native_track_upload_batch", "batchId = ?", arrayOf(batchId))
            db.setTransactionSuccessful()
            return true
        } finally {
            db.endTransaction()
        }
    }

    @Synchronized
    fun updateDistanceStats(trackId: String, sessionId: String): Map<String, Any?>? {
        val db = openDatabase ?: return null
        val currentRuntime = queryTrackRuntime(db, trackId)
        if (currentRuntime != null) {
            val current = JSONObject(currentRuntime["stateJson"].toString())
            // An already rebuilt, ended or foreign-session runtime is returned as is. This check
            // runs before the transaction starts.
            if (current.optInt("distanceVersion") == 1 ||
                currentRuntime["isEnded"] == 1L || currentRuntime["sessionId"] != sessionId
            ) return currentRuntime
        }
        db.beginTransaction()
        try {
            val track = db.query(
                "userTrack",
                arrayOf("totalAscent", "totalDescent", "maxElevation", "minElevation", "elevationFilterMode", "endTime", "isFinish"),
                "trackId = ?",
                arrayOf(trackId),
                null,
                null,
                null,
                "1",
            ).use { cursor -> if (cursor.moveToFirst()) cursor.readRow() else null } ?: return null
            // A finished track is never recalculated; the current runtime, possibly null, is
            // returned without writes.
            if (track["endTime"] != null || track["isFinish"] == 1L) return currentRuntime
            // MAX over no rows yields NULL, which is read as index 0.
            val autoPoiIndex = db.rawQuery(
                "SELECT MAX(pointIndex) FROM AUTOPOI WHERE trackId = ?",
                arrayOf(trackId),
            ).use { if (it.moveToFirst() && !it.isNull(0)) it.getInt(0) else 0 }
            var distance = 0.0
            var previous: Map<String, Any?>? = null
            var previousBeforeLast: Map<String, Any?>? = null
            var finalElevation: Double? = null
            var hasElevation = false
            // Points are ordered by createTime, with id breaking ties between equal times.
            db.query(
                "userTrackPath", arrayOf("createTime", "longitude", "latitude", "smoothElevation", "elevationState", "section"),
                "trackId = ?", arrayOf(trackId), null, null, "createTime ASC, id ASC",
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val point = cursor.readRow()
                    val lastLatitude = previous?.get("latitude").toDouble()
                    val lastLongitude = previous?.get("longitude").toDouble()
                    val pointLatitude = point["latitude"].toDouble()
                    val pointLongitude = point["longitude"].toDouble()
                    val prevSection = previous?.get("section") ?: 0L
                    val currentSection = point["section"] ?: 0L
                    // Distance is added only between consecutive points in the same section, with
                    // a null section read as 0. Example: for A and B in section 0 and C in section
                    // 1, only the A to B leg counts.
                    if (previous != null && prevSection == currentSection && lastLatitude != null &&
                        lastLongitude != null && pointLatitude != null && pointLongitude != null
                    ) {
                        distance += GeoDistance.distanceMeters(lastLatitude, lastLongitude, pointLatitude, pointLongitude)
                    }
                    val pointState = point["elevationState"] as? Long
                    val elevation = point["smoothElevation"].toDouble()
                    // The elevation anchor is the last smoothElevation whose state is null or 1,
                    // and finding one also unlocks the elevation totals below.
                    if (elevation != null && (pointState == null || pointState == 1L)) {
                        finalElevation = elevation
                        hasElevation = true
                    }
                    previousBeforeLast = previous
                    previous = point
                }
            }
            // previous now holds the last point, previousBeforeLast the one before it
            var state = JSONObject().apply {
                previous?.get("latitude")?.let { put("lastLat", it) }
                previous?.get("longitude")?.let { put("lastLon", it) }
                previous?.get("createTime")?.toString()?.let(::parseTimeMillis)?.let { put("lastTime", it) }
                previous?.get("section")?.let { put("section", it) }
                previousBeforeLast?.get("latitude")?.let { put("previousLat", it) }
                previousBeforeLast?.get("longitude")?.let { put("previousLon", it) }
                previousBeforeLast?.get("createTime")?.toString()?.let(::parseTimeMillis)?.let { put("previousTime", it) }
                putNullable("climb", if (hasElevation) track["totalAscent"] else null)
                putNullable("descent", if (hasElevation) track["totalDescent"] else null)
                putNullable("max", if (hasElevation) track["maxElevation"] else null)
                putNullable("min", if (hasElevation) track["minElevation"] else null)
                put("distance", distance)
                put("autoPoiIndex", autoPoiIndex)
                putNullable("anchor", finalElevation)
                putNullable("elevationFilterMode", track["elevationFilterMode"])
            }
            // An existing runtime keeps its own state; only the distance is replaced
            currentRuntime?.get("stateJson")?.toString()?.let { state = JSONObject(it) }
            // Setting distanceVersion to 1 makes later calls return early instead of rescanning
            // every point.
            state.put("distance", distance).put("distanceVersion", 1)
            // The same distance goes into userTrack, and a missing row throws and rolls back the
            // runtime write.
            updateTrackStats(db, trackId, mapOf("distance" to distance), null)
            // processedSeq is kept from any existing runtime, otherwise 0. isEnded is 0 because
            // ended runtimes returned earlier.
            saveTrackRuntime(db, trackId, sessionId, state.toString(), currentRuntime?.get("processedSeq") as? Long ?: 0L, 0L)
            db.setTransactionSuccessful()
            return queryTrackRuntime(db, trackId)
        } finally {
            db.endTransaction()
        }
    }

    private fun saveTrackRuntime(
        db: SQLiteDatabase,
        trackId: String,
        sessionId: String,
        stateJson: String,
        processedSeq: Long,
        isEnded: Long,
    ) {
        JSONObject(stateJson)
        db.insertWithOnConflict(
            "native_track_runtime",
            null,
            ContentValues().apply {
                put("trackId", trackId)
                put("sessionId", sessionId)
                put("stateJson", stateJson)
                put("processedSeq", processedSeq)
                put("isEnded", isEnded)
                put("updatedAtMs", System.currentTimeMillis())
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    private fun queryTrackRuntime(db: SQLiteDatabase, trackId: String): Map<String, Any?>? =
        db.query(
            "native_track_runtime",
            arrayOf("trackId", "sessionId", "stateJson", "processedSeq", "isEnded", "updatedAtMs"),
            "trackId = ?",
            arrayOf(trackId),
            null,
            null,
            null,
            "1",
        ).use { cursor -> if (cursor.moveToFirst()) cursor.readRow() else null }

    private fun queryTrackContext(db: SQLiteDatabase, trackId: String, uploadNowMs: Long): Map<String, Any?>? =
        db.query(
            "native_track_context",
            arrayOf("offTrack", "offTrackTime", "progressMeters", "updatedAtMs"),
            "trackId = ? AND updatedAtMs >= ?",
            arrayOf(trackId, (uploadNowMs - 15_000L).toString()),
            null,
            null,
            null,
            "1",
        ).use { cursor -> if (cursor.moveToFirst()) cursor.readRow() else null }

    private fun queryUnuploadedPoints(db: SQLiteDatabase, trackId: String, limit: Int): ArrayList<Map<String, Any?>> {
        // SQL filters candidate rows first, and isValidPoint then rejects any that are not finite
        // or have no parseable time. The scan reads at most 1000 rows in id order and stops once
        // limit points are accepted. The length test of 19 matches the yyyy-MM-dd HH:mm:ss form.
        val result = ArrayList<Map<String, Any?>>()
        db.query(
            "userTrackPath",
            arrayOf("id", "createTime", "longitude", "latitude", "smoothElevation", "speed", "section"),
            "trackId = ? AND isUploaded = 0 " +
                "AND smoothElevation IS NOT NULL " +
                "AND smoothElevation > -1.0e300 AND smoothElevation < 1.0e300 " +
                "AND latitude BETWEEN -90.0 AND 90.0 AND longitude BETWEEN -180.0 AND 180.0 " +
                "AND createTime IS NOT NULL AND length(createTime) >= 19 " +
                "AND (elevationState IS NULL OR elevationState > 0)",
            arrayOf(trackId),
            null,
            null,
            "id ASC",
            "1000",
        ).use { cursor ->
            while (cursor.moveToNext() && result.size < limit) {
                val point = cursor.readRow()
                if (point.isValidPoint()) {
                    result.add(point)
                }
            }
        }
        return result
    }

    private fun queryTrackRecord(db: SQLiteDatabase, trackId: String): Map<String, Any?>? =
        db.query(
            "userTrack",
            arrayOf("routeId", "tripId", "isSingle", "isCreated", "isRestartPending"),
            "trackId = ?",
            arrayOf(trackId),
            null,
            null,
            null,
            "1",
        ).use { cursor -> if (cursor.moveToFirst()) cursor.readRow() else null }

    private fun queryOldestUploadBatch(db: SQLiteDatabase, trackId: String): UploadBatch? =
        db.query(
            "native_track_upload_batch",
            arrayOf("batchId", "trackId", "sessionId", "pointIdsJson", "payload", "backfill"),
            "trackId = ?",
            arrayOf(trackId),
            null,
            null,
            "createdAtMs ASC",
            "1",
        ).use { cursor -> if (cursor.moveToFirst()) cursor.readUploadBatch() else null }

    private fun queryUploadBatchById(db: SQLiteDatabase, batchId: String): UploadBatch? =
        db.query(
            "native_track_upload_batch",
            arrayOf("batchId", "trackId", "sessionId", "pointIdsJson", "payload", "backfill"),
            "batchId = ?",
            arrayOf(batchId),
            null,
            null,
            null,
            "1",
        ).use { cursor -> if (cursor.moveToFirst()) cursor.readUploadBatch() else null }

    private fun Cursor.readRow(): Map<String, Any?> = buildMap {
        // Values keep their SQLite storage type: integers become Long, reals Double, text String
        // and blobs ByteArray, while NULL becomes null. Comparisons elsewhere therefore use Long
        // literals such as 1L.
        for (index in 0 until columnCount) {
            val value: Any? = when (getType(index)) {
                Cursor.FIELD_TYPE_INTEGER -> getLong(index)
                Cursor.FIELD_TYPE_FLOAT -> getDouble(index)
                Cursor.FIELD_TYPE_STRING -> getString(index)
                Cursor.FIELD_TYPE_BLOB -> getBlob(index)
                else -> null
            }
            put(getColumnName(index), value)
        }
    }

    private fun Cursor.readUploadBatch(): UploadBatch {
        // Point ids are decoded from the stored JSON array in their original order.
        val pointIds = JSONArray(getString(getColumnIndexOrThrow("pointIdsJson"))).let { array ->
            ArrayList<Long>(array.length()).apply {
                for (index in 0 until array.length()) {
                    add(array.getLong(index))
                }
            }
        }
        val payload = getString(getColumnIndexOrThrow("payload"))
        return UploadBatch(
            getString(getColumnIndexOrThrow("batchId")),
            getString(getColumnIndexOrThrow("trackId")),
            getString(getColumnIndexOrThrow("sessionId")),
            payload,
            pointIds,
            JSONObject(payload).optBoolean("heartbeatOnly", false),
            getInt(getColumnIndexOrThrow("backfill")) != 0,
        )
    }

    private fun Map<String, Any?>.isValidPoint(): Boolean {
        // A non-numeric or non-finite coordinate rejects the point before the range checks.
        val longitude = get("longitude").toFiniteDouble() ?: return false
        val latitude = get("latitude").toFiniteDouble() ?: return false
        return longitude in -180.0..180.0 &&
            latitude in -90.0..90.0 &&
            get("smoothElevation").toFiniteDouble() != null &&
            get("createTime")?.toString()?.let(::parseTimeMillis) != null
    }

    /**
     * Any value that is not a Number, including numeric text, becomes null.
     */
    private fun Any?.toDouble(): Double? = (this as? Number)?.toDouble()

    private fun Any?.toFiniteDouble(): Double? =
        (this as? Number)?.toDouble()?.takeIf { it.isFinite() }

    private fun parseTimeMillis(value: String): Long? =
        runCatching { Instant.parse(value).toEpochMilli() }
            .recoverCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }
            .recoverCatching {
                LocalDateTime.parse(value.replace(' ', 'T'))
                    .atZone(ZoneId.of("Asia/Shanghai"))
                    .toInstant()
                    .toEpochMilli()
            }
            .getOrNull()

    companion object {
        // Each set lists the columns ensureOpen requires in one table; tables may have more
        // columns than these.
        private val userTrackPathColumns = setOf("id", "createTime", "trackId", "speed", "elevation", "longitude", "latitude", "section", "isUploaded", "smoothElevation", "elevationState", "signalStrength", "nativeSessionId", "nativeSeq")
        private val runtimeColumns = setOf("trackId", "sessionId", "stateJson", "processedSeq", "isEnded", "updatedAtMs")
        private val uploadBatchColumns = setOf("batchId", "trackId", "sessionId", "pointIdsJson", "payload", "backfill", "createdAtMs")
        private val userTrackColumns = setOf("trackId", "routeId", "tripId", "isSingle", "isCreated", "isRestartPending", "distance", "totalAscent", "totalDescent", "maxElevation", "minElevation", "elevationFilterMode", "endTime", "isFinish", "userId")
        private val autoPoiColumns = setOf("id", "createTime", "trackId", "longitude", "latitude", "pointIndex")
        private val trackContextColumns = setOf("trackId", "offTrack", "offTrackTime", "progressMeters", "updatedAtMs")
        private val registrationColumns = setOf("trackId", "payload")
        // Lists the only keys commitTrackEvent accepts in its stats map.
        private val trackStatsColumns = setOf(
            "distance", "totalAscent", "totalDescent", "maxElevation", "minElevation", "elevationFilterMode",
        )
    }
}

/**
 * Sent in every new batch body as trackingProtocolVersion.
 */
private const val PROTOCOL_VERSION = 1

/*
 * Records rides into per-ride files in no-backup storage and serves them back as summaries, map
 * previews and GPX exports. Every state change and file access runs on one single-thread executor,
 * so request, session, writer and gate are touched by one thread only, while the volatile fields
 * are also read from callers' threads. start() arms a request, onFix() creates the session on the
 * first accepted fix and appends one JSON line per fix, and stop() or a new start() closes it.
 * init() must run first, because context and directory are lateinit; it also recovers sessions
 * still marked active.
 */
package com.example.motonav

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AtomicFile
import android.util.Xml
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.max
import org.json.JSONObject

object RideRecorder {
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "MotoNav-rides") }
    private val main = Handler(Looper.getMainLooper())
    private lateinit var context: Context
    private lateinit var directory: File

    /**
     * Volatile because the setter and status() use it outside the worker, while queued work reads
     * it on the worker.
     */
    @Volatile private var recordingEnabled = true

    var enabled: Boolean
        get() = recordingEnabled
        set(value) {
            recordingEnabled = value
            // The flag flips at once, so fixes already queued are dropped by onFix; persisting it
            // and closing the session are queued behind them.
            work {
                // commit() is synchronous and returns false on failure, and check turns that into
                // an exception that work() records as a storage error.
                check(context.getSharedPreferences("motonav", 0)
                    .edit().putBoolean("record_rides_v1", value).commit())
                if (!value) finishSession()
                gate = RideTrackMath.Gate()
                // Clearing these lets toggling recording recover from an earlier storage failure.
                failed = false; error = null
            }
        }

    /**
     * Mode and title of the armed ride; while it is null, fixes are ignored, which is how
     * simulation runs stay out of history.
     */
    private var request: Pair<String, String>? = null
    private var session: RideSummary? = null
    private var writer: BufferedWriter? = null
    private var gate = RideTrackMath.Gate()
    private var lastMetadataAt = 0L
    /**
     * Set by work() after any exception, and it blocks further fixes until start() or the enabled
     * setter clears it.
     */
    private var failed = false
    @Volatile private var error: String? = null
    @Volatile private var requestedLabel: String? = null
    @Volatile var live: RideSummary? = null
        private set

    fun init(c: Context) {
        context = c.applicationContext
        directory = File(context.noBackupFilesDir, "ride_tracks")
        // Load the stored flag without writing it back or resetting the session.
        recordingEnabled = context.getSharedPreferences("motonav", 0).getBoolean("record_rides_v1", true)
        // The directory must exist before recover() lists it.
        work { check(directory.isDirectory || directory.mkdirs()); recover() }
    }

    fun start(mode: String, title: String, simulation: Boolean = false) = work {
        // Closing the previous session first makes every start a separate ride; the new ride's
        // files are created only by its first accepted fix.
        finishSession()
        request = if (simulation) null else mode to title.take(120)
        requestedLabel = request?.first
        gate = RideTrackMath.Gate(); failed = false; error = null
    }

    fun stop() = work { request = null; requestedLabel = null; finishSession() }

    fun status(): String {
        val current = live
        return when {
            // An error outranks the disabled state, which outranks live totals.
            error != null -> "轨迹保存失败，请检查手机存储后重新开启记录"
            !enabled -> "轨迹记录已关闭"
            current != null -> "轨迹记录中 · ${distanceText(current.meters)} · ${current.points} 个点"
            requestedLabel != null -> "轨迹记录已开启 · 等待有效定位"
            else -> "轨迹自动记录已开启"
        }
    }

    fun onFix(lat: Double, lng: Double, stamp: Long, wall: Long, accuracy: Double, kmh: Double) = work {
        val req = request ?: return@work
        if (!enabled || failed) return@work
        // 0 = fix rejected, 2 = fix starts a new segment
        val action = gate.offer(lat, lng, stamp, wall, accuracy)
        if (action == 0) return@work
        val time = RideTrackMath.timestamp(stamp, wall)
        if (session == null) {
            // A blank title falls back to the mode, and start and end both begin at the first fix
            // time. The summary is saved as active before any point is written, so recover() can
            // find an interrupted ride.
            val created = RideSummary(UUID.randomUUID().toString(),
                req.second.ifBlank { req.first }, req.first, time, time, 0.0, 0, 0.0, true)
            save(created); val writerFile = pointsFile(created.id)
            val opened = OutputStreamWriter(FileOutputStream(writerFile), Charsets.UTF_8)
            writer = opened as? BufferedWriter ?: BufferedWriter(opened, 8192)
            session = created
        }
        val current = session!!
        // NaN, infinite, negative or above-300 speeds count as 0, so they can't raise maxKmh.
        val speed = kmh.takeIf { it.isFinite() && it in 0.0..300.0 } ?: 0.0
        val updated = current.copy(end = time, meters = current.meters + gate.addedMeters,
            points = current.points + 1, maxKmh = max(current.maxKmh, speed))
        // Each line carries running meters and maxKmh, so recover() can rebuild totals from the
        // last valid line.
        val point = JSONObject().put("lat", lat).put("lng", lng).put("time", time)
            .put("segment", action == 2)
            .put("meters", updated.meters).put("maxKmh", updated.maxKmh)
        // Flushing every line keeps the file complete up to the last fix if the process dies.
        writer!!.write(point.toString()); writer!!.newLine(); writer!!.flush()
        session = updated; live = updated
        // Throttles metadata saves by fix time: after a save at 50 000, the next comes at the
        // first fix timed 60 000 or later.
        if (time - lastMetadataAt >= 10_000) { save(updated); lastMetadataAt = time }
    }

    fun history(callback: (List<RideSummary>, String?) -> Unit) = worker.execute {
        // Runs on the worker directly rather than through work(), so a read failure reaches the
        // callback instead of setting failed.
        val result = runCatching { summaries().sortedByDescending { it.start } }
        main.post { callback(result.getOrDefault(emptyList()), result.exceptionOrNull()?.message) }
    }

    fun preview(id: String, callback: (List<RidePoint>, String?) -> Unit) = worker.execute {
        val result = runCatching {
            val file = pointsFile(id)
            // A first pass counts lines so the stride can limit regular samples to about 2 500.
            val total = file.useLines { it.count() }
            // Ceiling division: 6 000 lines give stride 3, and 2 500 or fewer give 1.
            val stride = max(1, (total + 2499) / 2500)
            val points = ArrayList<RidePoint>()
            var previous: RidePoint? = null
            var ordinal = 0
            file.forEachLine { line ->
                val current = runCatching { point(JSONObject(line)) }.getOrNull() ?: return@forEachLine
                // Segment starts are always kept together with the point before them, so the
                // previous segment's real end is drawn.
                if (current.segment) {
                    val last = previous
                    if (last != null && points.lastOrNull() != last) points += last
                    points += current
                } else if (ordinal % stride == 0) points += current
                ordinal++; previous = current
            }
            // The final point is always added, so the preview ends where the ride did.
            previous?.let { if (points.lastOrNull() != it) points += it }
            points
        }
        main.post { callback(result.getOrDefault(emptyList()), result.exceptionOrNull()?.message) }
    }

    fun delete(id: String, callback: (String?) -> Unit) = worker.execute {
        val result = runCatching {
            // The active ride can't be deleted while its writer is open on the points file.
            check(session?.id != id) { "这条轨迹仍在记录，请先结束导航或巡航" }
            val points = pointsFile(id); val meta = metaFile(id)
            // Missing files count as deleted, so a repeat delete succeeds; points go first, so a
            // failure here leaves the ride listed.
            check(!points.exists() || points.delete()) { "删除轨迹失败" }
            check(!meta.exists() || meta.delete()) { "删除记录失败" }
        }
        main.post { callback(result.exceptionOrNull()?.message) }
    }

    fun export(id: String, uri: Uri, callback: (String?) -> Unit) = worker.execute {
        val result = runCatching {
            writer?.flush()
            val summary = readSummary(metaFile(id))
            // A fresh formatter per export, fixed to UTC with a literal Z, as GPX times expect.
            val timeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            // "wt" truncates an existing document, and a null stream becomes the error message.
            context.contentResolver.openOutputStream(uri, "wt")?.use { output ->
                val serializer = Xml.newSerializer()
                serializer.setOutput(output, "UTF-8")
                serializer.startDocument("UTF-8", true)
                serializer.startTag(null, "gpx").attribute(null, "version", "1.1")
                    .attribute(null, "creator", "MotoNav")
                    .attribute(null, "xmlns", "http://www.topografix.com/GPX/1/1")
                serializer.startTag(null, "trk")
                serializer.startTag(null, "name").text(summary.title).endTag(null, "name")
                // Tracks whether a trkseg is open; the first valid point opens one even without
                // the segment flag.
                var open = false
                pointsFile(id).forEachLine { line ->
                    val point = runCatching { point(JSONObject(line)) }.getOrNull() ?: return@forEachLine
                    if (point.segment || !open) {
                        if (open) serializer.endTag(null, "trkseg")
                        serializer.startTag(null, "trkseg")
                        open = true
                    }
                    // Stored coordinates pass through MapGeo.gcjToWgs before writing, with index 0
                    // as latitude and 1 as longitude.
                    val wgs = MapGeo.gcjToWgs(point.lat, point.lng)
                    serializer.startTag(null, "trkpt")
                        .attribute(null, "lat", "%.7f".format(Locale.US, wgs[0]))
                        .attribute(null, "lon", "%.7f".format(Locale.US, wgs[1]))
                        .startTag(null, "time").text(timeFormat.format(Date(point.time)))
                        .endTag(null, "time").endTag(null, "trkpt")
                }
                if (open) serializer.endTag(null, "trkseg")
                serializer.endTag(null, "trk").endTag(null, "gpx").endDocument(); serializer.flush()
            } ?: throw IllegalStateException("无法写入所选文件")
        }
        main.post { callback(result.exceptionOrNull()?.message) }
    }

    /**
     * Below 1 km whole meters are shown, truncated (999.9 → 999); otherwise kilometers with two
     * decimals (1 234 → 1.23).
     */
    fun distanceText(meters: Double) = if (meters < 1000) "${meters.toInt()} 米"
        else "%.2f 公里".format(Locale.CHINA, meters / 1000)

    fun durationText(millis: Long): String {
        // Negative durations show as 0 minutes; 125 minutes become 2 hours 5 minutes.
        val minutes = millis.coerceAtLeast(0) / 60_000
        return if (minutes < 60) "$minutes 分钟" else "${minutes / 60} 小时 ${minutes % 60} 分钟"
    }

    private fun point(value: JSONObject) = RidePoint(
        value.getDouble("lat"), value.getDouble("lng"), value.getLong("time"),
        value.optBoolean("segment")
    ).also {
        // An invalid coordinate or non-positive time throws, and callers treat that as a skipped
        // line.
        require(RideTrackMath.valid(it.lat, it.lng) && it.time > 0)
    }

    private fun safeId(id: String): String {
        // Only strings that round-trip as canonical UUIDs pass, so an id can't carry path
        // separators into the file names below.
        require(UUID.fromString(id).toString() == id)
        return id
    }

    private fun metaFile(id: String) = File(directory, "${safeId(id)}.json")
    private fun pointsFile(id: String) = File(directory, "${safeId(id)}.jsonl")

    private fun readSummary(file: File): RideSummary {
        val text = AtomicFile(file).openRead().bufferedReader(Charsets.UTF_8).use { it.readText() }
        return RideSummary.from(JSONObject(text))
    }

    /**
     * Only .json metadata files are read, and unreadable ones are dropped.
     */
    private fun summaries(): List<RideSummary> = directory.listFiles { file ->
        file.extension == "json"
    }.orEmpty().mapNotNull { file ->
        val summary = runCatching { readSummary(file) }.getOrNull()
        // The in-memory session replaces its stored copy, which can lag by up to the save
        // throttle.
        if (summary?.id == session?.id) session else summary
    }

    private fun save(summary: RideSummary) {
        val atomic = AtomicFile(metaFile(summary.id))
        // AtomicFile writes a new file and swaps it in on finishWrite, so readers never see
        // half-written metadata.
        val output = atomic.startWrite()
        try {
            output.write(summary.json().toString().toByteArray(Charsets.UTF_8))
            atomic.finishWrite(output)
        } catch (throwable: Exception) {
            atomic.failWrite(output); throw throwable
        }
    }

    private fun finishSession() {
        writer?.close(); writer = null
        // Saved with active = false so recover() leaves it alone.
        session?.let { save(it.copy(active = false)) }
        session = null; live = null; lastMetadataAt = 0
    }

    private fun recover() {
        // Rides still marked active at startup were never finished, so their totals are rebuilt
        // from the point lines.
        summaries().filter { it.active }.forEach { interrupted ->
            var count = 0; var end = interrupted.start; var meters = 0.0; var max = 0.0
            val file = pointsFile(interrupted.id)
            if (file.exists()) file.forEachLine { line ->
                val value = runCatching { JSONObject(line) }.getOrNull() ?: return@forEachLine
                if (runCatching { point(value) }.isFailure) return@forEachLine
                count++; end = value.getLong("time")
                // Because meters and maxKmh are running totals, the last valid line holds the
                // ride's totals.
                meters = value.optDouble("meters", meters); max = value.optDouble("maxKmh", max)
            }
            // A ride with no valid points is removed entirely.
            if (count == 0) {
                file.delete(); metaFile(interrupted.id).delete()
            } else save(interrupted.copy(end = end, meters = meters,
                points = count, maxKmh = max, active = false, interrupted = true))
        }
    }

    /**
     * An exception is recorded instead of ending the thread. The writer and session are dropped
     * without a save, so that ride stays marked active until recover() closes it at the next
     * init().
     */
    private fun work(action: () -> Unit) = worker.execute {
        try {
            action()
        } catch (throwable: Exception) {
            error = "storage"; failed = true
            runCatching { writer?.close() }; writer = null; session = null; live = null
        }
    }
}

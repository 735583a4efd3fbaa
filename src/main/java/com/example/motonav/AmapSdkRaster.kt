package com.example.motonav

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.roundToInt

/**
 * Serialises map captures from an attached Host and turns them into raster packets plus optional
 * preview bitmaps. Host access happens on the main looper, while build runs on a worker thread
 * that blocks until the capture arrives.
 */
object AmapSdkRaster {
    /**
     * Every Host call and every read of host or backgroundProvider goes through this handler, so
     * those fields are only touched on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A fair lock, so builds waiting for the single capture slot acquire it in arrival order.
     */
    private val lease = ReentrantLock(true)
    /**
     * An access-ordered map with removeEldestEntry gives an LRU cache of at most eight 600x600
     * building masks holding 0 or 1. It is only used inside render, which runs while lease is
     * held.
     */
    private val buildingTiles = object : LinkedHashMap<String, ByteArray>(8, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ByteArray>?) = size > 8
    }
    private var host: Host? = null
    private var backgroundProvider: (() -> Host?)? = null
    @Volatile
    var state = "等待地图取图器就绪"
        internal set
    /**
     * Replaces the host without cancelling a capture the previous host may still be running.
     */
    fun attach(value: Host) {
        check(Looper.myLooper() == Looper.getMainLooper())
        host = value
    }
    fun setBackgroundProvider(provider: (() -> Host?)?) {
        check(Looper.myLooper() == Looper.getMainLooper())
        backgroundProvider = provider
    }
    /**
     * Only the currently attached instance is detached; a stale host passed in is ignored.
     */
    fun detach(value: Host) {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (host === value) {
            host = null
            value.cancelCapture()
            state = "地图取图器切换中，已离线的地图仍可继续使用"
        }
    }
    /**
     * Blocking entry point that must not run on the main thread. It returns a RasterResult or
     * throws CancellationException or IOException.
     */
    fun build(
        f: MapGeo.Frame, cx: Double, cy: Double, half: Double,
        makePreview: Boolean = true,
        shouldCancel: () -> Boolean = { false },
        includeBuildings: Boolean = false,
        onBaseReady: ((ByteArray) -> Unit)? = null,
        satellite: Boolean = false,
        style: Int = 1
    ): RasterResult {
        check(Looper.myLooper() != Looper.getMainLooper())
        var locked = false
        // Holds the ended flag of the shot in progress, so the finally block can make a late
        // callback drop its result.
        val active = AtomicReference<AtomicBoolean>()
        // Records which host served the latest shot, so only that host is told to cancel.
        val owner = AtomicReference<Host?>()
        try {
            // Only one capture at a time; keep polling for cancellation while waiting.
            while (!locked) {
                checkCancelled(shouldCancel)
                locked = lease.tryLock(150, TimeUnit.MILLISECONDS)
            }
            return render(
                f, cx, cy, half, makePreview, shouldCancel, includeBuildings,
                onBaseReady, satellite, style, active, owner
            )
        } catch (_: InterruptedException) {
            // Restores the interrupt flag and reports the interrupt as a cancellation.
            Thread.currentThread().interrupt()
            throw CancellationException()
        } finally {
            active.get()?.set(true)
            // Posted to the same handler as captures, so this cancel runs before any later build's
            // capture request. It is skipped if another host was attached meanwhile; with none
            // attached, the shot came from the background provider.
            main.post { owner.get()?.takeIf { host === it || host == null }?.cancelCapture() }
            if (locked) lease.unlock()
        }
    }

    private fun render(
        f: MapGeo.Frame, cx: Double, cy: Double, half: Double,
        makePreview: Boolean, shouldCancel: () -> Boolean,
        includeBuildings: Boolean, onBaseReady: ((ByteArray) -> Unit)?,
        satellite: Boolean, style: Int, active: AtomicReference<AtomicBoolean>,
        owner: AtomicReference<Host?>
    ): RasterResult {
        checkCancelled(shouldCancel)
        // The sample count follows from the half-width. For example, half 1200 gives 2400 / 2.0 =
        // 1200, and a satellite half of 700 gives 1400 / 3.5 = 400. Any other extent fails the
        // require.
        val n = (half * 2 / if (satellite) 3.5 else 2.0).roundToInt()
        require(n == if (satellite) 400 else 1200) { "高德底图采样范围不正确" }
        val x0 = (cx - half).roundToInt()
        // y0 is the top edge because rows run downward from cy + half.
        val y0 = (cy + half).roundToInt()
        val raw = takeShot(active, style, f, satellite, shouldCancel, owner, x0, y0, n, 45000)
        // A capture where every sampled pixel is the same colour is treated as blank.
        val detail = raw.indices.step(7).any { raw[it] != raw[0] }
        if (!detail) throw IOException("高德返回纯色图片，保留当前底图")
        if (satellite) {
            return SatelliteRaster.encode(f, cx, cy, half, raw, shouldCancel)
        }
        // These styles skip pixel classification and building work, and are encoded directly from
        // the capture.
        if (MapStylePolicy.isOriginal(style) || style == MapStylePolicy.MINIMAL || style == MapStylePolicy.TOOOONY_BABY) {
            val indexed = when (style) {
                MapStylePolicy.MINIMAL -> MinimalRoadRaster.indices(raw, n)
                MapStylePolicy.TOOOONY_BABY -> MinimalRoadRaster.coverageIndices(raw, n)
                else -> null
            }
            val encoded = if (MapStylePolicy.isOriginal(style)) {
                OriginalRaster.encode(f, x0, y0, n, raw, shouldCancel)
            } else {
                MapGeo.encodeRaster(
                    f.id, x0, y0, n, n, 2000, indexed!!,
                    if (style == MapStylePolicy.TOOOONY_BABY) SpeedMapTint.palette() else null
                )
            }
            // The packet is validated before onBaseReady sees it, so callers never receive a
            // broken base.
            if (!RasterPacket.valid(encoded, f.id, x0, y0))
                throw IOException("独立风格地图包不完整")
            onBaseReady?.invoke(encoded)
            val pv = 300
            val preview = IntArray(pv * pv) { i ->
                val k = (i / pv * n / pv) * n + (i % pv) * n / pv
                if (indexed == null) raw[k] else if (indexed[k].toInt() == 1) -0x7f7f80 else -0x1000000
            }
            return RasterResult(
                encoded, 1, 0,
                if (makePreview) Bitmap.createBitmap(preview, pv, pv, Bitmap.Config.ARGB_8888) else null,
                null
            )
        }
        // Memoises classifyPixel, so each distinct colour is classified only once.
        val classified = HashMap<Int, Int>()
        val indexed = ByteArray(n * n) { i ->
            classified.getOrPut(raw[i]) { MapGeo.classifyPixel(raw[i], 248) }.toByte()
        }
        val roads = MapGeo.dilateRoads(MapGeo.cleanRaster(indexed, n, n), n, n)
        val base = MapGeo.encodeRaster(f.id, x0, y0, n, n, 2000, roads)
        if (!RasterPacket.valid(base, f.id, x0, y0))
            throw IOException("高德普通底图编码不完整")
        // The base is published before any building work, so the caller can show roads early.
        onBaseReady?.invoke(base)
        var roofs: IntArray? = null
        var complete = false
        var realBuildings: AmapBuildings.Result? = null
        // Building outlines come from four 600x600 captures covering the 1200x1200 area.
        if (includeBuildings) try {
            val marked = raw.copyOf()
            for (ty in 0 until 2) for (tx in 0 until 2) {
                checkCancelled(shouldCancel)
                val tile0 = x0 + tx * 1200
                // Each tile covers 600 samples at 2 units each, so 1200 units. For example, tx 1
                // starts at x0 + 1200, and ty 1 starts 1200 units below y0.
                val tile1 = y0 - ty * 1200
                // The key combines the frame reference with the tile origin, so repeated builds
                // over the same area reuse the cached mask.
                val key = "${f.refLat}_${f.refLng}_${tile0}_$tile1"
                val tile = buildingTiles[key] ?: takeShot(
                    active, style, f, satellite, shouldCancel, owner, tile0, tile1, 600, 9000
                ).map { if (AmapBuildings.marked(it)) 1 else 0 }
                    .let { ByteArray(it.size) { i -> it[i].toByte() } }
                    .also { buildingTiles[key] = it }
                for (j in 0 until 600) for (k in 0 until 600) {
                    if (tile[j * 600 + k].toInt() != 0) {
                        // Tile sample (j, k) lands at row ty × 600 + j, column tx × 600 + k of the
                        // 1200 grid. For example, tx 1, ty 0, j 0, k 5 gives index 605.
                        marked[(ty * 600 + j) * n + tx * 600 + k] = 0xffff00ff.toInt()
                    }
                }
            }
            roofs = marked
            // complete is set only after all four tiles succeed; roofs alone does not mean
            // success.
            complete = true
        } catch (_: IOException) {
            state = "楼块尚未就绪，先显示普通底图"
        } catch (_: IllegalArgumentException) {
            state = "楼块图不完整，先显示普通底图"
        } catch (_: OutOfMemoryError) {
            state = "楼块处理内存不足，先显示普通底图"
        }
        checkCancelled(shouldCancel)
        if (complete) try {
            realBuildings = AmapBuildings.apply(roofs!!, roads, n, n)
        } catch (_: IllegalArgumentException) {
            complete = false
            state = "楼块图层异常，先显示普通底图"
        } catch (_: OutOfMemoryError) {
            complete = false
            state = "楼块处理内存不足，先显示普通底图"
        }
        val preparedBuildings = realBuildings
        val shown = preparedBuildings?.pixels ?: roads
        if (preparedBuildings != null) {
            state = "高德楼块：${preparedBuildings.buildings} 片轮廓（该地图块）"
        }
        // The building layer is encoded with a different size argument than the base, and only
        // when every step above succeeded.
        val candidate = if (complete) MapGeo.encodeRaster(f.id, x0, y0, n, n, 18384, shown) else base
        var displayed = candidate
        // If the building packet fails validation, the plain base is shown instead.
        if (!RasterPacket.valid(candidate, f.id, x0, y0)) {
            displayed = base
            state = "楼块数据过大，先显示普通底图"
        }
        if (!makePreview) return RasterResult(displayed, 1, 0, null, null)
        val pv = 300
        val preview = IntArray(pv * pv)
        val colors = IntArray(pv * pv)
        val palette = intArrayOf(
            -0x232324, -0xcfcfd0, -0xa440a5, -0xb56f27, -0x5f5f60,
            -0x878788, -0x5f5f60, -0x878788
        )
        // The colour preview follows whichever layer was actually encoded, so it matches the
        // displayed packet.
        val previewRoads = if (displayed === candidate) shown else roads
        for (y in 0 until pv) for (x in 0 until pv) {
            val k = (y * n / pv) * n + x * n / pv
            preview[y * pv + x] = (roofs ?: raw)[k]
            colors[y * pv + x] = palette[previewRoads[k].toInt() and 15]
        }
        return RasterResult(
            displayed, 1, 0,
            Bitmap.createBitmap(preview, pv, pv, Bitmap.Config.ARGB_8888),
            Bitmap.createBitmap(colors, pv, pv, Bitmap.Config.ARGB_8888)
        )
    }

    private fun checkCancelled(shouldCancel: () -> Boolean) {
        // Both thread interruption and the caller's callback count as cancellation.
        if (Thread.currentThread().isInterrupted || shouldCancel()) {
            throw CancellationException()
        }
    }

    /**
     * Posts one capture request to the main thread and waits for it in 150 ms slices until timeout
     * milliseconds. The result is then resampled to an n × n grid.
     */
    private fun takeShot(
        active: AtomicReference<AtomicBoolean>,
        style: Int,
        f: MapGeo.Frame,
        satellite: Boolean,
        shouldCancel: () -> Boolean,
        owner: AtomicReference<Host?>,
        x: Int,
        y: Int,
        n: Int,
        timeout: Int
    ): IntArray {
        // Shared by the worker, the posted runnable and the capture callback; compareAndSet lets
        // only the first completion count.
        val ended = AtomicBoolean(false)
        try {
            checkCancelled(shouldCancel)
            active.set(ended)
            val bridge = CountDownLatch(1)
            val shot = AtomicReference<Shot?>()
            // The timeout message is the default; the failure paths below overwrite it.
            val error = AtomicReference("高德取图超时，保留当前地图等待重试")
            main.post {
                // Skips the request if the worker already gave up before the runnable ran.
                if (!ended.get()) {
                    val h = host ?: backgroundProvider?.invoke()
                    owner.set(h)
                    if (h == null) {
                        error.set("地图取图器未就绪，请确认后台服务已开启")
                        ended.set(true); bridge.countDown()
                    } else try {
                        h.capture(f, x, y, n, satellite, style) { value, failure ->
                            if (ended.compareAndSet(false, true)) {
                                shot.set(value)
                                failure?.let { error.set(it) }
                                bridge.countDown()
                            }
                        }
                    } catch (e: Exception) {
                        error.set(e.message ?: "高德取图失败")
                        ended.set(true); bridge.countDown()
                    }
                }
            }
            var waited = 0
            // For example, a 45000 ms timeout allows up to 300 waits of 150 ms, and 9000 ms allows
            // 60. Cancellation is checked on every wait.
            while (!bridge.await(150, TimeUnit.MILLISECONDS)) {
                checkCancelled(shouldCancel)
                waited += 150
                if (waited >= timeout) throw IOException(error.get())
            }
            checkCancelled(shouldCancel)
            // A callback that delivered no shot becomes an IOException carrying the callback's
            // failure text.
            val done = shot.get() ?: throw IOException(error.get())
            done.withoutBuildings?.let { BuildingDifference.mark(it, done.pixels) }
            // Style 13 takes a smooth resample over a vertical span of 2.0 units per sample. The
            // other branch uses 3.5 or 2.0 units per sample, matching the n computed in render.
            return if (style == MapStylePolicy.TOOOONY_BABY) AmapSampleGrid.resampleSmooth(
                done.pixels, done.width, done.height, done.left, done.top,
                done.right, done.bottom, f.lat(y.toDouble()), f.lat(y - n * 2.0), n
            ) else AmapSampleGrid.resample(
                done.pixels, done.width, done.height, done.left, done.top,
                done.right, done.bottom, f.lat(y.toDouble()), f.lat(y - (if (satellite) 3.5 else 2.0) * n), n
            )
        } finally {
            // Always marks the shot ended, so a callback arriving after a timeout or cancellation
            // is ignored.
            ended.set(true)
        }
    }

    class Shot @JvmOverloads constructor(val pixels: IntArray, val width: Int, val height: Int, val left: Double,
               val top: Double, val right: Double, val bottom: Double,
               val withoutBuildings: IntArray? = null)

    /**
     * capture is called on the main thread, and done is expected to be called once with a Shot or
     * a failure message.
     */
    interface Host {
        fun capture(f: MapGeo.Frame, x0: Int, y0: Int, size: Int, satellite: Boolean,
                    style: Int, done: (Shot?, String?) -> Unit)
        fun cancelCapture()
    }
}

/*
 * Keeps an on-disk cache of raster packets for each node of a route plan and fills it from one
 * low-priority daemon thread. start() first scans the cache and reports cached nodes through
 * onReady. It then downloads the first missing node at or after target, wrapping around to the
 * start of the route. read and store lock on the interned directory path, so instances sharing a
 * directory write one at a time.
 */
package com.example.motonav

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlin.math.roundToInt

/** Downloads and caches map tiles along a planned route on a low-priority background thread. */
internal class RouteOfflineMaps(
    private val ctx: Context,
    val frame: MapGeo.Frame,
    val plan: RouteMapPlan,
    private val foregroundBusy: () -> Boolean,
    private val onReady: (RouteMapPlan.Node) -> Unit = {},
    private val buildings: Boolean = false,
    private val style: Int = 1,
) {
    // With a single thread, the scan and the download loop never overlap. As a daemon thread it
    // does not keep the process alive.
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "route-offline").apply { priority = Thread.MIN_PRIORITY; isDaemon = true }
    }
    @Volatile private var closed = false
    // Node index where the search for missing nodes starts. update writes it from other threads,
    // and the loop reads it once per pass.
    @Volatile private var target = 0
    // The path is keyed by style, building flag and frame reference point, so caches for different
    // settings stay apart.
    private val dir = File(ctx.filesDir, "route_maps/${MapStylePolicy.cacheKey(style, buildings)}/${frame.refLat}_${frame.refLng}").also { it.mkdirs() }
    private val ready = BooleanArray(plan.nodes.size)
    @Volatile var status = "沿线离线地图：准备中"
        private set

    // Example: a node at x=5000.4, y=3000.6 maps to 5000_3001.bin.
    private fun file(n: RouteMapPlan.Node) = File(dir, "${n.x.roundToInt()}_${n.y.roundToInt()}.bin")
    private fun baseFile(n: RouteMapPlan.Node) = File(ctx.filesDir,
        "route_maps/amap-sdk-v3/${frame.refLat}_${frame.refLng}/${n.x.roundToInt()}_${n.y.roundToInt()}.bin")
    fun readBase(node: RouteMapPlan.Node): ByteArray? {
        // Plain base files exist only for VICE_CITY. They sit outside dir, so caches with and
        // without buildings share them.
        if (style != MapStylePolicy.VICE_CITY) return null
        val f = baseFile(node)
        return try {
            if (!f.isFile || f.length() !in 17L..480_000L) null else {
                val b = f.readBytes()
                if (!RasterPacket.isBuilding(b) && RasterPacket.valid(b, frame.id,
                        (node.x - RouteMapPlan.HALF).roundToInt(), (node.y + RouteMapPlan.HALF).roundToInt())) b else null
            }
        } catch (_: IOException) { null }
    }
    private fun storeBase(node: RouteMapPlan.Node, bytes: ByteArray) {
        // Only VICE_CITY keeps a plain base. If a valid base already exists, nothing is written, so
        // repeated layer callbacks for one node write it once.
        if (closed || style != MapStylePolicy.VICE_CITY || readBase(node) != null) return
        val valid = RasterPacket.forLegacy(bytes)
        if (!RasterPacket.valid(valid, frame.id, (node.x - RouteMapPlan.HALF).roundToInt(), (node.y + RouteMapPlan.HALF).roundToInt())) throw IOException("普通地图包不完整")
        val out = baseFile(node)
        out.parentFile?.mkdirs()
        if ((out.parentFile?.usableSpace ?: 0L) < 32L shl 20) throw IOException("手机存储空间不足")
        val root = File(ctx.filesDir, "route_maps")
        if (root.walkTopDown().filter { it.isFile }.sumOf { it.length() } > 512L shl 20) throw IOException("离线地图缓存已达 512 MB")
        val temp = File.createTempFile("base-", ".tmp", out.parentFile)
        // The packet is written to a temp file and then renamed, so the final name never holds a
        // partial packet. After a successful rename, the delete finds nothing to remove.
        try { temp.writeBytes(valid); if (!temp.renameTo(out)) throw IOException("普通底图保存失败") }
        finally { temp.delete() }
    }

    // Example: on a 10-node plan, update(-3) sets 0 and update(40) sets 9.
    fun update(index: Int) { target = index.coerceIn(0, plan.nodes.lastIndex) }
    // A packet of the expected kind that fails validation is deleted, so it gets downloaded again.
    // A packet of the other kind is kept but reported as missing.
    fun read(node: RouteMapPlan.Node) = synchronized(dir.path.intern()) {
        val f = file(node)
        try {
            if (f.isFile && f.length() in 17L..480_000L) {
                val bytes = f.readBytes()
                if (buildings == RasterPacket.isBuilding(bytes)) {
                    if (RasterPacket.valid(bytes, frame.id, (node.x - RouteMapPlan.HALF).roundToInt(),
                            (node.y + RouteMapPlan.HALF).roundToInt())) bytes else { f.delete(); null }
                } else null
            } else null
        } catch (_: IOException) { null }
    }
    @Throws(IOException::class)
    fun store(node: RouteMapPlan.Node, bytes: ByteArray) {
        synchronized(dir.path.intern()) {
            if (closed) return
            // In building mode (style 1) the incoming bytes seed the plain base before the kind
            // check. A plain download therefore leaves a usable base even when the check below
            // rejects it.
            if (buildings && readBase(node) == null) storeBase(node, bytes)
            if (buildings != RasterPacket.isBuilding(bytes)) throw IOException("楼块尚未准备完整，普通地图继续显示")
            if (!RasterPacket.valid(bytes, frame.id, (node.x - RouteMapPlan.HALF).roundToInt(), (node.y + RouteMapPlan.HALF).roundToInt())) throw IOException("离线底图校验失败")
            if (dir.usableSpace < 32L shl 20) throw IOException("手机存储空间不足")
            val root = File(ctx.filesDir, "route_maps")
            // 512L shl 20 is 512 MiB. The sum covers the whole route_maps tree, all styles and
            // frames.
            if (root.walkTopDown().filter { it.isFile }.sumOf { it.length() } > 512L shl 20) throw IOException("离线地图缓存已达 512 MB")
            val temp = File.createTempFile("map-", ".tmp", dir)
            try { temp.writeBytes(bytes); if (!temp.renameTo(file(node))) throw IOException("离线地图保存失败") }
            finally { temp.delete() }
        }
    }

    fun start() {
        worker.execute {
            try {
                repeat(ready.size) {
                    if (closed) return@execute
                    ready[it] = read(plan.nodes[it]) != null
                    if (ready[it] || (buildings && readBase(plan.nodes[it]) != null)) onReady(plan.nodes[it])
                }
                var retryAfter = 0L
                while (!closed) {
                    if (foregroundBusy() || System.currentTimeMillis() < retryAfter) {
                        Thread.sleep(250); continue
                    }
                    val start = target
                    // Example: with target 3 and nodes 3 to 5 ready, nothing is found from 3
                    // onward, so the search wraps to the first missing node among 0 to 2.
                    val index = (start..ready.lastIndex).firstOrNull { !ready[it] }
                        ?: (0 until start).firstOrNull { !ready[it] }
                    val done = ready.count { it }
                    if (index == null) { status = "沿线底图已全部离线：$done/${ready.size} 块（2 米/像素）"; return@execute }
                    status = "沿线离线地图：$done/${ready.size} 块，正在下载第 ${index + 1} 块"
                    val node = plan.nodes[index]
                    try { if (read(node) == null) {
                        // The build stops once the instance closes or the foreground is busy. In
                        // building mode, each plain layer is stored and announced before the
                        // building packet arrives.
                        val base = AmapSdkRaster.build(frame, node.x, node.y, RouteMapPlan.HALF, false, { closed || foregroundBusy() },
                            buildings, if (buildings) { { layer: ByteArray -> storeBase(node, layer); onReady(node) } } else null, style = style)
                        if (closed) return@execute
                        store(node, base.bytes)
                    }; ready[index] = true; retryAfter = 0; onReady(node)
                    } catch (_: CancellationException) { Thread.sleep(250)
                    } catch (e: IOException) {
                        // ready stays false, so the same node is retried after 15 s here, or after
                        // 5 s for other failures.
                        status = "沿线离线地图：$done/${ready.size} 块，${e.message}（稍后重试）"; retryAfter = System.currentTimeMillis() + 15_000
                    } catch (_: Exception) {
                        status = "沿线离线地图：$done/${ready.size} 块，下载未完成（稍后重试）"; retryAfter = System.currentTimeMillis() + 5_000
                    }
                }
            } catch (_: InterruptedException) {
            } catch (_: OutOfMemoryError) {
                status = "沿线离线地图：手机内存不足，保留已下载底图"
            }
        }
    }

    // shutdownNow interrupts the worker. A pending sleep then throws InterruptedException, which
    // ends the task silently.
    fun close() { closed = true; worker.shutdownNow() }
}

/*
 * Feeds the round screen's map. It holds the current MapGeo.Frame, whose id goes into every map
 * packet and into the camera points NaviBridge sends, sends the route, and keeps a map square of
 * 1200×1200 samples (2 m each) around the rider fresh. MapCoveragePolicy says when the rider nears
 * the square's edge; the next square is built off the main thread by AmapSdkRaster in the chosen
 * style (prefs "motonav"/"map_style", MapStylePolicy; the original style turns to its night form
 * at night), with buildings carried over from the last square (BuildingContinuity), checked
 * (RasterPacket.valid) and, for the Vice City style, extended last (ViceRaster). LatestMapWork
 * runs only the newest build. Along a route, RouteOfflineMaps keeps the squares of the route's
 * nodes (RouteMapPlan) cached, and a square the cache holds is sent from there.
 *
 * Bulk channels: 7 the route (MapGeo.encodeRoute), 8 the map square; 5 and 6 are the junction
 * image and the cover. Lines: "#m,frame,x,y,bearing" the rider on the map, "#q,frame,x,y" the
 * ghost marker ("#q" hides it), "#N,1" night colours and "#N,0" day colours.
 */
package com.example.motonav

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

object MapFeeder {
    private const val ROUTE_CHANNEL = 7
    private const val MAP_CHANNEL = 8
    private const val HALF = 1200.0
    private const val ROUTE_POINTS = 3000

    /** The delay from phone to screen: guidance distances are cut by speed × this lead. */
    const val leadMs = 1000L

    /**
     * A second marker the screen draws on its map, as [lat, lng]: a "ghost" rider, such as where
     * a simulation or an earlier ride stands. null draws none.
     */
    @Volatile var ghost: DoubleArray? = null

    private val main = Handler(Looper.getMainLooper())
    private val work = LatestMapWork()
    private val snapshots = Ref.IntRef()
    @Volatile private var context: Context? = null
    @Volatile private var frame: MapGeo.Frame? = null
    private var frameCounter = 0
    private var routeKey = ""
    private var plan: RouteMapPlan? = null
    private var routeMaps: RouteOfflineMaps? = null
    private var routeProgress = -1.0
    /** Centre of the square on the screen; null until one is sent. */
    private var centre: RouteMapPlan.Node? = null
    /** The last valid square before its extension, for BuildingContinuity. */
    @Volatile private var lastPacket: ByteArray? = null
    @Volatile private var building = false
    @Volatile private var generation = 0
    private var retryAt = 0L
    private var prepareSeconds = 10.0
    private var lastFailed = false
    private var sentBefore = false
    private var hasLocation = false
    private var night = false
    private var ghostLine = ""

    fun load(ctx: Context) { context = ctx.applicationContext }

    private fun style(): Int {
        val s = context?.getSharedPreferences("motonav", Context.MODE_PRIVATE)
            ?.getInt("map_style", MapStylePolicy.VICE_CITY) ?: MapStylePolicy.VICE_CITY
        val style = MapStylePolicy.normalize(s)
        return if (style == MapStylePolicy.ORIGINAL && night) MapStylePolicy.ORIGINAL_NIGHT else style
    }

    private fun buildings(style: Int) = style == MapStylePolicy.VICE_CITY

    private fun newFrame(lat: Double, lng: Double): MapGeo.Frame {
        frameCounter = frameCounter % 65535 + 1
        return MapGeo.Frame(lat, lng, frameCounter).also { frame = it }
    }

    fun toFrame(lat: Double, lng: Double): IntArray? =
        frame?.let { intArrayOf(it.x(lng).roundToInt(), it.y(lat).roundToInt()) }

    fun frameId(): Int? = frame?.id

    /** A new navigation: the next route or fix opens a new frame, and all map work starts over. */
    @Synchronized
    fun onNaviStart() {
        generation++; work.cancel(); building = false
        routeMaps?.close(); routeMaps = null; plan = null; routeKey = ""; routeProgress = -1.0
        frame = null; centre = null; lastPacket = null
        lastFailed = false; sentBefore = false; retryAt = 0L
        BleLink.cancelBulk(MAP_CHANNEL); BleLink.cancelBulk(ROUTE_CHANNEL)
    }

    /** Sends the route; false while the screen cannot take it, so the caller offers it again. */
    @Synchronized
    fun onRoute(key: String, points: List<DoubleArray>, lights: List<DoubleArray> = emptyList()): Boolean {
        if (!ToooonyLink.isConnected || points.size < 2) return false
        val f = frame ?: newFrame(points[0][0], points[0][1])
        fun flat(list: List<DoubleArray>) = DoubleArray(list.size * 2) { i ->
            if (i % 2 == 0) f.x(list[i / 2][1]) else f.y(list[i / 2][0])
        }
        val xy = flat(points)
        val lightXy = flat(lights)
        BleLink.sendBulk(ROUTE_CHANNEL, f.id, MapGeo.encodeRoute(f.id, xy, ROUTE_POINTS, lightXy.takeIf { it.isNotEmpty() }))
        if (key != routeKey) {
            routeKey = key; routeProgress = -1.0
            routeMaps?.close(); routeMaps = null
            plan = try { RouteMapPlan(xy) } catch (_: IllegalArgumentException) { null }
            val c = context; val p = plan; val style = style()
            if (c != null && p != null && MapStylePolicy.usesBasemap(style)) {
                routeMaps = RouteOfflineMaps(c, f, p, { building }, buildings = buildings(style), style = style).also { it.start() }
            }
        }
        return true
    }

    /** A fix, from any thread: handed to the main thread as a snapshot in frame coordinates. */
    @Synchronized
    fun onLocation(lat: Double, lng: Double, bearing: Float, kmh: Int) {
        if (!RideTrackMath.valid(lat, lng)) return
        val f = frame ?: newFrame(lat, lng)
        val x = f.x(lng); val y = f.y(lat)
        val p = plan
        if (p != null) routeProgress = p.progress(x, y, routeProgress)
        main.post(MapSnapshotDispatch(style(), f.id, p != null,
            Ref.ObjectRef<List<Double>?>().apply { element = listOf(x, y, bearing.toDouble(), kmh.toDouble()) },
            Ref.ObjectRef<List<Double>?>().apply { element = ghost?.let { listOf(f.x(it[1]), f.y(it[0])) } },
            Ref.ObjectRef<List<Double>?>().apply { element = p?.let { listOf(routeProgress) } },
            lat, lng, SystemClock.elapsedRealtime(), snapshots))
    }

    /**
     * The snapshot of one fix, on the main thread. following says whether a route is followed;
     * riderRef holds the rider (x, y, bearing, km/h), ghostRef the ghost (x, y) or null,
     * progressRef the progress along the route or null. counter counts snapshots.
     */
    @Synchronized
    internal fun dispatchSnapshot(
        style: Int, frameId: Int, following: Boolean, riderRef: Ref.ObjectRef<List<Double>?>,
        ghostRef: Ref.ObjectRef<List<Double>?>, progressRef: Ref.ObjectRef<List<Double>?>,
        lat: Double, lng: Double, stamp: Long, counter: Ref.IntRef
    ) {
        val f = frame ?: return
        if (f.id != frameId) return
        val (x, y, bearing, kmh) = riderRef.element ?: return
        counter.element++
        hasLocation = true
        BleLink.send("#m,$frameId,${x.roundToInt()},${y.roundToInt()},${bearing.roundToInt()}")
        val g = ghostRef.element?.let { "#q,$frameId,${it[0].roundToInt()},${it[1].roundToInt()}" } ?: "#q"
        if (g != ghostLine) { ghostLine = g; BleLink.send(g) }
        val p = plan
        val progress = progressRef.element?.get(0)
        if (following && p != null && progress != null) routeMaps?.update(p.target(progress, centre == null))
        if (!MapStylePolicy.usesBasemap(style) || building || !ToooonyLink.isConnected || !BleLink.mapSupported ||
            SystemClock.elapsedRealtime() < retryAt) return
        val c = centre
        if (c != null && !MapCoveragePolicy.shouldRefresh(x - c.x, y - c.y, bearing.toFloat(), kmh.toInt(), false, prepareSeconds)) return
        // The next square sits on the route's node ahead when that still covers the rider.
        val reach = HALF - MapCoveragePolicy.viewRadius(kmh.toInt())
        val node = if (p != null && progress != null) p.nodes[p.target(progress, c == null)]
            .takeIf { max(abs(it.x - x), abs(it.y - y)) < reach } else null
        request(node ?: RouteMapPlan.Node(x, y, 0.0), style, f, lat, lng, stamp)
    }

    private fun request(node: RouteMapPlan.Node, style: Int, f: MapGeo.Frame, lat: Double, lng: Double, stamp: Long) {
        building = true
        val g = ++generation
        val maps = routeMaps?.takeIf { m -> plan?.nodes?.any { it.x == node.x && it.y == node.y } == true }
        val previous = lastPacket
        val c = context
        work.submit {
            try {
                val cached = maps?.read(node)
                val built = cached ?: AmapSdkRaster.build(f, node.x, node.y, HALF, false, { g != generation },
                    buildings(style), style = style).bytes
                if (cached == null && maps != null) try { maps.store(node, built) } catch (_: IOException) {}
                val merged = if (previous != null) BuildingContinuity.merge(built, previous).bytes else built
                val x0 = (node.x - HALF).roundToInt(); val y0 = (node.y + HALF).roundToInt()
                if (!RasterPacket.valid(merged, f.id, x0, y0)) throw IOException("地图包校验失败")
                lastPacket = merged
                val bytes = if (style == MapStylePolicy.VICE_CITY) {
                    val classes = BuildingContinuity.decode(RasterPacket.forLegacy(merged))
                    ViceRaster.append(merged, classes, 1200, 1200, classes) { g != generation }
                } else merged
                if (maps != null && c != null) {
                    main.post(MapFrameDispatch(MAP_CHANNEL, cached != null, c, f, lat, lng, style, node, maps, HALF, g, bytes, stamp))
                } else main.post { deliver(g, f, node, bytes, stamp) }
            } catch (_: CancellationException) {
                main.post { failed(g, false) }
            } catch (_: Exception) {
                main.post { failed(g, true) }
            }
        }
    }

    @Synchronized
    private fun failed(g: Int, error: Boolean) {
        if (g != generation) return
        building = false
        if (error) { lastFailed = true; retryAt = SystemClock.elapsedRealtime() + 10_000 }
    }

    /**
     * A square built along the route, on the main thread. fromCache says whether the route cache
     * held it, node is its centre, maps the route's cache (a replaced route drops it), half its
     * half size in metres, stamp when the build was asked for; lat and lng are the rider's fix then.
     */
    @Synchronized
    internal fun dispatchFrame(
        channel: Int, fromCache: Boolean, context: Context, frame: MapGeo.Frame, lat: Double, lng: Double,
        style: Int, node: RouteMapPlan.Node, maps: RouteOfflineMaps, half: Double, buildGeneration: Int,
        bytes: ByteArray, stamp: Long
    ) {
        if (maps !== routeMaps || channel != MAP_CHANNEL) return
        deliver(buildGeneration, frame, node, bytes, stamp)
    }

    @Synchronized
    private fun deliver(g: Int, f: MapGeo.Frame, node: RouteMapPlan.Node, bytes: ByteArray, stamp: Long) {
        if (g != generation || f !== frame) return
        building = false; lastFailed = false; sentBefore = true; centre = node
        prepareSeconds = ((SystemClock.elapsedRealtime() - stamp) / 1000.0).coerceIn(1.0, 60.0)
        BleLink.sendBulk(MAP_CHANNEL, g and 0xffff, bytes)
    }

    /** Day or night colours, as Brightness decides; the original style is rebuilt in its night form. */
    @Synchronized
    fun applyNight() {
        val n = !Brightness.isDaytimeNow()
        if (n == night) return
        night = n
        BleLink.send("#N,${if (n) 1 else 0}")
        if (MapStylePolicy.isOriginal(style())) { generation++; work.cancel(); building = false; centre = null }
    }

    fun offlineStatus(): String = routeMaps?.status ?: "沿线离线地图：未规划路线"

    fun screenMapStatus(): String = MapLoadStatus.text(
        true, !MapStylePolicy.usesBasemap(style()), ToooonyLink.isConnected, BleLink.mapSupported,
        hasLocation, BleLink.outstanding(MAP_CHANNEL), BleLink.ackedPercent(MAP_CHANNEL), building,
        lastFailed, sentBefore
    )
}

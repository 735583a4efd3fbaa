/*
 * Keeps SDK guidance on an imported AmapShare route. start arms it with the route the planning
 * screen calculated along; onLocation follows the rider's progress on the shared line; when the SDK
 * reroutes for a yaw, the new calculation goes through the shared line's remaining waypoints
 * (AmapShare.waypointsAfter) instead of the SDK's own choice; onCalcDone checks how well the SDK's
 * path now matches the shared one. Every call does nothing while it is not started, and stop can be
 * called any number of times. Calls come on the main thread.
 */
package com.example.motonav

import com.amap.api.navi.AMapNavi
import com.amap.api.navi.model.NaviLatLng

object ShareGuide {
    private var navi: AMapNavi? = null
    private var route: AmapShare.Route? = null
    private var mode = LocalRouting.DRIVE
    private var strategy = 0
    private var progress = 0.0
    private var lat = Double.NaN
    private var lng = Double.NaN
    /** A rerouting calculation is under way; further yaws wait for its result. */
    private var calculating = false

    /** What the last check found, shown on the guidance page; blank while not started. */
    @Volatile var info = ""
        private set

    fun start(navi: AMapNavi, route: AmapShare.Route, mode: Int, strategy: Int) {
        this.navi = navi; this.route = route
        this.mode = LocalRouting.normalize(mode); this.strategy = strategy
        progress = 0.0; lat = Double.NaN; lng = Double.NaN; calculating = false
        info = "沿分享路线导航：${route.startName} → ${route.endName}"
    }

    fun stop() {
        navi = null; route = null; calculating = false
        info = ""
    }

    fun onLocation(lat: Double, lng: Double) {
        val r = route ?: return
        this.lat = lat; this.lng = lng
        // Progress only moves forward along the shared line, from 50 m behind where it was.
        AmapShare.progressNear(r, lat, lng)?.let { progress = maxOf(progress, AmapShare.progressAhead(r, lat, lng, progress - 50)) }
    }

    fun onYaw() {
        val r = route ?: return
        val n = navi ?: return
        if (calculating || lat.isNaN()) return
        // Off the line: pick it up again ahead of the last progress, through its remaining waypoints.
        val from = AmapShare.progressNear(r, lat, lng, 300.0) ?: progress
        val waypoints = if (mode == LocalRouting.BICYCLE) ArrayList() else ArrayList(AmapShare.waypointsAfter(r, from))
        calculating = LocalRouting.calculate(n, mode, NaviLatLng(lat, lng), NaviLatLng(r.endLat, r.endLng), waypoints, strategy)
        info = if (calculating) "偏航：按分享路线剩余 ${waypoints.size} 个途经点重新规划" else "偏航：分享路线重新规划未能发起"
    }

    fun onCalcDone(ok: Boolean) {
        val r = route ?: return
        calculating = false
        if (!ok) { info = "分享路线重新规划失败，沿用导航的路线"; return }
        val path = runCatching { navi?.naviPath?.coordList }.getOrNull().orEmpty()
        val (rate, off) = AmapShare.match(r, path, lat, lng)
        info = "与分享路线重合 ${(rate * 100).toInt()}%，不重合约 $off 米"
    }
}

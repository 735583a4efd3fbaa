/*
 * Wraps one MapFeeder.dispatchFrame call in a Runnable, keeping its thirteen arguments as fields
 * so the call can be queued and run later.
 */
package com.example.motonav

import android.content.Context

/** Forwards the captured frame values to [MapFeeder.dispatchFrame]. */
internal class MapFrameDispatch(
    private val channel: Int,
    private val fromCache: Boolean,
    private val context: Context,
    private val frame: MapGeo.Frame,
    private val lat: Double,
    private val lng: Double,
    private val style: Int,
    private val node: RouteMapPlan.Node,
    private val maps: RouteOfflineMaps,
    private val half: Double,
    private val buildGeneration: Int,
    private val bytes: ByteArray,
    private val stamp: Long,
) : Runnable {
    override fun run() {
        // Fields pass in constructor order. bytes is the caller's array, not a copy.
        MapFeeder.dispatchFrame(channel, fromCache, context, frame, lat, lng, style, node, maps, half, buildGeneration, bytes, stamp)
    }
}

/*
 * Defers one MapFeeder.dispatchSnapshot call by storing its arguments in a Runnable.
 */
package com.example.motonav

import kotlin.jvm.internal.Ref

/** Forwards the captured values to [MapFeeder.dispatchSnapshot]. */
internal class MapSnapshotDispatch(
    private val style: Int,
    private val frameId: Int,
    private val following: Boolean,
    private val riderRef: Ref.ObjectRef<List<Double>?>,
    private val ghostRef: Ref.ObjectRef<List<Double>?>,
    private val progressRef: Ref.ObjectRef<List<Double>?>,
    private val lat: Double,
    private val lng: Double,
    private val stamp: Long,
    private val counter: Ref.IntRef,
) : Runnable {
    override fun run() {
        // The Ref holders are the caller's own objects, so any writes made through them are seen
        // by the code that built this Runnable.
        MapFeeder.dispatchSnapshot(style, frameId, following, riderRef, ghostRef, progressRef, lat, lng, stamp, counter)
    }
}

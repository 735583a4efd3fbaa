/*
 * Defers one MapFeeder.dispatchSnapshot call by storing its arguments in a Runnable.
 */
package com.example.motonav

import kotlin.jvm.internal.Ref

/** Forwards the captured values to [MapFeeder.dispatchSnapshot]. */
internal class MapFeederRunnable6(
    private val mode: Int,
    private val index: Int,
    private val flag: Boolean,
    private val first: Ref.ObjectRef<List<Double>?>,
    private val second: Ref.ObjectRef<List<Double>?>,
    private val third: Ref.ObjectRef<List<Double>?>,
    private val lat: Double,
    private val lng: Double,
    private val stamp: Long,
    private val counter: Ref.IntRef,
) : Runnable {
    override fun run() {
        // The Ref holders are the caller's own objects, so any writes made through them are seen
        // by the code that built this Runnable.
        MapFeeder.dispatchSnapshot(mode, index, flag, first, second, third, lat, lng, stamp, counter)
    }
}

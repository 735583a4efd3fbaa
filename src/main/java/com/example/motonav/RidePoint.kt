/*
 * One recorded fix of a ride track; segment marks the first point after a gap or jump.
 */
package com.example.motonav

data class RidePoint(val lat: Double, val lng: Double, val time: Long, val segment: Boolean)

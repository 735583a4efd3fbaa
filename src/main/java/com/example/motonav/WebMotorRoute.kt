/*
 * Holds one motor route's request, points, steps and totals; the random default key keeps
 * otherwise equal routes unequal.
 */
package com.example.motonav

import java.util.UUID

data class WebMotorRoute(
    val request: MotorRequest,
    val points: List<DoubleArray>,
    val steps: List<MotorStep>,
    val distance: Int,
    val seconds: Int,
    val lights: Int,
    val key: String = "webmotor-" + UUID.randomUUID()
) {
    fun tracker() = MotorTrack(points.toTypedArray())
}

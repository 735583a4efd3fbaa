/*
 * Captures a route, items, coordinates, an activity and two integers, then passes them unchanged
 * to RoutePlanActivity.runRouteLambda when run.
 */
package com.example.motonav

class RoutePlanActivityExternalSyntheticLambda12(
    val route: AmapShare.Route,
    val items: List<*>,
    val x: Double,
    val y: Double,
    val activity: RoutePlanActivity,
    val first: Int,
    val second: Int,
) : Runnable {
    override fun run() {
        RoutePlanActivity.runRouteLambda(route, items, x, y, activity, first, second)
    }
}

/*
 * Captures a shared route, one SDK route's points, the rider's position, an activity, the route's
 * row and the planning generation, then passes them unchanged to RoutePlanActivity.showShareMatch
 * when run.
 */
package com.example.motonav

class ShareRouteMatch(
    val route: AmapShare.Route,
    val points: List<*>,
    val myLat: Double,
    val myLng: Double,
    val activity: RoutePlanActivity,
    val row: Int,
    val generation: Int,
) : Runnable {
    override fun run() {
        RoutePlanActivity.showShareMatch(route, points, myLat, myLng, activity, row, generation)
    }
}

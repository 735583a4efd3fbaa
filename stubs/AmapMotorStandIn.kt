/*
 * Stand-in for the AMap web motorcycle route API (amap-pc-ssr.amap.com/ssr/api/getMotorRoutePlan),
 * answering what WebMotorRoutes.parse reads. Routes are computed from the request: from the start
 * through the waypoints to the end, each leg first along a parallel and then along a meridian (or
 * the other way round for the second route), with a point every 100 m. Each straight stretch is one
 * step; its navi.action is the turn onto the next stretch, found from the two headings. Distances
 * come from the geometry, durations at 36 km/h, one traffic light per 400 m. Start and end closer
 * than 20 m give code 0. RouteLine is also what the AMap share stand-in draws its routes with.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/** A route as straight stretches of [lat, lng] points, with the turn that ends each stretch. */
class RouteLine(stops: List<DoubleArray>, latFirst: Boolean) {
    val stretches = ArrayList<List<DoubleArray>>()

    init {
        for (i in 1 until stops.size) {
            val a = stops[i - 1]; val b = stops[i]
            val corner = if (latFirst) doubleArrayOf(b[0], a[1]) else doubleArrayOf(a[0], b[1])
            for ((from, to) in listOf(a to corner, corner to b)) if (meters(from, to) > 1) stretches += points(from, to)
        }
    }

    val points: List<DoubleArray> get() = stretches.flatMapIndexed { i, s -> if (i == 0) s else s.drop(1) }
    fun length(s: List<DoubleArray>) = (1 until s.size).sumOf { meters(s[it - 1], s[it]) }
    val length: Double get() = stretches.sumOf(::length)

    /** The manoeuvre at the end of stretch i; the last one arrives. */
    fun action(i: Int): String {
        if (i == stretches.lastIndex) return "到达目的地"
        val turn = ((heading(stretches[i + 1]) - heading(stretches[i])) % 360 + 360) % 360
        return when { turn < 30 || turn > 330 -> "直行"; turn < 150 -> "右转"; turn <= 210 -> "掉头"; else -> "左转" }
    }

    /** A name from the stretch's direction and where it runs: 纬 roads east–west, 经 roads north–south. */
    fun road(i: Int): String {
        val s = stretches[i]
        return if (s.first()[0] == s.last()[0]) "纬${(s.first()[0] * 100).roundToInt() % 100}路" else "经${(s.first()[1] * 100).roundToInt() % 100}路"
    }

    companion object {
        fun meters(a: DoubleArray, b: DoubleArray) =
            hypot((b[1] - a[1]) * cos(Math.toRadians((a[0] + b[0]) / 2)) * 111_320.0, (b[0] - a[0]) * 110_574.0)

        private fun heading(s: List<DoubleArray>) =
            Math.toDegrees(atan2((s.last()[1] - s.first()[1]) * cos(Math.toRadians(s.first()[0])), s.last()[0] - s.first()[0]))

        private fun points(a: DoubleArray, b: DoubleArray): List<DoubleArray> {
            val n = maxOf(1, (meters(a, b) / 100).toInt())
            return (0..n).map { doubleArrayOf(a[0] + (b[0] - a[0]) * it / n, a[1] + (b[1] - a[1]) * it / n) }
        }

        fun polyline(s: List<DoubleArray>) = s.joinToString(";") { "%.6f,%.6f".format(java.util.Locale.US, it[1], it[0]) }
    }
}

object AmapMotorStandIn {
    fun handle(ex: HttpExchange) {
        if (ex.requestURI.path != "/ssr/api/getMotorRoutePlan") return WebStandIns.reply(ex, 404, "{}")
        val q = WebStandIns.query(ex)
        val start = doubleArrayOf(q["fromY"]?.toDoubleOrNull() ?: Double.NaN, q["fromX"]?.toDoubleOrNull() ?: Double.NaN)
        val end = doubleArrayOf(q["toY"]?.toDoubleOrNull() ?: Double.NaN, q["toX"]?.toDoubleOrNull() ?: Double.NaN)
        val vias = q["waypoints"].orEmpty().split(';').filter { it.isNotBlank() }
            .map { p -> p.split(',').let { doubleArrayOf(it[1].toDouble(), it[0].toDouble()) } }
        if ((start + end).any { it.isNaN() } || RouteLine.meters(start, end) < 20)
            return WebStandIns.reply(ex, 200, JSONObject().put("code", 0).put("message", "起终点无效或距离过近").toString())
        val data = JSONArray()
        for (latFirst in listOf(false, true)) {
            val line = RouteLine(listOf(start) + vias + listOf(end), latFirst)
            val steps = JSONArray()
            var lights = 0; var seconds = 0
            line.stretches.forEachIndexed { i, s ->
                val meters = line.length(s).roundToInt()
                val light = meters / 400; val duration = meters / 10
                lights += light; seconds += duration
                steps.put(JSONObject().put("instruction", "沿${line.road(i)}行驶 $meters 米后${line.action(i)}")
                    .put("road_name", line.road(i)).put("navi", JSONObject().put("action", line.action(i)))
                    .put("step_distance", meters).put("cost", JSONObject().put("duration", duration).put("traffic_lights", light))
                    .put("polyline", RouteLine.polyline(s)))
            }
            data.put(JSONObject().put("distance", line.length.roundToInt()).put("steps", steps)
                .put("cost", JSONObject().put("duration", seconds).put("traffic_lights", lights)))
        }
        WebStandIns.reply(ex, 200, JSONObject().put("code", 1).put("data", data).toString())
    }
}

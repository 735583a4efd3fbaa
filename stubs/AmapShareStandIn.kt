/*
 * Stand-in for AMap's share links and the route service behind them, answering what AmapShare
 * reads. A link (link()) carries the route kind and both endpoints; surl.amap.com answers it with a
 * redirect to the m.amap.com navigation page, whose address holds shareParam, saddr and daddr. The
 * service endpoints (/service/navigation/motor, driving.json, ride.json) rebuild the route from the
 * endpoints in the request (shareParam, or origin and destination) with RouteLine, in the form each
 * of AmapShare's loaders reads.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLEncoder
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

object AmapShareStandIn {
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** A share link for a motor, car or ride route between two named points. */
    fun link(kind: String, sLat: Double, sLng: Double, sName: String, eLat: Double, eLng: Double, eName: String) =
        "https://surl.amap.com/share?k=$kind&s=${enc("$sLng,$sLat,$sName")}&d=${enc("$eLng,$eLat,$eName")}"

    private fun lngLat(v: String?) = v?.split(',')?.let { doubleArrayOf(it[1].toDouble(), it[0].toDouble()) }

    fun handle(ex: HttpExchange) {
        val q = WebStandIns.query(ex)
        when (ex.requestURI.path) {
            "/share" -> {
                val kind = q["k"] ?: "car"
                val s = lngLat(q["s"])!!; val d = lngLat(q["d"])!!
                // shareParam carries the kind and the endpoints, as the service needs them back.
                val param = "$kind~${s[1]}~${s[0]}~${d[1]}~${d[0]}"
                val mode = mapOf("motor" to "motormap", "ride" to "ridemap").getOrDefault(kind, "carmap")
                WebStandIns.reply(ex, 302, "", location = "https://m.amap.com/navigation/$mode/?shareParam=${enc(param)}" +
                    "&saddr=${enc(q["s"]!!)}&daddr=${enc(q["d"]!!)}")
            }
            "/service/navigation/motor" -> {
                val p = q["shareParam"].orEmpty().split('~')
                val line = RouteLine(listOf(doubleArrayOf(p[2].toDouble(), p[1].toDouble()), doubleArrayOf(p[4].toDouble(), p[3].toDouble())), false)
                val coords = JSONArray(); val segments = JSONArray(); val group = JSONArray()
                var at = 0
                line.stretches.forEachIndexed { i, s ->
                    if (i == 0) s.forEach { coords.put(JSONObject().put("lat", it[0]).put("lon", it[1])) }
                    else s.drop(1).forEach { coords.put(JSONObject().put("lat", it[0]).put("lon", it[1])) }
                    val end = at + s.size - 1
                    segments.put(JSONObject().put("links", JSONArray().put(JSONObject().put("begin_index", at).put("end_index", end))))
                    group.put(JSONObject().put("name", line.road(i)).put("dist", line.length(s).roundToInt()).put("start_id", i).put("count", 1))
                    at = end
                }
                val path = JSONObject().put("coords", coords).put("segments", segments).put("group", group)
                    .put("distance", line.length.roundToInt()).put("travel_time", (line.length / 10).roundToInt())
                    .put("traffic_light_count", (line.length / 400).toInt())
                WebStandIns.reply(ex, 200, JSONObject().put("code", 1).put("isRestoreRoute", true)
                    .put("data", JSONObject().put("paths", JSONArray().put(path))).toString())
            }
            "/service/navigation/driving.json" -> {
                val line = RouteLine(listOf(lngLat(q["origin"])!!, lngLat(q["destination"])!!), false)
                val roads = JSONArray()
                line.stretches.forEachIndexed { i, s ->
                    roads.put(JSONObject().put("name", line.road(i)).put("length", line.length(s).roundToInt()).put("segments",
                        JSONArray().put(JSONObject().put("coor", JSONArray(s.map { JSONArray().put(it[1]).put(it[0]) })))))
                }
                val path = JSONObject().put("path", roads).put("oneRoute", JSONArray(line.points.map { JSONArray().put(it[1]).put(it[0]) }))
                    .put("distance", line.length.roundToInt()).put("drivetime", (line.length / 12).roundToInt())
                    .put("traffic_lights", (line.length / 400).toInt())
                WebStandIns.reply(ex, 200, JSONObject().put("code", 1).put("isRestoreRoute", true).put("path_list", JSONArray().put(path)).toString())
            }
            "/service/navigation/ride.json" -> {
                val line = RouteLine(listOf(lngLat(q["origin"])!!, lngLat(q["destination"])!!), false)
                val steps = JSONArray()
                line.stretches.forEachIndexed { i, s ->
                    steps.put(JSONObject().put("road", line.road(i)).put("distance", line.length(s).roundToInt()).put("polyline", RouteLine.polyline(s)))
                }
                val path = JSONObject().put("steps", steps).put("distance", line.length.roundToInt()).put("duration", (line.length / 4).roundToInt())
                WebStandIns.reply(ex, 200, JSONObject().put("code", 1).put("isRestoreRoute", true)
                    .put("data", JSONObject().put("paths", JSONArray().put(path))).toString())
            }
            else -> WebStandIns.reply(ex, 404, "<html>not found</html>", "text/html")
        }
    }
}

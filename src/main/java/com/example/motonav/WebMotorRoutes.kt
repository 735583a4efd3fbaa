/*
 * Turns a route page link into start, end and via points, then asks the web routing endpoint for
 * motorcycle routes. It also converts the JSON reply into routes, each with one joined point list
 * and per-step index ranges. request reads the link into a MotorRequest, load sends it with the
 * WebView cookies and reads a size-capped body, and parse builds the points and steps. load does
 * blocking network I/O, so Android requires it to run off the main thread; it stops early when the
 * calling thread is interrupted.
 */
package com.example.motonav

import android.net.Uri
import android.webkit.CookieManager
import java.io.ByteArrayOutputStream
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** 把高德网页中的摩托车算路转换为应用内路线。 */
object WebMotorRoutes {
    const val PAGE = "https://www.amap.com/ssr/dir?type=4"
    const val UA = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36"

    /**
     * Any exception from parsing becomes false. All four checks must pass, so an http link,
     * another host or a different type value is rejected.
     */
    fun isPage(url: String) = runCatching {
        val u = Uri.parse(url)
        u.scheme == "https" && u.host == "www.amap.com" && u.path == "/ssr/dir" && u.getQueryParameter("type") == "4"
    }.getOrDefault(false)

    fun request(url: String): MotorRequest {
        require(isPage(url)) { "请在高德网页选择摩托车，设置起终点后再读取；或粘贴 type=4 的完整路线链接。" }
        val u = Uri.parse(url)
        val vLat = u.getQueryParameter("vlat").orEmpty()
        val vLon = u.getQueryParameter("vlon").orEmpty()
        val vName = u.getQueryParameter("vname").orEmpty()
        val names = vName.split("|")
        val latitudes = vLat.split("|")
        val longitudes = vLon.split("|")
        // A blank vlat still splits into one empty string, so both lists have size 1 and the check
        // passes. The blank branch below then handles it. A mix of one blank and one filled value,
        // unequal counts or more than 16 points fails.
        require(vLat.isBlank() == vLon.isBlank() && latitudes.size == longitudes.size && latitudes.size <= 16) { "途经点格式无效" }
        val vias = if (vLat.isBlank()) {
            // With no flat coordinates, an ID list alone is refused. Otherwise the nested via[i]
            // parameters are read in order.
            require(u.getQueryParameter("vid").isNullOrBlank()) { "途经点只有 ID，缺少坐标；请在网页加载完成后重新读取。" }
            val nested = ArrayList<MotorPoint>()
            for (i in 0 until 16) {
                // Reading stops at the first missing index. For example, if via[0] and via[2]
                // exist but via[1] does not, only via[0] is kept.
                val raw = u.getQueryParameter("via[$i][lnglat]") ?: break
                // The nested value is "lng,lat", so index 1 is latitude.
                val pos = raw.split(",")
                val lat = pos.getOrNull(1)?.toDoubleOrNull()
                val lng = pos.getOrNull(0)?.toDoubleOrNull()
                require(lat != null && lng != null && MotorTrack.valid(lat, lng)) { "途经点坐标无效" }
                nested.add(MotorPoint(lat, lng, u.getQueryParameter("via[$i][name]").orEmpty(), u.getQueryParameter("via[$i][id]").orEmpty()))
            }
            // At most indices 0 to 15 are read, so an entry at index 16 is rejected rather than
            // silently dropped.
            require(u.getQueryParameter("via[16][lnglat]") == null) { "途经点过多" }
            nested
        } else latitudes.indices.map { i ->
            val lat = latitudes[i].toDoubleOrNull()
            val lng = longitudes[i].toDoubleOrNull()
            require(lat != null && lng != null && MotorTrack.valid(lat, lng)) { "途经点坐标无效" }
            // vname may list fewer names than coordinates; points without a name get an empty one.
            MotorPoint(lat, lng, names.getOrNull(i).orEmpty())
        }
        return MotorRequest(point(u, "f"), point(u, "d"), vias)
    }

    private fun point(u: Uri, prefix: String): MotorPoint {
        // The nested from[...] or to[...] form is tried first, then the flat form. For example,
        // prefix "d" reads to[lnglat] before dlat and dlon. Latitude and longitude fall back
        // separately.
        val key = if (prefix == "f") "from" else "to"
        val sourceParts = u.getQueryParameter("$key[lnglat]")?.split(",")
        val lat = sourceParts?.getOrNull(1)?.toDoubleOrNull() ?: u.getQueryParameter("${prefix}lat")?.toDoubleOrNull()
        val lng = sourceParts?.getOrNull(0)?.toDoubleOrNull() ?: u.getQueryParameter("${prefix}lon")?.toDoubleOrNull()
        require(lat != null && lng != null && MotorTrack.valid(lat, lng)) { "网页链接缺少有效起终点坐标，请在网页完整选定起点和终点。" }
        return MotorPoint(lat, lng, u.getQueryParameter("$key[name]") ?: u.getQueryParameter("${prefix}name").orEmpty(), u.getQueryParameter("$key[id]") ?: u.getQueryParameter("${prefix}id").orEmpty())
    }

    fun load(request: MotorRequest): List<WebMotorRoute> {
        require(MotorTrack.valid(request.start.lat, request.start.lng) && MotorTrack.valid(request.end.lat, request.end.lng)) { "起终点坐标无效" }
        // This is checked before any connection is opened, so a cancelled task makes no request.
        if (Thread.currentThread().isInterrupted) throw InterruptedIOException("规划已取消")
        val query = Uri.parse("https://amap-pc-ssr.amap.com/ssr/api/getMotorRoutePlan").buildUpon()
            // 注意这里不是 lat/lng：网页接口按“横轴 fromX=经度，纵轴 fromY=纬度”传参。
            .appendQueryParameter("fromX", request.start.lng.toString())
            .appendQueryParameter("fromY", request.start.lat.toString())
            .appendQueryParameter("toX", request.end.lng.toString())
            .appendQueryParameter("toY", request.end.lat.toString())
        if (request.start.id.isNotBlank()) query.appendQueryParameter("originid", request.start.id)
        if (request.end.id.isNotBlank()) query.appendQueryParameter("destinationid", request.end.id)
        if (request.vias.isNotEmpty()) {
            // waypoints 格式为“经度,纬度;经度,纬度”。
            query.appendQueryParameter("waypoints", request.vias.joinToString(";") { "${it.lng},${it.lat}" })
        }
        val uri = query.build()
        val conn = URL(uri.toString()).openConnection() as HttpURLConnection
        return try {
            // Redirects are not followed, so a redirect returns a non-200 code and fails the check
            // below.
            conn.connectTimeout = 15000; conn.readTimeout = 20000; conn.instanceFollowRedirects = false
            conn.setRequestProperty("User-Agent", UA)
            conn.setRequestProperty("Referer", "https://www.amap.com/")
            // 使用系统 WebView 已保存的 Cookie，并回写响应中的 Set-Cookie。
            val cookies = CookieManager.getInstance()
            cookies.getCookie(uri.toString())?.takeIf { it.isNotBlank() }?.let { conn.setRequestProperty("Cookie", it) }
            // Reading responseCode sends the request. Set-Cookie headers are stored and flushed
            // before the status checks, so cookies from error replies are kept too.
            val code = conn.responseCode
            conn.headerFields.filterKeys { it?.equals("Set-Cookie", true) == true }.values.forEach { values ->
                values.orEmpty().forEach { cookies.setCookie(uri.toString(), it) }
            }
            cookies.flush()
            if (code == 401 || code == 403) throw IllegalArgumentException("高德要求登录或网页验证")
            if (code == 429) throw IllegalArgumentException("请求较频繁，请稍后再试")
            require(code == 200) { "高德网页算路失败（HTTP ${conn.responseCode}），请在网页重试。" }
            val bytes = conn.inputStream.use { input ->
                val output = ByteArrayOutputStream(); val buffer = ByteArray(8192)
                while (true) {
                    if (Thread.currentThread().isInterrupted) throw InterruptedIOException("规划已取消")
                    val read = input.read(buffer); if (read < 0) break
                    // The size limit is checked before each write, so the buffer never grows past
                    // 8 MiB. The interrupt flag is checked once per chunk.
                    if (output.size() + read > 8 * 1024 * 1024) throw IllegalArgumentException("路线数据过大")
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            require(bytes.size <= 8 * 1024 * 1024) { "路线数据过大" }
            parse(String(bytes, Charsets.UTF_8), request)
        }
        finally { conn.disconnect() }
    }

    fun parse(text: String, request: MotorRequest): List<WebMotorRoute> {
        // A reply that is not JSON, such as an HTML verification page, becomes an
        // IllegalStateException.
        val root = try { JSONObject(text) } catch (e: Exception) { error("高德返回了验证页或无效数据，请回网页检查。") }
        // Any code other than 1 fails, and the server message is cut to 160 characters.
        if (root.optInt("code") != 1) throw IllegalArgumentException("摩托车算路失败：" + root.optString("message", "服务未说明原因").take(160))
        val paths = root.optJSONArray("data") ?: throw IllegalStateException("网页没有返回摩托车路线")
        require(paths.length() in 1..10) { "网页未返回有效路线" }
        return (0 until paths.length()).map { p ->
            val item = paths.getJSONObject(p)
            val rawSteps = item.optJSONArray("steps") ?: error("路线缺少转向指令")
            require(rawSteps.length() in 1..10000) { "路线分段无效" }
            val points = ArrayList<DoubleArray>()
            val steps = ArrayList<MotorStep>()
            for (i in 0 until rawSteps.length()) {
                val s = rawSteps.getJSONObject(i)
                // A step starts at the previous step's last point, because the shared boundary
                // point is dropped as a duplicate. For example, if step 1 ends at index 9 and step
                // 2's polyline begins with that same coordinate, step 2 covers index 9 through its
                // last point. The first step starts at 0.
                val start = (points.size - 1).coerceAtLeast(0)
                val line = s.optString("polyline")
                require(line.isNotBlank()) { "第 ${i + 1} 段缺少路线坐标" }
                line.split(";").forEach { pair ->
                    val xy = pair.split(",")
                    val lng = xy.getOrNull(0)?.toDoubleOrNull()
                    val lat = xy.getOrNull(1)?.toDoubleOrNull()
                    require(lat != null && lng != null && MotorTrack.valid(lat, lng)) { "路线坐标无效" }
                    // 只跳过与上一点完全相同的重复点。
                    val last = points.lastOrNull()
                    // Only exact equality counts as a duplicate; nearby points are all kept.
                    if (last != null && last[0] == lat && last[1] == lng) return@forEach
                    // The limit is checked before adding, so a route holds at most 150000 points.
                    require(points.size < 150000) { "路线坐标过多" }
                    // 相邻坐标相距 5 公里及以上视为折线断点。
                    require(last == null || MotorTrack.distance(last[0], last[1], lat, lng) < 5000.0) { "路线坐标不连续" }
                    points.add(doubleArrayOf(lat, lng))
                }
                val cost = s.optJSONObject("cost")
                // The step covers the point range start through points.lastIndex. Missing text
                // fields become empty and missing numbers become 0.
                steps.add(MotorStep(s.optString("instruction"), s.optString("road_name"), s.optJSONObject("navi")?.optString("action").orEmpty(), s.optInt("step_distance"), cost?.optInt("duration") ?: 0, cost?.optInt("traffic_lights") ?: 0, start, points.lastIndex))
            }
            val cost = item.optJSONObject("cost")
            // Route distance, duration and traffic lights default to 0 when absent, and tracker()
            // is called on each route as it is built.
            WebMotorRoute(request, points, steps, item.optInt("distance"), cost?.optInt("duration") ?: 0, cost?.optInt("traffic_lights") ?: 0).also { it.tracker() }
        }
    }
}

/*
 * Turns pasted text containing an Amap share link into a Route. load finds the link, and resolve
 * follows redirects one hop at a time. On each URL and page, parse looks for the start, end,
 * shareParam, mode and route index. A mode-specific loader then asks the Amap web route service
 * for that shared route and builds the whole polyline plus per-road pieces. Points are always
 * stored as [lat, lng], even where the service or share fields give longitude first. An imported
 * Route then feeds the progress, waypoint and match helpers, which all measure metres along
 * Route.cum. load and resolve overwrite the shared info and lastUrl on every call.
 */
package com.example.motonav

import android.net.Uri
import android.util.Log
import com.amap.api.navi.model.NaviLatLng
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * 导入高德分享链接并还原原路线形状。
 *
 * 支持驾车、自行车、摩托车分享。链接（或跳转后的页面）里可能带：
 *  - __r / r 参数：逗号分隔的字段，[0][1]起点纬经度 [2]起点名
 *    [3][4]终点纬经度 [5]终点名 [7]路线类型 [8]选中的路线序号 [12]shareParam
 *  - shareParam 参数，起终点在 saddr / daddr 里（经度,纬度,名称）
 *  - amapuri://route/plan 或 androidamap://route 原生 URI：t=3 的骑行 URI
 *    只带起终点，导入后需重新规划
 */
object AmapShare {

    /**
     * One road piece: length is the service's own figure, pts are [lat, lng] points and may be
     * empty.
     */
    class Road(val name: String, val length: Int, val pts: List<DoubleArray>)

    /**
     * pts is the deduplicated whole polyline used for progress and matching; roads are used only
     * for waypoint placement. When endpointsOnly is true, pts may hold only start and end, and the
     * route has to be replanned rather than followed.
     */
    class Route(
        val startName: String,
        val startLat: Double, val startLng: Double,
        val endName: String,
        val endLat: Double, val endLng: Double,
        val pts: List<DoubleArray>,
        val roads: List<Road>,
        val distance: Int,
        val timeS: Int,
        val lights: Int,
        val restored: Boolean,
        val kind: String = "驾车",
        val endpointsOnly: Boolean = false,
    ) {
        /**
         * Only loadRide produces this kind.
         */
        val isTravel: Boolean get() = kind == "自行车"
        /**
         * Built once on first use and has the same size as pts, which progress and pointAt rely on
         * when they read cum[i + 1]. cum[0] is 0. Example: three points 100 m and then 50 m apart
         * give [0, 100, 150].
         */
        val cum: DoubleArray by lazy {
            val c = DoubleArray(pts.size)
            for (i in 1 until pts.size) {
                c[i] = c[i - 1] + distM(
                    pts[i - 1][0], pts[i - 1][1], pts[i][0], pts[i][1])
            }
            c
        }
        /**
         * Route length in metres; an empty route gives 0.
         */
        val total: Double get() = if (cum.isEmpty()) 0.0 else cum[cum.size - 1]
        // 导入来源：
        //  - sourceUrl：用户给的分享链接
        //  - nativeUri：可直接打开高德 App 的原生 URI（取不到时为空）
        //  - importNote：导入时要告诉用户的说明
        var sourceUrl: String = ""
            /**
             * load fills this with the link found in the text, not with the final redirected URL.
             */
            internal set
        var nativeUri: String = ""
            internal set
        /**
         * Only loadCar's verification fallback sets this; otherwise it stays empty.
         */
        var importNote: String = ""
            internal set
    }

    /**
     * Sent as the User-Agent on every request made by get.
     */
    private const val UA =
        "Mozilla/5.0 (Linux; Android 14; Pixel 7) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36"

    @Volatile var info = "还未导入分享路线"
        private set
    // 最后一次尝试打开的 URL：解析失败时写进错误信息
    private var lastUrl = ""

    /** 从一段文字里提取高德分享链接。 */
    fun findUrl(text: String?): String? {
        // Null, empty or whitespace-only text has no link.
        if (text.isNullOrBlank()) return null
        // The match stops at whitespace, quotes, angle brackets and common full-width punctuation,
        // so Chinese text pasted right after the link is left out. Only the first link in the text
        // is used.
        return Regex("""https?://[A-Za-z0-9.\-]*amap\.com/[^\s，。、"'<>）)]+""")
            .find(text)?.value
    }

    /** 解析链接并读取原路线。失败抛出 Exception（msg 给用户看）。 */
    fun load(text: String): Route {
        // Every failure passes through the catch below, so info always ends as a readable line
        // before the exception reaches the caller.
        try {
            info = "正在解析高德分享链接"
            val url = findUrl(text) ?: throw Exception("没找到高德的分享链接")
            // resolve may make up to ten requests. When it finds nothing, the error quotes at most
            // 1500 characters of the last URL it tried.
            val p = resolve(url)
                ?: throw Exception("链接里没找到路线信息" +
                    "（可能不是路线分享，或者链接已过期）" +
                    "\n最后打开的是：" + lastUrl.take(1500))

            // The checks are substring tests in this order; a mode such as motormap matches the
            // first branch. A non-empty mode with none of these words is rejected.
            val route = when {
                p.mode.contains("motor") -> loadMotor(p)
                p.mode.contains("ride")  -> loadRide(p)
                // 没有模式信息时缺省按驾车处理
                p.mode.isEmpty() || p.mode.contains("car") -> loadCar(p)
                else -> throw Exception("暂不支持这类分享路线：${p.mode}")
            }
            route.sourceUrl = url
            // Empty unless parse matched the link URL itself, not a fetched page.
            route.nativeUri = p.nativeUri
            info = if (route.endpointsOnly) {
                "已读取${route.kind}起终点，需重新规划"
            } else {
                "已还原${route.kind}路线：" + route.pts.size + " 个坐标点"
            }
            Log.i("MotoNavShare", info)
            return route
        } catch (e: Exception) {
            // Only the first line is kept, because some messages carry a second line with the last
            // URL or retry advice.
            info = e.message?.lineSequence()?.firstOrNull() ?: "分享路线导入失败"
            Log.w("MotoNavShare", info)
            // Rethrown unchanged, so the caller still gets the full multi-line message.
            throw e
        }
    }

    /** 高德接口返回 code != 1 时抛错，带上服务给的原因。 */
    private fun checkRouteResponse(resp: JSONObject, kind: String) {
        // optInt gives 0 when code is missing, so a response without it counts as a failure.
        val code = resp.optInt("code")
        if (code == 1) return
        // Takes the first non-blank reason among the three field names. The literal text null is
        // skipped as well, because optString turns a JSON null into that text.
        val reason = listOf("message", "msg", "info")
            .map { resp.optString(it) }
            .firstOrNull { it.isNotBlank() && it != "null" }
            ?: "服务未说明原因"
        // The service's reason is cut to 200 characters.
        throw Exception("高德未能还原${kind}原路线（$code）：${reason.take(200)}" +
            "\n请重新在高德中分享这条路线后重试。")
    }

    // ---- 摩托车：接口直接给 coords 坐标 + group 分段 ----

    private fun loadMotor(p: Share): Route {
        // shareParam is URL-encoded, and each request gets a fresh random uuid.
        val url = "https://m.amap.com/service/navigation/motor?shareParam=" +
            URLEncoder.encode(p.share, "UTF-8") + "&uuid=${UUID.randomUUID()}"
        // Nothing is caught here: HTTP errors, HTML instead of JSON, and verification pages all
        // reach load.
        val resp = get(url).second
        val j = JSONObject(resp)
        checkRouteResponse(j, "摩托车")

        val paths = j.optJSONObject("data")?.optJSONArray("paths")
            ?: throw Exception("高德返回的数据里没有路线")
        if (paths.length() == 0) throw Exception("高德返回的路线是空的")
        // pathIdx 选具体哪条路线；越界退回 0
        val pl = paths.optJSONObject(
            if (p.pathIdx in 0 until paths.length()) p.pathIdx else 0)
            ?: throw Exception("高德返回的数据里没有路线")

        val all = ArrayList<DoubleArray>()
        val co = pl.optJSONArray("coords")
        if (co != null) {
            for (i in 0 until co.length()) {
                val c = co.optJSONObject(i) ?: continue
                // Each coords entry is an object with lat and lon, stored as [lat, lon].
                all.add(doubleArrayOf(c.optDouble("lat"), c.optDouble("lon")))
            }
        }
        if (all.size < 2) throw Exception("路线是空的")

        // group 把路线切成「路名 + start_id 往后 count 段」；用 segments[start_id]
        // 的 begin_index/end_index 把段定位到 coords 上
        val segs = pl.optJSONArray("segments")
        val roads = ArrayList<Road>()
        val gr = pl.optJSONArray("group")
        if (gr != null) {
            for (i in 0 until gr.length()) {
                val g = gr.optJSONObject(i) ?: continue
                // A missing start_id gives -1; segRange then returns null and the group is
                // skipped.
                val s0 = g.optInt("start_id", -1)
                // With no count, a group covers only its start segment.
                val n = g.optInt("count", 1)
                val a = segRange(segs, s0) ?: continue
                // If the last segment of the group cannot be located, the first segment's range is
                // used on its own.
                val b = segRange(segs, s0 + n - 1) ?: a
                // Indices are clamped into coords, and the end is kept at or after from, so
                // subList is never reversed. Example: begin 5 and end 12 with 10 coords give
                // points 5 through 9.
                val from = a[0].coerceIn(0, all.size - 1)
                val to = b[1].coerceIn(from, all.size - 1)
                // toList copies the slice, so the Road does not keep a view into all.
                roads.add(Road(g.optString("name"), g.optInt("dist"),
                    all.subList(from, to + 1).toList()))
            }
        }

        // Road points come from the raw coords, while pts is deduplicated, so road pieces may
        // repeat points.
        return Route(p.sName, p.sLat, p.sLng, p.eName, p.eLat, p.eLng,
            dedup(all), roads,
            pl.optInt("distance"), pl.optInt("travel_time"),
            pl.optInt("traffic_light_count"),
            j.optBoolean("isRestoreRoute", false), "摩托车", false)
    }

    /** links 里提供首尾 link 的坐标点序号，供 coords 分段使用。 */
    private fun segRange(segs: JSONArray?, si: Int): IntArray? {
        // Returns [begin_index of the segment's first link, end_index of its last link]. It
        // returns null if the segment array, the segment, its links or either index is missing, or
        // if the end comes before the begin.
        if (segs == null) return null
        val links = segs.optJSONObject(si)?.optJSONArray("links") ?: return null
        if (links.length() == 0) return null
        val b = links.optJSONObject(0)?.optInt("begin_index", -1) ?: -1
        val e = links.optJSONObject(links.length() - 1)?.optInt("end_index", -1) ?: -1
        return if (b >= 0 && e >= b) intArrayOf(b, e) else null
    }

    // ---- 驾车：接口给出逐条路的形状和整条折线 ----

    private fun loadCar(p: Share): Route {
        // Origin and destination are sent as lng,lat.
        val url = "https://m.amap.com/service/navigation/driving.json" +
            "?origin=${p.sLng},${p.sLat}&originid=&origintype=" +
            "&destination=${p.eLng},${p.eLat}&destinationid=&destinationtype=" +
            "&waypoints=&strategy=10&shareParam=" +
            URLEncoder.encode(p.share, "UTF-8") + "&uuid=${UUID.randomUUID()}"
        // Only WebVerificationRequired is handled here; every other failure from get still reaches
        // load.
        val resp = try {
            get(url).second
        } catch (_: WebVerificationRequired) {
            // 接口只返回了网页安全验证页。端点本身可信，可让用户
            // 按终点重新规划；但不能把重规划路线冒充成原分享路线。
            val route = Route(
                p.sName, p.sLat, p.sLng, p.eName, p.eLat, p.eLng,
                listOf(doubleArrayOf(p.sLat, p.sLng), doubleArrayOf(p.eLat, p.eLng)),
                emptyList(), 0, 0, 0, false, "驾车", true,
            )
            route.importNote =
                "高德网页要求安全验证，暂时无法读取原路线。可导入起终点重新规划驾车路线，" +
                    "但可能与原先选中的路线不同。"
            // Returns before any JSON parsing, with restored set to false and zero distance, time
            // and lights.
            return route
        }
        val j = JSONObject(resp)
        checkRouteResponse(j, "驾车")

        // The routes sit in top-level path_list here, unlike the data.paths used by the motor and
        // ride loaders.
        val paths = j.optJSONArray("path_list")
            ?: throw Exception("高德返回的数据里没有路线")
        val pl = paths.optJSONObject(
            if (p.pathIdx in 0 until paths.length()) p.pathIdx else 0)
            ?: throw Exception("高德返回的数据里没有路线")

        val roads = ArrayList<Road>()
        val all = ArrayList<DoubleArray>()
        // path 是逐条路的形状
        val pa = pl.optJSONArray("path")
        if (pa != null) for (i in 0 until pa.length()) {
            val r = pa.optJSONObject(i) ?: continue
            val rp = ArrayList<DoubleArray>()
            val segs = r.optJSONArray("segments")
            if (segs != null) for (k in 0 until segs.length()) {
                val coor = segs.optJSONObject(k)?.optJSONArray("coor") ?: continue
                for (m in 0 until coor.length()) {
                    val c = coor.optJSONArray(m) ?: continue
                    // Each coor entry is [lng, lat], so the two values are swapped.
                    rp.add(doubleArrayOf(c.optDouble(1), c.optDouble(0)))
                }
            }
            roads.add(Road(r.optString("name"), r.optInt("length"), rp))
        }
        // oneRoute 就是整条线的最终折线
        val one = pl.optJSONArray("oneRoute")
        if (one != null) for (i in 0 until one.length()) {
            val c = one.optJSONArray(i) ?: continue
            all.add(doubleArrayOf(c.optDouble(1), c.optDouble(0)))
        }
        // Without oneRoute, the polyline is the road pieces joined end to end. A shared joint
        // point repeats, and dedup below drops it.
        if (all.isEmpty()) {
            for (r in roads) all.addAll(r.pts)
        }
        if (all.size < 2) throw Exception("路线是空的")

        // 红绿灯数有两种字段名，都试一下
        val lights = pl.optInt("traffic_lights", pl.optInt("trafficlights", 0))
        // The road pieces keep their own points; only the whole line is deduplicated.
        return Route(p.sName, p.sLat, p.sLng, p.eName, p.eLat, p.eLng,
            dedup(all), roads,
            pl.optInt("distance"), pl.optInt("drivetime"), lights,
            j.optBoolean("isRestoreRoute", false), "驾车", false)
    }

    // ---- 骑行：每一步给出 "经度,纬度;经度,纬度" 形式的 polyline ----

    private fun loadRide(p: Share): Route {
        // This catches electric-bike shares found through the r or shareParam forms. Native URIs
        // are already rejected inside parse.
        if (p.rideType == "elebike") {
            throw Exception("暂不支持电瓶车分享，请选择驾车、自行车或摩托车路线")
        }
        // The request always asks for a bike route.
        val query = "origin=${p.sLng},${p.sLat}&destination=${p.eLng},${p.eLat}" +
            "&rideType=bike"
        val url = "https://m.amap.com/service/navigation/ride.json?$query" +
            "&shareParam=${URLEncoder.encode(p.share, "UTF-8")}&uuid=${UUID.randomUUID()}"
        val j = JSONObject(get(url).second)
        val kind = "自行车"
        checkRouteResponse(j, kind)

        val paths = j.optJSONObject("data")?.optJSONArray("paths")
            ?: throw Exception("高德返回的数据里没有骑行路线")
        val path = paths.optJSONObject(if (p.pathIdx in 0 until paths.length()) p.pathIdx else 0)
            ?: throw Exception("高德返回的骑行路线是空的")
        val all = ArrayList<DoubleArray>()
        val roads = ArrayList<Road>()
        // Turns "lng,lat" into [lat, lng]. Missing, non-numeric or out-of-range values give null,
        // so a bad point is dropped instead of failing the import. Example: "116.4,39.9" gives
        // [39.9, 116.4], and "abc,39.9" gives null.
        fun pt(s: String): DoubleArray? {
            val p = s.split(",")
            val lng = p.getOrNull(0)?.toDoubleOrNull()
            val lat = p.getOrNull(1)?.toDoubleOrNull()
            return if (lat == null || lng == null ||
                lat !in -90.0..90.0 || lng !in -180.0..180.0
            ) null else doubleArrayOf(lat, lng)
        }
        // Points are separated by ';'. An empty polyline yields no points, because the lone empty
        // piece fails to parse.
        fun parseLine(s: String) = s.split(";").mapNotNull(::pt)
        path.optJSONArray("steps")?.let { steps ->
            for (i in 0 until steps.length()) {
                val o = steps.optJSONObject(i) ?: continue
                val pts = parseLine(o.optString("polyline"))
                all.addAll(pts)
                // Each step becomes its own Road, even when consecutive steps name the same road.
                roads.add(Road(o.optString("road"), o.optInt("distance"), pts))
            }
        }
        val routePts = dedup(all)
        if (routePts.size < 2) throw Exception("高德返回的骑行路线没有有效坐标")

        // Traffic lights are always 0. endpointsOnly comes from the Share and is true only for
        // native t=3 URIs.
        return Route(p.sName, p.sLat, p.sLng, p.eName, p.eLat, p.eLng,
            routePts, roads, path.optInt("distance"), path.optInt("duration"), 0,
            j.optBoolean("isRestoreRoute"), kind, p.endpointsOnly)
    }

    // ---- 链接解析 ----

    /** 从链接的 schema / android 参数里取出可直接打开高德 App 的原生 URI，取不到时为空。 */
    private fun nativeLink(url: String): String = try {
        val uri = Uri.parse(url)
        // orEmpty makes a missing parameter fail both prefix checks, which gives the empty result.
        val schema = uri.getQueryParameter("schema").orEmpty()
        val android = uri.getQueryParameter("android").orEmpty()
        when {
            // A schema value that is already a native route-plan URI is used as it is.
            schema.startsWith("amapuri://route/plan?") -> schema
            // The first ? becomes ://, the action= prefix is dropped, and the first & becomes ?,
            // so the action name becomes the URI host and the remaining pairs become its query.
            android.startsWith("androidamap?action=") ->
                android.replaceFirst("?", "://")
                    .replaceFirst("action=", "")
                    .replaceFirst("&", "?")
            else -> ""
        }
    } catch (_: Exception) { "" }

    /**
     * Share carries route parameters pulled from a link or page. Coordinates are already split
     * into lat and lng, and share is empty for native URIs. mode is a lower-case word taken from
     * the URL path or derived from the r field; load matches on it.
     */
    private class Share(
        val sLat: Double, val sLng: Double, val sName: String,
        val eLat: Double, val eLng: Double, val eName: String,
        val share: String, val mode: String,
        // 用户在高德 App 里选中的第几条路线
        val pathIdx: Int,
        // 骑行分享的 rideType："bike" 或 "elebike"（电瓶车，暂不支持）
        val rideType: String = "bike",
        val endpointsOnly: Boolean = false,
    ) {
        /**
         * Set by resolve only when parse matched the URL itself; it stays empty when the
         * parameters came from a page body.
         */
        var nativeUri: String = ""
    }

    /**
     * get throws this when a service endpoint answers with a verification page; only loadCar
     * catches it.
     */
    private class WebVerificationRequired : Exception(
        "高德要求网页安全验证，暂时不能读取这条分享原路线。请在高德中打开分享，稍后再试。")

    /** 逐跳跟随跳转（最多 10 跳），直到解析出路线参数。 */
    private fun resolve(start: String): Share? {
        /**
         * seen stops redirect loops. Each hop first parses the URL text itself and only then
         * fetches it.
         */
        var url = start
        val seen = HashSet<String>()
        for (hop in 0 until 10) {
            if (!seen.add(url)) return null   // 跳转成环，放弃
            // Updated before each request, so load's error message shows where resolving stopped.
            lastUrl = url
            // 链接本身可能已带路线参数（如原生 URI），先直接解析
            parse(url)?.let {
                it.nativeUri = nativeLink(url)
                return it
            }

            // follow is false, so every Location is parsed as its own hop instead of being skipped
            // by automatic redirects.
            val (loc, body) = get(url, follow = false)
            if (loc != null) {
                // A Location may be relative and is resolved against the current URL.
                url = URL(URL(url), loc).toString()
                continue
            }
            // 没有跳转时从页面文本里找路线参数
            parse(body)?.let { return it }

            // 没有取到路线参数 —— 可能是中间页/跳转页。找下一跳。
            val next = Regex("""(?:https?:)?//m\.amap\.com/navigation/[^"'\s<>\\]+""")
                .find(body)?.value
                ?: Regex("""location(?:\.href)?\s*=\s*["']([^"']+)["']""")
                    .find(body)?.groupValues?.get(1)
                ?: Regex("""http-equiv=["']refresh["'][^>]*url=([^"'>\s]+)""", RegexOption.IGNORE_CASE)
                    .find(body)?.groupValues?.get(1)
                ?: return null
            // A protocol-relative link found in the page gets https; other relative links resolve
            // against the current URL.
            url = URL(URL(url), if (next.startsWith("//")) "https:$next" else next).toString()
        }
        /**
         * After ten hops without route parameters, resolving gives up.
         */
        return null
    }

    /**
     * Runs up to five rounds, and each round peels one layer of URL encoding off the whole text.
     * Every round tries three forms in order: a native route URI (possibly nested in schema=), an
     * r or __r field list, then shareParam with saddr and daddr. The first form that yields a
     * complete Share wins. Unsupported native shares throw instead of returning null.
     */
    private fun parse(h: String): Share? {
        var s = h
        for (round in 0 until 5) {
            // 原生 URI 可能套在 schema=... 参数里，先取出来再按 URI 解析
            val nested = Regex("""[?&]schema=([^&"'\s<>]+)""").find(s)?.groupValues?.get(1)
            // A nested schema value is fully decoded; otherwise the text itself is checked as a
            // URI.
            val link = if (nested != null) fullDecode(nested) else s
            // Other native URIs fall through to the r and shareParam checks below.
            if (link.startsWith("amapuri://route/plan?") || link.startsWith("androidamap://route?")) {
                val uri = Uri.parse(link)
                val rideType = uri.getQueryParameter("rideType")
                if (rideType == "elebike") {
                    throw Exception("暂不支持电瓶车分享，请选择驾车、自行车或摩托车路线")
                }
                // t=3 的骑行 URI 只带起终点
                if (uri.getQueryParameter("t") == "3" && rideType in listOf("bike", null)) {
                    // dev 不为 0 表示坐标是 GPS 坐标
                    val dev = uri.getQueryParameter("dev")
                    if (dev != null && dev != "0") {
                        throw Exception("这条分享使用 GPS 坐标，请从高德 App 重新分享路线")
                    }
                    // vian>0 表示含途经点，只凭起终点还原不了
                    if ((uri.getQueryParameter("vian")?.toIntOrNull() ?: 0) > 0) {
                        throw Exception("这条骑行分享含途经点，请重新分享完整路线链接")
                    }
                    // slon and dlon are the longitudes. All four values must parse and be in
                    // range; otherwise the text falls through to the checks below.
                    val slat = uri.getQueryParameter("slat")?.toDoubleOrNull()
                    val slng = uri.getQueryParameter("slon")?.toDoubleOrNull()
                    val elat = uri.getQueryParameter("dlat")?.toDoubleOrNull()
                    val elng = uri.getQueryParameter("dlon")?.toDoubleOrNull()
                    if (slat != null && slng != null && elat != null && elng != null &&
                        slat in -90.0..90.0 && elat in -90.0..90.0 &&
                        slng in -180.0..180.0 && elng in -180.0..180.0) {
                        // Native shares carry no shareParam, so share is empty, mode is ridemap
                        // and pathIdx is 0. endpointsOnly tells load to report that the route
                        // needs replanning.
                        return Share(slat, slng,
                            uri.getQueryParameter("sname") ?: "分享起点", elat, elng,
                            uri.getQueryParameter("dname") ?: "分享目的地", "", "ridemap", 0,
                            rideType = rideType ?: "bike",
                            endpointsOnly = true,
                        )
                    }
                }
            }
            // r= counts only right after ? or &, while __r= counts anywhere. Every match is tried
            // in order, and the first one with enough fields and valid coordinates wins.
            Regex("""(?:__r|[?&]r)=([^&"'\s<>]+)""").findAll(s).forEach { m ->
                val f = m.groupValues[1].split(",")
                // Index 12 is the highest field read, so a list with fewer than 13 fields cannot
                // be used.
                if (f.size >= 13) {
                    val sLat = fullDecode(f[0]).toDoubleOrNull()
                    val sLng = fullDecode(f[1]).toDoubleOrNull()
                    val eLat = fullDecode(f[3]).toDoubleOrNull()
                    val eLng = fullDecode(f[4]).toDoubleOrNull()
                    val share = fullDecode(f[12])
                    // A decoded shareParam of 10 characters or fewer is rejected along with
                    // missing coordinates.
                    if (sLat != null && sLng != null && eLat != null && eLng != null && share.length > 10) {
                        // 优先取 URL 里 navigation/<模式>/；否则按 [7] 字段：0 驾车、3 骑行、11 摩托车
                        val mode = Regex("""navigation/([A-Za-z]+)/""").find(s)
                            ?.groupValues?.get(1)?.lowercase() ?: when (fullDecode(f[7])) {
                                "0" -> "carmap"; "3" -> "ridemap"; "11" -> "motormap"
                                else -> "unsupported"
                            }
                        // [8] 字段是用户选中的第几条路线，不是数字时兜底 0
                        return Share(sLat, sLng, fullDecode(f[2]), eLat, eLng, fullDecode(f[5]), share, mode,
                            fullDecode(f[8]).toIntOrNull() ?: 0,
                            rideType = if (Regex("""rideType=elebike(?:&|$)""").containsMatchIn(s)) "elebike" else "bike",
                            endpointsOnly = false,
                        )
                    }
                }
            }
            // Unlike the other patterns, this value also stops at a comma.
            Regex("""shareParam=([^&"'\s,<>]+)""").find(s)?.groupValues?.get(1)?.let { encoded ->
                val share = fullDecode(encoded)
                // saddr and daddr hold lng,lat,name, and the name may itself contain commas.
                // Example: "116.4,39.9,A,B" gives (39.9, 116.4, "A,B").
                fun lngLatName(v: String): Triple<Double, Double, String>? {
                    val p = v.split(",")
                    val a = p.getOrNull(0)?.toDoubleOrNull() ?: return null
                    val b = p.getOrNull(1)?.toDoubleOrNull() ?: return null
                    return Triple(b, a, p.drop(2).joinToString(","))
                }
                val a = Regex("""saddr=([^&"'\s<>]+)""").find(s)?.groupValues?.get(1)
                    ?.let { lngLatName(fullDecode(it)) }
                val b = Regex("""daddr=([^&"'\s<>]+)""").find(s)?.groupValues?.get(1)
                    ?.let { lngLatName(fullDecode(it)) }
                // With no navigation segment, mode is empty, and load treats an empty mode as car.
                val mode = Regex("""navigation/([A-Za-z]+)/""").find(s)
                    ?.groupValues?.get(1)?.lowercase().orEmpty()
                // Both endpoints are required; otherwise parsing goes on to the next decoding
                // round.
                if (a != null && b != null) {
                    return Share(a.first, a.second, a.third, b.first, b.second, b.third,
                        share, mode, 0,
                        rideType = if (Regex("""rideType=elebike(?:&|$)""").containsMatchIn(s)) "elebike" else "bike",
                        endpointsOnly = false,
                    )
                }
            }
            // 每轮解码一层 URL 编码，直到不再变化
            val next = Uri.decode(s) ?: s
            // Stops once decoding changes nothing, so plain text takes a single round.
            if (next == s) break
            s = next
        }
        return null
    }

    /** 链接参数可能被多次 URL 编码，最多解 4 层，解到不变为止。 */
    private fun fullDecode(s: String): String {
        // Each pass removes one layer and stops early once nothing changes. Example: "%252C"
        // becomes "%2C", then ",", and the third pass returns it unchanged.
        var v = s
        repeat(4) {
            val d = Uri.decode(v) ?: v
            if (d == v) return v
            v = d
        }
        return v
    }

    /** @return Pair(重定向目标, 响应体) */
    private fun get(url: String, follow: Boolean = true): Pair<String?, String> {
        // A plain http URL is rewritten to https before connecting.
        val u = if (url.startsWith("http://")) "https://" + url.substring(7) else url
        val c = URL(u).openConnection() as HttpURLConnection
        try {
            c.instanceFollowRedirects = follow
            c.connectTimeout = 10000
            c.readTimeout = 15000
            c.setRequestProperty("User-Agent", UA)
            c.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9")
            val code = c.responseCode
            // Only when redirects are not followed: the Location header goes back to resolve with
            // an empty body.
            if (!follow && code in 300..399) return Pair(c.getHeaderField("Location"), "")
            if (code >= 400) throw Exception("网络请求失败（$code）")
            val body = c.inputStream.bufferedReader().use { it.readText() }
            // 这些服务端点应返回 JSON；返回网页时给出明确的错误，而不是 JSON 解析错误。
            if (url.contains("/service/navigation/") && body.trimStart().startsWith("{") != true) {
                // The verification page is recognised by these markers in its HTML.
                if (body.contains("punish-component") || body.contains("AWSC/CAPTCHA")) {
                    throw WebVerificationRequired()
                }
                throw Exception("高德路线服务返回了网页，未返回路线数据，请稍后重试")
            }
            return Pair(null, body)
        } finally {
            // Runs on every exit, including the early redirect return and thrown errors.
            c.disconnect()
        }
    }

    /** 去掉与上一点几乎重合的点，避免零长度线段。 */
    private fun dedup(l: List<DoubleArray>): List<DoubleArray> {
        // Each point is compared with the last point kept, not with its original predecessor. A
        // point within 1e-7 degrees in both coordinates, about a centimetre, is dropped. Empty
        // input gives empty output.
        val out = ArrayList<DoubleArray>(l.size)
        for (p in l) {
            val q = out.lastOrNull()
            if (q == null || Math.abs(q[0] - p[0]) > 1e-7 || Math.abs(q[1] - p[1]) > 1e-7) {
                out.add(p)
            }
        }
        return out
    }

    // ---- 路线进度与沿途途经点 ----

    private const val MAX_WAYPOINTS = 15

    /** 按原路线生成当前位置之后的途经点；myLat 为 NaN 时从起点算起。 */
    fun waypoints(r: Route, myLat: Double, myLng: Double): List<NaviLatLng> =
        waypointsAfter(r, if (myLat.isNaN()) 0.0 else progressOf(r, myLat, myLng))

    /**
     * Places waypoints along each road piece and keeps those more than 250 m past from and more
     * than 250 m before the end. Positions come from summed road-piece lengths, while end comes
     * from r.total over pts. Returns at most MAX_WAYPOINTS points in route order.
     */
    fun waypointsAfter(r: Route, from: Double): List<NaviLatLng> {
        val end = r.total
        class Wp(val d: Double, val lat: Double, val lng: Double)
        val list = ArrayList<Wp>()
        var base = 0.0
        for (road in r.roads) {
            val rc = DoubleArray(road.pts.size)
            for (i in 1 until road.pts.size) rc[i] = rc[i - 1] +
                distM(road.pts[i - 1][0], road.pts[i - 1][1], road.pts[i][0], road.pts[i][1])
            val len = if (rc.isEmpty()) 0.0 else rc[rc.size - 1]
            // 短于 100m 的路段不放途经点；每满 7km 多放一个，放在等分小段的中点，
            // 且离当前进度和终点都要超过 250m。
            if (len >= 100.0) {
                // Example: a 15 km road gives n = 3, with points 2.5, 7.5 and 12.5 km into the
                // road.
                val n = (len / 7000).toInt() + 1
                for (k in 0 until n) {
                    val at = (k + 0.5) * len / n
                    val p = pointAt(road.pts, rc, at)
                    val g = base + at
                    if (g > from + 250 && g < end - 250) list.add(Wp(g, p[0], p[1]))
                }
            }
            // base also advances for roads too short to get a waypoint, so later positions stay
            // aligned with the route.
            base += len
        }
        list.sortBy { it.d }
        // 超过上限时反复去掉前后间距最小的点
        while (list.size > MAX_WAYPOINTS) {
            // Each pass removes the point whose two neighbours are closest together, with from and
            // end as the outer neighbours. Example: points at 1000, 1200 and 5000, with from 0 and
            // end 9000, give spans 1200, 4000 and 7800, so the point at 1000 goes.
            var bi = 0; var bv = Double.MAX_VALUE
            for (i in list.indices) {
                val prev = if (i > 0) list[i - 1].d else from
                val next = if (i < list.size - 1) list[i + 1].d else end
                val v = next - prev
                if (v < bv) { bv = v; bi = i }
            }
            list.removeAt(bi)
        }
        return list.map { NaviLatLng(it.lat, it.lng) }
    }

    /**
     * 在进度不早于 minD 的路段里找离当前位置最近的投影，返回其进度；
     * 找不到时返回 max(0, minD)。
     */
    fun progressAhead(r: Route, lat: Double, lng: Double, minD: Double): Double {
        // Each segment is projected in a flat metre frame centred on the position; kx and ky are
        // metres per degree of longitude at this latitude and per degree of latitude. Segments
        // ending before minD are skipped. There is no distance limit, so the nearest projection at
        // or after minD wins however far away it is.
        var best = Double.MAX_VALUE; var bd = Math.max(0.0, minD)
        val kx = 111320.0 * Math.cos(Math.toRadians(lat)); val ky = 110540.0
        for (i in 0 until r.pts.size - 1) {
            if (r.cum[i + 1] < minD) continue
            val ax = (r.pts[i][1] - lng) * kx; val ay = (r.pts[i][0] - lat) * ky
            val bx = (r.pts[i + 1][1] - lng) * kx; val by = (r.pts[i + 1][0] - lat) * ky
            val dx = bx - ax; val dy = by - ay; val l2 = dx * dx + dy * dy
            // t is where the position projects onto segment a to b, clamped to the segment; a
            // zero-length segment uses t 0.
            val t = if (l2 > 0) ((-ax * dx - ay * dy) / l2).coerceIn(0.0, 1.0) else 0.0
            val px = ax + t * dx; val py = ay + t * dy
            // Example: a segment starting at cum 100 with a 100 m flat length and t 0.3 gives
            // progress 130.
            val d = Math.sqrt(px * px + py * py); val at = r.cum[i] + Math.sqrt(l2) * t
            if (d < best && at >= minD) { best = d; bd = at }
        }
        return bd
    }

    /**
     * 当前位置到路线的最近投影在 near 米内时返回其进度，否则返回 null。
     * 只看起点在 3km 范围内的路段。
     */
    fun progressNear(r: Route, lat: Double, lng: Double, near: Double = 60.0): Double? {
        // Uses the same projection as progressAhead over the whole route. Segments whose start
        // lies more than 3000 m away east-west or north-south are skipped. If every segment is
        // skipped, the result is null.
        var best = Double.MAX_VALUE; var bd = 0.0
        val kx = 111320.0 * Math.cos(Math.toRadians(lat)); val ky = 110540.0
        for (i in 0 until r.pts.size - 1) {
            val ax = (r.pts[i][1] - lng) * kx; val ay = (r.pts[i][0] - lat) * ky
            if (Math.abs(ax) > 3000 || Math.abs(ay) > 3000) continue
            val bx = (r.pts[i + 1][1] - lng) * kx; val by = (r.pts[i + 1][0] - lat) * ky
            val dx = bx - ax; val dy = by - ay; val l2 = dx * dx + dy * dy
            val t = if (l2 > 0) ((-ax * dx - ay * dy) / l2).coerceIn(0.0, 1.0) else 0.0
            val px = ax + t * dx; val py = ay + t * dy
            val d = Math.sqrt(px * px + py * py)
            if (d < best) { best = d; bd = r.cum[i] + Math.sqrt(l2) * t }
        }
        return if (best <= near) bd else null
    }

    /**
     * 当前位置在路线上最近投影的进度（米）；离路线超过 300m 时返回 0。
     */
    fun progressOf(r: Route, lat: Double, lng: Double): Double {
        // Uses the same projection as progressAhead, with no segment filter and no minimum.
        var best = Double.MAX_VALUE
        var bd = 0.0
        val kx = 111320.0 * Math.cos(Math.toRadians(lat))
        val ky = 110540.0
        for (i in 0 until r.pts.size - 1) {
            val ax = (r.pts[i][1] - lng) * kx
            val ay = (r.pts[i][0] - lat) * ky
            val bx = (r.pts[i + 1][1] - lng) * kx
            val by = (r.pts[i + 1][0] - lat) * ky
            val dx = bx - ax
            val dy = by - ay
            val l2 = dx * dx + dy * dy
            val t = if (l2 > 0) ((-ax * dx - ay * dy) / l2).coerceIn(0.0, 1.0) else 0.0
            val px = ax + t * dx
            val py = ay + t * dy
            val d = Math.sqrt(px * px + py * py)
            if (d < best) {
                best = d
                bd = r.cum[i] + Math.sqrt(l2) * t
            }
        }
        // An off-route position gives 0, the same progress as the start.
        return if (best <= 300 ) bd else 0.0
    }

    /**
     * 本地路线和导航发的路线是不是同一条：每隔 40m 取本地线上的点，
     * 到 SDK 折线的最近距离 ≤45m 记为匹配。返回（匹配率，未匹配里程米）。
     */
    fun match(r: Route, sdk: List<NaviLatLng>,
              myLat: Double, myLng: Double): Pair<Double, Int> {
        // Fewer than two SDK points counts the whole route as unmatched.
        if (sdk.size < 2) return Pair(0.0, r.total.toInt())
        val from = if (myLat.isNaN()) 0.0 else progressOf(r, myLat, myLng)
        // Both lines use one scale, taken at the route's first latitude, and are kept in absolute
        // scaled degrees rather than a centred frame.
        val kx = 111320.0 * Math.cos(Math.toRadians(r.pts[0][0]))
        val ky = 110540.0
        val sx = DoubleArray(sdk.size) { sdk[it].longitude * kx }
        val sy = DoubleArray(sdk.size) { sdk[it].latitude * ky }
        var ok = 0
        var all = 0
        var seg = 0
        var d = from + 20.0     // 从当前进度之后 20m 起，到终点前 20m 止
        while (d < r.total - 20) {
            // seg only moves forward because d keeps growing, so the whole walk is linear; seg is
            // passed to pointAt as a search hint.
            while (seg < r.cum.size - 2 && r.cum[seg + 1] < d) seg++
            val p = pointAt(r.pts, r.cum, d, seg)
            val x = p[1] * kx
            val y = p[0] * ky
            var near = false
            // Each sample scans every SDK segment until one lies within 45 m.
            for (i in 0 until sdk.size - 1) {
                // 走廊粗筛：点在线段包围盒外扩 45m 之外时跳过
                if (Math.min(sx[i], sx[i + 1]) - 45 > x ||
                    Math.max(sx[i], sx[i + 1]) + 45 < x ||
                    Math.min(sy[i], sy[i + 1]) - 45 > y ||
                    Math.max(sy[i], sy[i + 1]) + 45 < y) continue
                val dx = sx[i + 1] - sx[i]
                val dy = sy[i + 1] - sy[i]
                val l2 = dx * dx + dy * dy
                val t = if (l2 > 0) (((x - sx[i]) * dx + (y - sy[i]) * dy) / l2)
                    .coerceIn(0.0, 1.0) else 0.0
                val ex = sx[i] + t * dx - x
                val ey = sy[i] + t * dy - y
                // Squared distance is compared with 45 squared, so no square root is needed.
                if (ex * ex + ey * ey <= 45.0 * 45.0) { near = true; break }
            }
            if (near) ok++
            all++
            d += 40.0
        }
        // A route too short for any sample past the 20 m margins counts as fully matched.
        if (all == 0) return Pair(1.0, 0)
        // Example: 50 samples with 45 matched give (0.9, 200).
        return Pair(ok.toDouble() / all, (all - ok) * 40)
    }

    /**
     * Interpolates the [lat, lng] point at distance d, searching forward from hint; cum must
     * belong to pts. A d past either end clamps to the nearest end point. Empty pts give [0, 0],
     * and a single point is returned as it is.
     */
    private fun pointAt(
        pts: List<DoubleArray>, cum: DoubleArray, d: Double, hint: Int = 0): DoubleArray {
        if (pts.isEmpty()) return doubleArrayOf(0.0, 0.0)
        var i = hint.coerceIn(0, Math.max(0, pts.size - 2))
        // The search only moves forward, so hint must not lie beyond the segment that contains d.
        while (i < pts.size - 2 && cum[i + 1] < d) i++
        if (pts.size == 1) return pts[0]
        val seg = cum[i + 1] - cum[i]
        val t = if (seg > 0) ((d - cum[i]) / seg).coerceIn(0.0, 1.0) else 0.0
        return doubleArrayOf(pts[i][0] + (pts[i + 1][0] - pts[i][0]) * t,
            pts[i][1] + (pts[i + 1][1] - pts[i][1]) * t)
    }

    /**
     * Flat-earth approximation using the mean latitude's cosine and a radius of 6371000 m, for
     * short steps between neighbouring points. Example: 0.001 degrees of latitude gives about 111
     * m.
     */
    fun distM(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val k = Math.PI / 180
        val x = (lng2 - lng1) * k * Math.cos((lat1 + lat2) / 2 * k)
        val y = (lat2 - lat1) * k
        return Math.sqrt(x * x + y * y) * 6371000
    }
}

/*
 * Plans a route and starts or simulates navigation, built in code like the home screen. The
 * destination comes from the home screen (name, addr, lat, lng extras), from a pasted AMap share
 * link (AmapShare), or from the AMap motorcycle web page shown in a WebView (WebMotorRoutes).
 * Planning runs either on the phone through the AMap SDK (NaviBridge, LocalRouting; a share link
 * adds its waypoints and ShareGuide) or through the web motorcycle service. The chosen route is
 * started or simulated, written to nav_history, and the home screen's guidance page opens.
 */
package com.example.motonav

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import com.amap.api.navi.AMapNavi
import com.amap.api.navi.enums.NaviType
import com.amap.api.navi.enums.PathPlanningStrategy
import com.amap.api.navi.model.AMapCalcRouteResult
import com.amap.api.navi.model.NaviLatLng
import java.util.concurrent.Executors
import java.util.concurrent.Future
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds its screen in code and keeps one chosen route, either an SDK path (navi with sdkRoute) or
 * a web route (webRoute); each planner clears the other's fields, so start() sees at most one, and
 * webRoute wins if both were set. Work done off the main thread posts back through handler and
 * checks generation first.
 */
class RoutePlanActivity : ComponentActivity() {
    /**
     * Main-thread handler that OfflineStatusTicker and showShareMatch post to as well, so it is
     * not private.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * A single worker thread, so share imports, web plans and share matches run one at a time in
     * the order they were handed in.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Only the web plan's Future is kept, so that only it can be interrupted by cancel or by a
     * newer web plan.
     */
    private var webPlan: Future<*>? = null
    /** Bumped by every planning request; results of an older one are dropped. */
    private var generation = 0
    private var destination: MotorPoint? = null
    private var destinationAddr = ""
    private var share: AmapShare.Route? = null
    private var navi: AMapNavi? = null
    /**
     * Id of the SDK path picked in the list; start() refuses the SDK path while it is null.
     */
    private var sdkRoute: Int? = null
    private var webRoute: WebMotorRoute? = null
    /**
     * Set only after a navigation has started, so that onDestroy leaves ShareGuide running for the
     * trip.
     */
    private var guiding = false
    /**
     * Maps the row index of each SDK path to its label, so a share match result can be appended to
     * the right row; it is rebuilt on each successful route callback.
     */
    private val shareRows = HashMap<Int, TextView>()
    private lateinit var destinationLabel: TextView
    private lateinit var shareInfo: TextView
    private lateinit var planInfo: TextView
    private lateinit var routes: LinearLayout
    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = page()
        root.addView(label("规划路线", 28f, true).apply { typeface = NavStyle.BOLD; setPadding(0, 0, 0, dp(16)) })

        val target = card(root, "目的地")
        destinationLabel = label("还没有目的地：从常用目的地、最近导航、分享链接或网页选择", 15f).apply { setTextColor(NavStyle.TEXT) }
        target.addView(destinationLabel)
        target.addView(button("收藏到常用目的地") {
            val d = destination ?: return@button toast("还没有目的地")
            FavoritePlacesUi.save(this, d.name, destinationAddr, d.lat, d.lng)
        })

        val shared = card(root, "高德分享链接")
        val text = EditText(this).apply { hint = "粘贴高德 App 分享的路线链接"; setTextColor(NavStyle.TEXT); setHintTextColor(NavStyle.SUB) }
        shared.addView(text)
        // Stays disabled until afterTextChanged finds a share URL in the text, so importShare
        // never runs on text without one.
        val import = button("导入分享路线", true) { importShare(text.text.toString()) }.apply { isEnabled = false }
        text.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
            override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
            override fun afterTextChanged(s: Editable?) { import.isEnabled = AmapShare.findUrl(s?.toString()) != null }
        })
        shared.addView(import)
        shareInfo = label(AmapShare.info, 14f).apply { setPadding(0, dp(8), 0, 0) }
        shared.addView(shareInfo)

        val plan = card(root, "规划")
        plan.addView(button("用高德 SDK 规划", true) { planSdk() })
        plan.addView(button("用高德网页摩托车规划") { planWeb() })
        // Bumping generation makes every pending result (import, web plan, SDK callback, share
        // match) drop itself, while cancel(true) also interrupts a running web plan.
        plan.addView(button("取消规划") { generation++; webPlan?.cancel(true); planInfo.text = "已取消规划" })
        planInfo = label("", 14f).apply { setPadding(0, dp(8), 0, 0) }
        plan.addView(planInfo)
        routes = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        plan.addView(routes)

        val page = card(root, "高德网页摩托车")
        page.addView(label("在网页选择摩托车并设好起终点，再点「读取」", 13f))
        CookieManager.getInstance().setAcceptCookie(true)
        web = WebView(this).apply {
            settings.javaScriptEnabled = true; settings.domStorageEnabled = true
            settings.userAgentString = WebMotorRoutes.UA
            webViewClient = WebViewClient()
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
        }
        page.addView(web, LinearLayout.LayoutParams(-1, dp(420)).apply { topMargin = dp(10) })
        page.addView(button("读取") { readPage() })

        val go = card(root, "出发")
        go.addView(button("开始导航", true) { start(false) })
        go.addView(button("模拟导航") { start(true) })
        val offline = label("", 13f).apply { setPadding(0, dp(8), 0, 0) }
        go.addView(offline)
        // Posted once; the ticker re-posts itself every second until onDestroy clears the handler.
        handler.post(OfflineStatusTicker(offline, this))

        // Missing extras read as NaN, and the destination is set only when MotorTrack.valid
        // accepts the pair.
        val lat = intent.getDoubleExtra("lat", Double.NaN); val lng = intent.getDoubleExtra("lng", Double.NaN)
        if (MotorTrack.valid(lat, lng)) setDestination(MotorPoint(lat, lng, intent.getStringExtra("name").orEmpty()), intent.getStringExtra("addr").orEmpty())
        // The page opens with the start and end filled in only when there is both a destination
        // and a last known fix; otherwise it opens the plain page.
        web.loadUrl(destination?.let { d -> here()?.let { MotorRequest(it, d).pageUrl() } } ?: WebMotorRoutes.PAGE)
    }

    override fun onDestroy() {
        // Clearing the handler stops the ticker and drops results already posted by the worker;
        // shutdownNow also interrupts the task that is running.
        handler.removeCallbacksAndMessages(null)
        webPlan?.cancel(true); worker.shutdownNow()
        // The callback belongs to this screen, also while guiding; ShareGuide goes on with the trip.
        NaviBridge.routeCallback = null
        if (!guiding) ShareGuide.stop()
        web.destroy()
        super.onDestroy()
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    private fun setDestination(point: MotorPoint, addr: String) {
        destination = point; destinationAddr = addr
        // A blank name shows as 终点 and a blank address as the coordinates, e.g. 31.2304, 121.4737
        // gives "31.230400, 121.473700".
        destinationLabel.text = "${point.name.ifBlank { "终点" }}\n${addr.ifBlank { "%.6f, %.6f".format(point.lat, point.lng) }}"
    }

    /** The phone's last known position in AMap (GCJ-02) coordinates, if it has one. */
    private fun here(): MotorPoint? {
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Takes the newest last known fix across all enabled providers; any exception, such as a
        // SecurityException without location permission, gives null.
        val fix = runCatching { lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time } }.getOrNull() ?: return null
        val gcj = MapGeo.wgsToGcj(fix.latitude, fix.longitude)
        return MotorPoint(gcj[0], gcj[1], "当前位置")
    }

    private fun importShare(text: String) {
        shareInfo.text = "正在读取分享路线…"
        // The import takes a generation too, so a later plan or cancel throws its result away.
        val g = ++generation
        worker.execute {
            val result = runCatching { AmapShare.load(text) }
            handler.post {
                if (g != generation) return@post
                result.onFailure { shareInfo.text = it.message ?: AmapShare.info }
                result.onSuccess { r ->
                    share = r
                    setDestination(MotorPoint(r.endLat, r.endLng, r.endName), r.startName.let { "从 $it 出发" })
                    // Blank lines, such as an empty importNote or a route that is not
                    // endpointsOnly, are filtered out before joining.
                    shareInfo.text = listOf("${r.kind}路线：${r.startName} → ${r.endName}",
                        "${NavStyle.distText(r.distance)} · ${NavStyle.durText(r.timeS)} · ${r.lights} 个红绿灯",
                        r.importNote, if (r.endpointsOnly) "只有起终点，需要重新规划" else "").filter { it.isNotBlank() }.joinToString("\n")
                }
            }
        }
    }

    private fun showRoutes(rows: List<Pair<String, () -> Unit>>) {
        routes.removeAllViews()
        rows.forEach { (text, pick) ->
            routes.addView(label(text, 16f).apply {
                setTextColor(NavStyle.TEXT); minHeight = dp(48); setPadding(0, dp(8), 0, dp(8))
                // A click runs the row's pick action, clears every row's highlight, then
                // highlights this one, so exactly the last picked row stands out.
                setOnClickListener { pick(); routes.children().forEach { it.setBackgroundColor(0) }; setBackgroundColor(NavStyle.CARD2) }
            })
        }
        // Clicking the first row selects a route at once; with an empty list getChildAt(0) is null
        // and nothing is selected.
        routes.getChildAt(0)?.performClick()
    }

    private fun LinearLayout.children() = (0 until childCount).map { getChildAt(it) }

    private fun planSdk() {
        val d = destination ?: return toast("还没有目的地")
        val n = NaviBridge.attach(this) ?: run { planInfo.text = NaviBridge.lastInfo; return }
        // Clears the web route so start() takes the SDK path, and clears sdkRoute until a row is
        // picked for this result.
        navi = n; webRoute = null; sdkRoute = null
        NaviVoice.load(this)
        NaviVoice.muted = getSharedPreferences("motonav", MODE_PRIVATE).getBoolean("nav_muted", false)
        NaviVoice.applyTo(n)
        val r = share
        // Shared travel routes are planned as bicycle and all others as drive.
        val mode = if (r?.isTravel == true) LocalRouting.BICYCLE else LocalRouting.DRIVE
        val me = here()
        // Waypoints come only from a shared drive route that has more than its endpoints; an
        // unknown position is passed as NaN.
        val waypoints = if (r == null || r.endpointsOnly || mode == LocalRouting.BICYCLE) ArrayList()
            else ArrayList(AmapShare.waypoints(r, me?.lat ?: Double.NaN, me?.lng ?: Double.NaN))
        NaviBridge.realWaypoints = waypoints.isNotEmpty()
        val g = ++generation
        val strategy = PathPlanningStrategy.DRIVING_MULTIPLE_ROUTES_DEFAULT
        // Each plan replaces the single callback, and the generation check drops answers to an
        // older plan.
        NaviBridge.routeCallback = callback@{ ok, result ->
            if (g != generation) return@callback
            if (!ok) {
                planInfo.text = "算路失败：" + ((result as? AMapCalcRouteResult)?.let { it.errorDetail ?: it.errorDescription } ?: "未知原因")
                return@callback
            }
            // Sorting by route id fixes the row order, so index i below is the same path as row i
            // made by showRoutes.
            val paths = n.naviPaths.orEmpty().toSortedMap()
            planInfo.text = "找到 ${paths.size} 条路线"
            shareRows.clear()
            showRoutes(paths.map { (id, path) ->
                "${NavStyle.distText(path.allLength)} · ${NavStyle.durText(path.allTime)} · ${path.trafficLightCount} 个红绿灯" to {
                    sdkRoute = id; n.selectRouteId(id); Unit
                }
            })
            // showRoutes made exactly one TextView per path, so the cast holds; each path is then
            // matched against the shared line on the worker.
            if (r != null) paths.entries.forEachIndexed { i, (_, path) ->
                shareRows[i] = routes.getChildAt(i) as TextView
                worker.execute(ShareRouteMatch(r, path.coordList.orEmpty(),
                    me?.lat ?: Double.NaN, me?.lng ?: Double.NaN, this, i, g))
            }
        }
        // ShareGuide starts with the shared route before the SDK calculation is asked for.
        if (r != null) ShareGuide.start(n, r, mode, strategy)
        planInfo.text = "正在用高德 SDK 规划…"
        if (!LocalRouting.calculate(n, mode, null, NaviLatLng(d.lat, d.lng), waypoints, strategy)) planInfo.text = "高德 SDK 拒绝了这次规划"
    }

    /** Reads the start, end and vias from the web page's address and plans with them, dropping an imported share route. */
    private fun readPage() {
        // A page address that cannot be parsed throws IllegalArgumentException, whose message is
        // shown and nothing else changes.
        val request = try { WebMotorRoutes.request(web.url.orEmpty()) } catch (e: IllegalArgumentException) {
            planInfo.text = e.message; return
        }
        share = null; ShareGuide.stop(); shareInfo.text = "还未导入分享路线"
        setDestination(request.end, "")
        planWeb(request)
    }

    private fun planWeb(given: MotorRequest? = null) {
        // Without a request from the page this needs both a destination and a last known fix,
        // otherwise it only shows a toast.
        val request = given ?: destination?.let { d -> here()?.let { MotorRequest(it, d) } }
            ?: return toast("请在网页设好起终点后点「读取」")
        navi = null; sdkRoute = null; webRoute = null
        val g = ++generation
        planInfo.text = "正在规划摩托车路线…"
        // The previous web plan is interrupted first; its result would be dropped by the
        // generation check anyway.
        webPlan?.cancel(true)
        webPlan = worker.submit {
            val result = runCatching { WebMotorRoutes.load(request) }
            handler.post {
                if (g != generation) return@post
                result.onFailure { planInfo.text = it.message ?: "摩托车算路失败" }
                result.onSuccess { list ->
                    planInfo.text = "找到 ${list.size} 条摩托车路线"
                    showRoutes(list.map { route ->
                        "${NavStyle.distText(route.distance)} · ${NavStyle.durText(route.seconds)} · ${route.lights} 个红绿灯" to { webRoute = route }
                    })
                }
            }
        }
    }

    /**
     * The web route takes precedence; the SDK path needs a picked route, then opens the session,
     * starts recording and starts the SDK, undoing the session if startNavi fails.
     */
    private fun start(emulate: Boolean) {
        val d = destination ?: return toast("还没有目的地")
        val w = webRoute
        val n = navi
        if (w != null) WebMotorGuide.start(this, w, emulate)
        else {
            if (n == null || sdkRoute == null) return toast("请先规划并选择一条路线")
            if (!NaviBridge.beginNavigation(emulate, d.name.ifBlank { "目的地" })) return toast("导航会话已失效，请重新规划")
            RideRecorder.start("导航", d.name, emulate)
            if (!n.startNavi(if (emulate) NaviType.EMULATOR else NaviType.GPS)) {
                NaviBridge.navigationStartFailed(); return toast("高德导航未能启动")
            }
        }
        // Reached only after a start succeeded, since every failure above returns early.
        guiding = true
        remember(d)
        if (!NavService.running) NavService.start(this)
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on the stack, which gets
        // show_guidance, and finish() closes this screen.
        startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("show_guidance", true))
        finish()
    }

    /** Puts the trip first in nav_history (NavHistory's n, a, la, lo), keeping the newest 20. */
    private fun remember(d: MotorPoint) {
        val prefs = getSharedPreferences("motonav", MODE_PRIVATE)
        val list = JSONArray().put(JSONObject().put("n", d.name.ifBlank { "目的地" }).put("a", destinationAddr).put("la", d.lat).put("lo", d.lng))
        // Old entries at exactly the same coordinates are dropped and at most 19 follow the new
        // one: with 20 stored and none matching, the oldest falls off and 20 remain.
        NavHistory.load(this).filterNot { it.lat == d.lat && it.lng == d.lng }.take(19).forEach {
            list.put(JSONObject().put("n", it.name).put("a", it.addr).put("la", it.lat).put("lo", it.lng))
        }
        // apply() writes in the background, so the list is not yet on disk when the activity
        // finishes.
        prefs.edit().putString("nav_history", list.toString()).apply()
    }

    companion object {
        /** Off the main thread: how well the SDK route in `row` of request `generation` follows the shared line. */
        fun showShareMatch(route: AmapShare.Route, points: List<*>, myLat: Double, myLng: Double,
                           activity: RoutePlanActivity, row: Int, generation: Int) {
            // Only NaviLatLng points are matched and other items in the list are ignored; a rate
            // of 0.876 is shown as 87% because toInt truncates.
            val (rate, off) = AmapShare.match(route, points.filterIsInstance<NaviLatLng>(), myLat, myLng)
            activity.handler.post {
                // A newer plan or a cancel has moved generation on, so a match for an old row set
                // is dropped.
                if (generation != activity.generation) return@post
                activity.shareRows[row]?.append("\n与分享路线重合 ${(rate * 100).toInt()}%，不重合约 $off 米")
            }
        }
    }
}

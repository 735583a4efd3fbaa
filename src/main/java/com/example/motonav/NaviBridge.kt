/*
 * Bridges the navigation SDK to the bike link. SDK callbacks arrive through reflection proxies,
 * are posted onto the main-looper handler, and become short text messages sent through BleLink,
 * along with uiXxx fields for the screen. Each listener captures an ArrivalPolicy epoch when it is
 * built, and callbacks are checked against it, so work from an older session is dropped. Between
 * SDK updates, a 100 ms tick extrapolates turn and light distances from the estimated speed, while
 * a separate 300 ms tick serves cruise mode. Each message kind is compared with the last one sent,
 * so identical text is never resent, and resetState returns every per-trip field to its start
 * value.
 */
package com.example.motonav

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.amap.api.location.AMapLocationClient
import com.amap.api.maps.MapsInitializer
import com.amap.api.navi.AMapNavi
import com.amap.api.navi.AMapNaviListener
import com.amap.api.navi.AmapNaviPage
import com.amap.api.navi.AmapNaviParams
import com.amap.api.navi.AmapNaviType
import com.amap.api.navi.AmapPageType
import com.amap.api.navi.INaviInfoCallback
import com.amap.api.navi.NaviSetting
import com.amap.api.navi.model.AMapNaviCameraInfo
import com.amap.api.navi.model.AMapNaviCross
import com.amap.api.navi.model.AMapNaviLocation
import com.amap.api.navi.model.NaviInfo
import com.amap.api.services.core.ServiceSettings
import java.lang.reflect.Proxy
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * 高德导航 SDK 的桥接层：
 * - 用「动态代理」实现 AMapNaviListener / INaviInfoCallback / 巡航监听器，部分 SDK 接口用反射调用；
 *   导航监听器里的异常都落到 extraInfo，不让回调崩掉。
 * - 把导航方向、车道、电子眼、红绿灯、路况、巡航设施转成消息经 BleLink 发给车上，
 *   同时保存 uiXxx 等状态字段供界面读取。
 */
object NaviBridge {

    /**
     * Maximum pixel width handed to TextImage.render for the bottom line in slot 1; ROAD_MAX_W
     * does the same for the road line in slot 0.
     */
    private const val BOTTOM_MAX_W = 240
    /**
     * A camera with no fresh report for 90 s is cleared by trackCamera, even if the rider never
     * reached it.
     */
    private const val CAMERA_TIMEOUT_MS = 90_000L
    /**
     * Lights farther than this many metres are sent as a bare #g, so the bike only shows nearby
     * lights.
     */
    private const val LIGHT_SHOW_M = 300
    /**
     * Extrapolation in tick stops 1.2 s after the last SDK update, so a stalled feed freezes the
     * distance instead of running it down to zero.
     */
    private const val MAX_PREDICT_S = 1.2
    private const val ROAD_MAX_W = 290
    /**
     * Period of the guidance tick; the cruise tick uses its own 300 ms delay.
     */
    private const val TICK_MS = 100L

    // ====== 用户可见的状态显示 ======
    @Volatile
    var lastInfo: String = "（还没开始导航）"

    @Volatile
    var extraInfo: String = ""                          // 小字补充行 / 提示 / 报错

    @Volatile
    var laneRaw: String = "（还没收到车道信息）"

    @Volatile
    var camRaw: String = "（还没收到电子眼信息）"

    /**
     * The ui fields mirror what was last sent to the bike and are read by the screen. uiDist is -1
     * until a distance is shown, and uiAngle is null when no angle applies.
     */
    @Volatile
    var uiDir: String = ""
    @Volatile
    var uiAngle: Int? = null
    @Volatile
    var uiDist: Int = -1
    @Volatile
    var uiNextRoad: String = ""
    @Volatile
    var uiCurRoad: String = ""
    @Volatile
    var uiRemainM: Int = 0
    @Volatile
    var uiRemainS: Int = 0
    @Volatile
    var uiLights: Int = 0
    @Volatile
    var uiSpeed: Int = -1
    @Volatile
    var uiCamLimit: Int = 0
    @Volatile
    var uiCamDist: Int = 0
    @Volatile
    var uiLanes: IntArray = intArrayOf()
    @Volatile
    var uiArrived: Boolean = false

    @Volatile
    var directRouteMode: Int = 0

    /**
     * Only when true does an onArrivedWayPoint callback forward #J to the bike.
     */
    @Volatile
    var realWaypoints: Boolean = false

    @Volatile
    var uiHasInfo: Boolean = false
    /**
     * Distance to the next light as sent, or -1 when no light is within LIGHT_SHOW_M.
     */
    @Volatile
    var uiLightDist: Int = -1

    /**
     * Invoked on the main thread with true or false and the SDK's first argument when a route
     * calculation succeeds or fails, and only while the captured epoch is still open.
     */
    @Volatile
    var routeCallback: ((Boolean, Any?) -> Unit)? = null

    /**
     * Minutes saved by the pending faster route; 0 means no suggestion is showing.
     */
    @Volatile
    var uiSuggestMin: Int = 0

    /**
     * True between a successful startCruise and endCruiseQuietly; cruiseTick checks it and stops
     * rescheduling once it is false.
     */
    @Volatile
    var cruising: Boolean = false

    @Volatile
    var cruiseRaw: String = "（还没收到巡航/交通设施数据）"

    /**
     * SDK callbacks post here before touching state, so most of the unsynchronised private fields
     * below are read and written on the main thread only.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Hands out the epoch that listeners and posted blocks capture and later check through
     * acceptsGuidance, isOpen and isCurrent before acting.
     */
    private val arrivalSession = ArrivalPolicy()
    private var navi: AMapNavi? = null
    private var listener: AMapNaviListener? = null
    @Volatile
    private var usingComponent = false

    /**
     * Set by the first onNaviInfo of a session, which also starts tick; finish and resetState
     * clear it.
     */
    private var active = false            // 正在导航标记
    /**
     * Last guidance line passed through send(); other message kinds keep their own last-value
     * fields.
     */
    private var lastSent = ""

    // 推算距离用的记录：每次新数据到来时刷新
    private var curDir = ""
    /**
     * Step index and remaining step distance from the last SDK update, taken at baseAt; tick
     * extrapolates from this base.
     */
    private var curStep = -1
    private var baseDist = 0
    private var baseAt = 0L           // SystemClock.elapsedRealtime() 毫秒
    /**
     * Smoothed from successive distance drops in onNaviInfo, not from the GPS speed.
     */
    private var speed = 0.0            // 米/秒
    /**
     * Direction and distance that pushNav last displayed; they keep the distance from rising
     * within one direction.
     */
    private var shownDir = ""
    private var shownDist = -1
    private var lastUpdateAt = 0L
    /**
     * Seconds between the last two SDK updates, used for the speed estimate and shown in lastInfo.
     */
    private var lastGap = 0.0

    private var curAngle: Int? = null // 这次转弯算好的角度
    /**
     * Path id, step and icon of the turn whose angle is cached in curAngle, so turnAngle runs once
     * per manoeuvre.
     */
    private var angleKey = ""
    /**
     * Path id plus length of the route last accepted by MapFeeder.onRoute; a new value re-sends
     * the route and the traffic.
     */
    private var lastRouteKey = ""

    /**
     * Rounded GPS speed in km/h, written on the SDK callback thread and read by cameraRange.
     */
    @Volatile
    private var speedKmhNow = 0
    /**
     * elapsedRealtime of the last fix with accuracy of at most 50 m and a timestamp at most 5 s
     * old. 0 means none yet, and checks treat such a fix as stale after 5 s.
     */
    private var toooonyFixAt = 0L

    /**
     * Trip statistics for the #O summary on arrival: start time, accumulated metres, top speed and
     * the previous point used for distance.
     */
    private var tripStartAt = 0L
    private var tripMeters = 0.0
    private var tripMaxKmh = 0
    private var tripLat = Double.NaN
    private var tripLng = Double.NaN

    // 电子眼：记下相机位置，之后用自己的位置算离相机距离
    private var camLimit = 0
    /**
     * Coordinates of the chosen camera; trackCamera measures the phone's distance to it between
     * SDK reports.
     */
    private var camLat = 0.0
    private var camLng = 0.0
    private var camBaseDist = 0
    private var lastCamAt = 0L
    /**
     * Closest distance seen to the current camera, reset to MAX_VALUE when the camera changes; it
     * is used to detect that the camera has been passed.
     */
    private var camMinDist = Int.MAX_VALUE
    private var lastSpeedMsg = ""
    private var lastCamMsg = ""

    // 手机自己最近一次的位置
    private var myLat = Double.NaN
    private var myLng = Double.NaN

    // ====== 车上文字下发：相同内容不重复发 ======
    private var lastLaneMsg = ""
    private var lastRoadText = ""
    private var lastBottomText = ""
    private var lastTripMsg = ""
    private var lastLightMsg = ""
    private var lastCamMapMsg = ""

    /**
     * Never reset by resetState, so once the single-object lane callback has been seen, it stays
     * preferred for the life of the process.
     */
    private var newLaneApi = false

    // 下一个红绿灯：基准距离和记录时刻
    private var lightBase = -1
    private var lightAt = 0L

    /**
     * Last rerouting and weak-GPS states sent as #y and #x, so each change is sent only once.
     */
    private var rerouting = false
    private var gpsWeakSent = false

    private var lastTrafficMsg = ""
    /**
     * Time of the last pushTraffic; tick refreshes traffic once this is more than 60 s old.
     */
    private var lastTrafficAt = 0L

    /**
     * Route id from the last faster-route suggestion, kept as the raw SDK object; acceptSuggest
     * needs it to be a Number.
     */
    private var suggestNewId: Any? = null
    /**
     * One shared Runnable instance, so removeCallbacks can cancel a pending timeout before a new
     * one is posted.
     */
    private val suggestTimeout = Runnable { clearSuggest() }

    /**
     * Cruise listener proxy, kept so endCruiseQuietly can unregister it.
     */
    private var aimlessListener: Any? = null
    private val cruiseIdle = CruiseIdleTimer()

    // 底图点位：导航电子眼、巡航电子眼、巡航设施各管一份，合着推给车上
    private var navCamPts: List<MapPt> = emptyList()
    private var cruiseCamPts: List<MapPt> = emptyList()
    /**
     * Keyed by grid cell and type, so repeated reports of the same facility replace each other
     * instead of piling up.
     */
    private val facPts = LinkedHashMap<String, MapPt>()

    // 两次高德数据之间按速度扣距离，超过 MAX_PREDICT_S 秒不再扣
    private val tick = object : Runnable {
        override fun run() {
            // Returning without reposting ends the loop; onNaviInfo posts tick again the next time
            // it sets active.
            if (!active || !arrivalSession.acceptsGuidance(arrivalSession.generation())) return
            val elapsed = (now() - baseAt) / 1000.0
            if (speed > 0.5 && elapsed < MAX_PREDICT_S) {
                // Example: baseDist 200 m, speed 10 m/s, leadS 0.5 s and elapsed 0.3 s give 200 −
                // 10 × 0.8 = 192 m. The lead time pushes the figure ahead of the rider.
                val est = max(0, (baseDist - speed * (leadS() + elapsed)).roundToInt())
                pushNav(curDir, est, false)
                // The light distance is extrapolated the same way, from lightBase and lightAt.
                if (lightBase >= 0) pushLight(max(0, (lightBase - speed * ((now() - lightAt) / 1000.0 + leadS())).roundToInt()))
            }
            // Camera tracking and the traffic refresh run on every tick, even when the speed is
            // too low to extrapolate.
            trackCamera()
            if (now() - lastTrafficAt > 60_000) pushTraffic()
            handler.postDelayed(this, TICK_MS)
        }
    }

    private val cruiseTick = object : Runnable {
        override fun run() {
            if (!cruising) return
            val now = now()
            // Once cruiseIdle reports no movement, cruising ends through stopCruise, which also
            // resets state.
            if (cruiseIdle.shouldStop(now)) {
                stopCruise()
                lastInfo = "连续10分钟未移动，已自动退出巡航"
                cruiseRaw = lastInfo
                return
            }
            ToooonyLink.cruise()
            trackCamera()          // 巡航也要报电子眼
            // Facilities not re-reported within 20 s are dropped; removeAll returns true only when
            // something was removed, so the map is resent only on a change.
            if (facPts.values.removeAll { now - it.at > 20_000 }) pushCamMap()
            // All cruise camera points carry the same batch time, so the first one dates the whole
            // list.
            if (cruiseCamPts.isNotEmpty() && cruiseCamPts[0].at != 0L &&
                now - cruiseCamPts[0].at > 20_000) {
                cruiseCamPts = emptyList(); pushCamMap()
            }
            handler.postDelayed(this, 300)
        }
    }

    /**
     * MapFeeder's lead time in seconds; distances are reduced by speed times this lead.
     */
    private fun leadS(): Double = MapFeeder.leadMs / 1000.0

    // 电子眼提醒范围：约 20 秒车程，限制在 500～1000 米
    private fun cameraRange(): Int = (speedKmhNow / 3.6 * 20).toInt().coerceIn(500, 1000)

    private fun now(): Long = SystemClock.elapsedRealtime()

    /**
     * Marks the privacy notice as shown and agreed for the navigation, map, location and search
     * components, using the application context.
     */
    fun initPrivacy(context: Context) {
        val c = context.applicationContext
        NaviSetting.updatePrivacyShow(c, true, true)
        NaviSetting.updatePrivacyAgree(c, true)
        MapsInitializer.updatePrivacyShow(c, true, true)
        MapsInitializer.updatePrivacyAgree(c, true)
        AMapLocationClient.updatePrivacyShow(c, true, true)
        AMapLocationClient.updatePrivacyAgree(c, true)
        ServiceSettings.updatePrivacyShow(c, true, true)
        ServiceSettings.updatePrivacyAgree(c, true)
    }

    /**
     * Sets up a fresh navigation session: stops web guidance and any cruise, clears per-trip
     * state, opens a new epoch, and swaps the old listener for one bound to it. On failure the
     * epoch is cancelled, the message goes to lastInfo, and null is returned.
     */
    fun attach(context: Context): AMapNavi? {
        WebMotorGuide.stop()
        val c = context.applicationContext
        endCruiseQuietly()
        resetState()
        // The epoch is taken before the listener is built, because the listener checks every
        // callback against it.
        val epoch = arrivalSession.prepare()
        try {
            val n = AMapNavi.getInstance(c)
            // The previous listener is removed from the previous instance, so only the new
            // listener keeps feeding state.
            listener?.let { old ->
                try {
                    navi?.removeAMapNaviListener(old)
                } catch (_: Exception) {
                }
            }
            val l = makeNaviListener(epoch)
            n.addAMapNaviListener(l)
            navi = n
            listener = l
        } catch (e: Exception) {
            arrivalSession.cancel(epoch)
            lastInfo = "导航初始化失败：${e.message}"
            return null
        }
        MapFeeder.onNaviStart()
        usingComponent = false
        return navi
    }

    /**
     * 退出导航：停高德、关分享，清掉状态并给车上发 C。
     */
    fun exitNavi() {
        // The epoch is cancelled first, so callbacks still in flight are dropped. resetState runs
        // later on the main thread, and only if this epoch is still current.
        val epoch = arrivalSession.generation()
        arrivalSession.cancel(epoch)
        try {
            navi?.stopNavi()
        } catch (_: Exception) {
        }
        ShareGuide.stop()
        handler.post {
            if (arrivalSession.isCurrent(epoch))
                resetState()
        }
        finish("C", "已退出导航", epoch)
    }

    /**
     * Opens guidance for the prepared epoch. Only when ArrivalPolicy accepts does the ToooonyLink
     * session start and the log line appear; the result tells whether it opened.
     */
    fun beginNavigation(emulate: Boolean, destination: String = "目的地"): Boolean {
        val open = arrivalSession.begin(arrivalSession.generation(), emulate)
        if (open) ToooonyLink.begin("sdk", destination, emulate)
        if (open) Log.i("MotoNavArrival", "begin session=${arrivalSession.generation()} simulation=$emulate")
        return open
    }

    /**
     * Rolls back what beginNavigation and recording started, and stops tick.
     */
    fun navigationStartFailed() {
        ToooonyLink.end("sdk", false)
        arrivalSession.cancel(arrivalSession.generation())
        RideRecorder.stop()
        active = false
        handler.removeCallbacks(tick)
    }

    /**
     * Tears down SDK navigation, cruise, sharing and recording, then leaves the policy on a new
     * epoch that is cancelled at once.
     */
    fun prepareWebMotorNavigation() {
        arrivalSession.cancel(arrivalSession.generation())
        endCruiseQuietly()
        try {
            navi?.stopNavi()
        } catch (_: Exception) {
        }
        ShareGuide.stop()
        RideRecorder.stop()
        routeCallback = null
        resetState()
        arrivalSession.cancel(arrivalSession.prepare())
    }

    /**
     * The SDK page starts navigation itself, so usingComponent lets the onStartNavi callback open
     * the session.
     */
    fun startNaviComponent(context: Context) {
        val c = context.applicationContext
        attach(c) ?: return
        usingComponent = true
        lastInfo = "导航组件已打开，请搜索目的地"
        val params = AmapNaviParams(null, null, null, AmapNaviType.DRIVER, AmapPageType.ROUTE)
        AmapNaviPage.getInstance().showRouteActivity(c, params, makePageCallback())
    }

    /**
     * Maps SDK icon types to the short direction codes used on the wire; any icon not listed falls
     * back to S.
     */
    fun iconToDir(icon: Int): String = when (icon) {
        2, 6, 21 -> "L"
        3, 7, 22 -> "R"
        4, 65 -> "SL"
        5, 66 -> "SR"
        8, 19, 24 -> "U"
        15 -> "A"         // 到达目的地
        else -> "S"
    }

    /**
     * 算这次转弯的角度（度）：负=左转，正=右转。
     * 进入线和驶出线各取离转弯点约 30 米（不够就取整段）的点，算前进方向的角度差，取 5 的倍数。
     * 算不出或方向和角度差对不上时用默认值。
     */
    private fun turnAngle(step: Int, icon: Int, dir: String): Int? {
        // Only the four turn directions get an angle; straight, U-turn and arrival return null.
        if (dir != "L" && dir != "R" && dir != "SL" && dir != "SR") return null
        // Fallback used whenever the geometry can't be used: ±135 for icons 6 and 7, and none for
        // the other turn icons.
        val def = when (icon) {
            6 -> -135
            7 -> 135
            else -> null
        }
        try {
            val p = navi?.naviPath ?: return def
            val steps = p.steps ?: return def
            // The exit line comes from the next step, so the last step has no angle.
            if (step < 0 || step + 1 >= steps.size) return def
            val inC = steps[step].coords ?: return def
            val outC = steps[step + 1].coords ?: return def
            if (inC.size < 2 || outC.size < 2) return def
            // The last point of the incoming step is taken as the turn point.
            val pivot = inC.last()
            // 进入线：从转弯点往后推 ≥30 米的那个点
            var inA = inC[inC.size - 2]
            var acc = 0.0
            // Walks back from the pivot summing segment lengths; inA ends on the first point at
            // least 30 m back, or on the step's first point if the step is shorter.
            for (i in inC.size - 1 downTo 1) {
                acc += distM(inC[i].latitude, inC[i].longitude, inC[i - 1].latitude, inC[i - 1].longitude)
                inA = inC[i - 1]
                if (acc >= 30) break
            }
            // 驶出线：从转弯点再往前推 ≥30 米
            var outB = outC[1]
            acc = 0.0
            for (i in 0 until outC.size - 1) {
                acc += distM(outC[i].latitude, outC[i].longitude, outC[i + 1].latitude, outC[i + 1].longitude)
                outB = outC[i + 1]
                if (acc >= 30) break
            }
            val bIn = bearing(inA.latitude, inA.longitude, pivot.latitude, pivot.longitude)
            val bOut = bearing(pivot.latitude, pivot.longitude, outB.latitude, outB.longitude)
            var raw = bOut - bIn                 // 负=左转，正=右转
            // Example: bIn 170° and bOut −100° give −270, which is normalised to +90, a right
            // turn.
            while (raw > 180) raw -= 360
            while (raw <= -180) raw += 360
            // 方向和角度差对不上 → 信高德的方向，给默认值
            val left = dir == "L" || dir == "SL"
            if (left && raw > -10) return def
            if (!left && raw < 10) return def
            // Example: raw −97 gives magnitude 97, round(19.4) = 19, so 95 and a result of −95. A
            // 12° bend is raised to 20.
            val mag = abs(raw).coerceIn(20.0, 150.0)
            val r = (Math.round(mag / 5) * 5).toInt()       // 凑 5 的倍数
            return if (left) -r else r
        } catch (_: Exception) {
            return def
        }
    }

    /**
     * Flat-earth bearing: the longitude difference is scaled by the cosine of the mean latitude.
     * turnAngle applies it over spans of about 30 m.
     */
    private fun bearing(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val toRad = Math.PI / 180
        val dx = (lng2 - lng1) * cos((lat1 + lat2) / 2 * toRad)
        val dy = lat2 - lat1
        return Math.toDegrees(atan2(dx, dy)) // 正北=0，顺时针
    }

    /**
     * From 1 km up, distances are rounded to the nearest 100 m, so 1234 becomes 1200 and 1250
     * becomes 1300; shorter distances pass unchanged.
     */
    private fun roundDist(d: Int): Int = if (d >= 1000) ((d + 50) / 100) * 100 else d

    /**
     * Returns every per-trip field to its start value and stops tick. It leaves the arrival
     * session, cruising, navi, listener and newLaneApi untouched.
     */
    private fun resetState() {
        ToooonyLink.end("sdk", false)
        toooonyFixAt = 0L
        handler.removeCallbacks(tick)
        tripStartAt = 0L
        tripMeters = 0.0
        tripMaxKmh = 0
        tripLat = Double.NaN
        tripLng = Double.NaN
        active = false
        curDir = ""
        curStep = -1
        curAngle = null
        angleKey = ""
        lastRouteKey = ""
        baseDist = 0
        baseAt = 0L
        speed = 0.0
        shownDir = ""
        shownDist = -1
        lastUpdateAt = 0L
        lastGap = 0.0
        lastSent = ""
        lastSpeedMsg = ""
        lastCamMsg = ""
        lastCamAt = 0L
        lastLaneMsg = ""
        camLimit = 0
        camMinDist = Int.MAX_VALUE
        lastRoadText = ""
        lastBottomText = ""
        extraInfo = ""
        uiDir = ""
        uiAngle = null
        uiDist = -1
        uiNextRoad = ""
        uiCurRoad = ""
        uiRemainM = 0
        uiRemainS = 0
        uiLights = 0
        uiCamLimit = 0
        uiCamDist = 0
        uiLanes = intArrayOf()
        uiArrived = false
        uiHasInfo = false
        lastTripMsg = ""
        lastLightMsg = ""
        lightBase = -1
        lightAt = 0L
        uiLightDist = -1
        rerouting = false
        gpsWeakSent = false
        lastTrafficMsg = ""
        lastTrafficAt = 0L
        suggestNewId = null
        uiSuggestMin = 0
        lastCamMapMsg = ""
        navCamPts = emptyList()
        cruiseCamPts = emptyList()
        facPts.clear()
    }

    /**
     * Reads the NaviInfo fields on the SDK thread, then does all work in a main-thread post that
     * is dropped if the epoch no longer accepts guidance. It refreshes the speed estimate, the
     * route, the cached turn angle and the extrapolation base, then sends the direction, texts and
     * light.
     */
    private fun onNaviInfo(info: NaviInfo, epoch: Long) {
        val icon = info.iconType
        val raw = info.curStepRetainDistance
        val step = info.curStep
        val nextRoad = info.nextRoadName ?: ""
        val curRoad = info.currentRoadName ?: ""
        val remainM = info.pathRetainDistance
        val remainS = info.pathRetainTime
        val lights = info.routeRemainLightCount
        handler.post {
            if (!arrivalSession.acceptsGuidance(epoch)) return@post
            val t = now()
            if (lastUpdateAt != 0L) {
                lastGap = (t - lastUpdateAt) / 1000.0
                // 同一路段内由距离变化估算车速
                if (step == curStep && lastGap in 0.2..5.0 && raw <= baseDist) {
                    // Example: 180 m dropping to 160 m over 1 s gives 20 m/s; with a previous 16
                    // m/s, the new speed is 18.
                    val v = (baseDist - raw) / lastGap
                    if (v in 0.0..70.0) speed = if (speed == 0.0) v else speed * 0.5 + 0.5 * v
                }
            }
            lastUpdateAt = t
            // Logs only the first update whose icon is 15, since curDir still holds the previous
            // direction at this point.
            if (icon == 15 && curDir != "A") {
                Log.i("MotoNavArrival", "destination-ahead session=$epoch remaining=$remainM stepDistance=$raw wire=S")
            }
            curDir = iconToDir(icon)
            val path = navi?.naviPath
            val key = "${path?.pathid}:$step:$icon"
            if (path != null) {
                val rtcPoints = path.coordList
                if (rtcPoints != null && rtcPoints.size >= 2) {
                    // ToooonyLink gets the route on every update. MapFeeder gets it only when the
                    // key changes, and lastRouteKey advances only when onRoute returns true, so a
                    // refused route is offered again.
                    ToooonyLink.route("sdk", "${path.pathid}:${path.allLength}",
                        rtcPoints.map { doubleArrayOf(it.latitude, it.longitude) })
                }
                val pk = "${path.pathid}:${path.allLength}"
                if (pk != lastRouteKey) {
                    try {
                        val cl = path.coordList
                        if (cl != null && cl.size >= 2) {
                            if (MapFeeder.onRoute(pk, cl.map { doubleArrayOf(it.latitude, it.longitude) }, routeLights())) {
                                lastRouteKey = pk
                                lastTrafficAt = 0L
                                pushTraffic()
                            }
                        }
                    } catch (_: Exception) {
                    }
                }
            }
            // The angle is recomputed only when the path, step or icon changes.
            if (key != angleKey) {
                angleKey = key
                curAngle = turnAngle(step, icon, curDir)
            }
            curStep = step
            baseDist = raw
            baseAt = t
            lastInfo = "图标 $icon → $curDir（角度 ${curAngle ?: "无"}），还有 $raw 米，下一条路：$nextRoad" +
                "\n高德数据间隔：${"%.1f".format(lastGap)} 秒"
            pushNav(curDir, max(0, (raw - speed * leadS()).roundToInt()), true)
            updateTexts(curDir, curRoad, nextRoad, remainM, remainS, lights)
            uiAngle = curAngle
            uiNextRoad = nextRoad
            uiCurRoad = curRoad
            // curLink is read by reflection. With no light within range, lightBase becomes -1,
            // which pushLight sends as a bare #g.
            lightBase = nextLightDist(step, Refl.callInt(info, "getCurLink"), raw) ?: -1
            lightAt = t
            pushLight(lightBase)
            uiRemainM = remainM
            uiRemainS = remainS
            uiLights = lights
            uiHasInfo = true
            // Speed and the good-fix flag are passed only for a qualifying fix under 5 s old while
            // GPS is not reported weak; the next-road name falls back to the current road.
            ToooonyLink.guidance(
                "sdk", curDir, nextRoad.ifBlank { curRoad }, raw, remainM, remainS,
                if (now() - toooonyFixAt < 5000L && toooonyFixAt > 0L) uiSpeed else null,
                !gpsWeakSent && toooonyFixAt > 0L && now() - toooonyFixAt < 5000L, rerouting
            )
            if (!active) {
                active = true
                // tripStartAt is kept if already set, so the trip clock starts only once per
                // session.
                if (tripStartAt == 0L) tripStartAt = SystemClock.elapsedRealtime()
                handler.postDelayed(tick, TICK_MS)
            }
        }
    }

    private fun pushNav(dir: String, dist: Int, fromRealData: Boolean) {
        // Also called from tick, so it checks the current generation rather than a captured epoch.
        if (!arrivalSession.acceptsGuidance(arrivalSession.generation())) return
        val d = roundDist(dist)
        // 同一方向上距离只减不增；真实数据只放过明显的回升
        if (dir == shownDir && shownDist >= 0 && d > shownDist && (!fromRealData || d - shownDist < 20)) return
        shownDir = dir
        shownDist = d
        uiDir = dir
        uiDist = d
        val wireDir = ArrivalPolicy.guidanceDirection(dir)
        val angle = curAngle
        // Sent as dir,dist or dir,dist,angle, for example L,150,-90.
        send(if (angle != null) "$wireDir,$d,$angle" else "$wireDir,$d")
    }

    private fun send(msg: String) {
        if (msg != lastSent) {
            lastSent = msg
            BleLink.send(msg)
        }
    }

    /**
     * Adds the distance from the previous fix to tripMeters; the first fix only sets the starting
     * point. The top speed counts readings from 1 to 250 km/h only.
     */
    private fun addTrip(lat: Double, lng: Double, kmh: Int) {
        if (!tripLat.isNaN()) {
            val r = FloatArray(1)
            Location.distanceBetween(tripLat, tripLng, lat, lng, r)
            if (r[0] < 300) tripMeters += r[0] //跳太离谱的不算（定位飘）
        }
        tripLat = lat; tripLng = lng
        if (kmh in 1..250 && kmh > tripMaxKmh) tripMaxKmh = kmh
    }

    /**
     * Ends guidance on the main thread. An arrival (A…) must be accepted once by ArrivalPolicy and
     * then sends the #O summary, e.g. 12345.6 m, 27 min and 88 km/h give #O12346/27/88. Any other
     * message cancels the epoch. Both paths stop recording, sharing and tick, and send msg last.
     */
    private fun finish(msg: String, info: String, epoch: Long = arrivalSession.generation()) {
        handler.post {
            if (!arrivalSession.isCurrent(epoch)) return@post
            if (msg.startsWith("A")) {
                if (!arrivalSession.arrive(epoch)) return@post
                Log.i("MotoNavArrival", "arrived session=$epoch event=$info wire=A,0")
                uiArrived = true
                ToooonyLink.end("sdk", true)
                if (tripStartAt > 0L) {
                    val mins = ((SystemClock.elapsedRealtime() - tripStartAt) / 60_000).toInt()
                    BleLink.sendEvent("#O${tripMeters.roundToInt()}/$mins/$tripMaxKmh")
                }
            } else {
                arrivalSession.cancel(epoch)
                ToooonyLink.end("sdk", false)
            }
            RideRecorder.stop()
            ShareGuide.stop()
            active = false
            handler.removeCallbacks(tick)
            lastInfo = info
            shownDir = ""; shownDist = -1
            send(msg)
        }
    }

    /**
     * Builds the road line and the bottom line, renders each as an image only when its text
     * changes, and sends the compact trip line #e.
     */
    private fun updateTexts(dir: String, curRoad: String, nextRoad: String, remainM: Int, remainS: Int, lights: Int) {
        val road = when {
            dir == "A" -> "前方为目的地"
            dir == "S" && curRoad.isNotBlank() -> "沿 $curRoad 直行"
            nextRoad.isNotBlank() -> "进入 $nextRoad"
            else -> ""
        }
        if (road != lastRoadText) {
            lastRoadText = road
            sendText(0, road, ROAD_MAX_W, 26f, 18f)
        }
        // Example: 12345 m and 1800 s left at 14:10 give "12.3km · 14:40到达" and
        // #e,12345,1440,lights. The ETA is local device time plus the remaining seconds.
        val km = if (remainM >= 1000) "%.1fkm".format(remainM / 1000.0) else "${remainM}m"
        val cal = Calendar.getInstance().apply { add(Calendar.SECOND, remainS) }
        val eta = "%02d:%02d".format(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
        val bottom = buildString {
            append("$km · ${eta}到达")
            if (lights > 0) append(" · ${lights}个红绿灯")
        }
        if (bottom != lastBottomText) {
            lastBottomText = bottom
            sendText(1, bottom, BOTTOM_MAX_W, 19f, 15f)
        }
        val rm = max(0, remainM)
        val trip = "#e,$rm,${cal.get(Calendar.HOUR_OF_DAY) * 100 + cal.get(Calendar.MINUTE)},${max(0, lights)}"
        if (trip != lastTripMsg) {
            lastTripMsg = trip
            BleLink.send(trip)
        }
        extraInfo = "路名：$road\n底部：$bottom"
    }

    // 沿路线往前找下一个带红绿灯的 link，返回距离；1000 米内找不到返回 null
    private fun nextLightDist(step: Int, curLink: Int?, stepRemain: Int): Int? {
        if (curLink == null || curLink < 0) return null
        try {
            val steps = navi?.naviPath?.steps ?: return null
            if (step < 0 || step >= steps.size) return null
            fun links(i: Int): List<*>? = Refl.call(steps[i], "getLinks").second as? List<*>
            fun len(l: Any?): Int = Refl.callInt(l, "getLength") ?: 0
            fun light(l: Any?): Boolean = Refl.call(l, "getTrafficLights").second == true
            var ls = links(step) ?: return null
            // First sums the lengths of the links after curLink in this step, so stepRemain minus
            // that sum is the distance to the end of the current link. Example: stepRemain 400
            // with later links of 150 and 100 gives 150.
            if (curLink >= ls.size) return null
            var after = 0
            for (k in curLink + 1 until ls.size) after += len(ls[k])
            var acc = max(0, stepRemain - after)
            // A light on the current link is taken to be at that link's end.
            if (light(ls[curLink])) return acc
            var s = step
            var k = curLink + 1
            // Otherwise walks forward across links and steps, adding lengths until a light is
            // found or the total passes 1000 m.
            while (acc <= 1000) {
                if (k >= ls.size) {
                    s++
                    if (s >= steps.size) return null
                    ls = links(s) ?: return null
                    k = 0
                    continue
                }
                acc += len(ls[k])
                if (light(ls[k])) return acc
                k++
            }
            return null
        } catch (_: Exception) {
            return null
        }
    }

    /**
     * Collects the last coordinate of every link flagged with traffic lights across all steps,
     * read by reflection; any failure returns what was gathered so far.
     */
    private fun routeLights(): List<DoubleArray> {
        val out = ArrayList<DoubleArray>()
        try {
            val steps = navi?.naviPath?.steps ?: return out
            for (st in steps) {
                val ls = Refl.call(st, "getLinks").second as? List<*> ?: continue
                for (l in ls) {
                    if (Refl.call(l, "getTrafficLights").second == true) {
                        val cs = Refl.call(l, "getCoords").second as? List<*> ?: continue
                        val last = cs.lastOrNull() ?: continue
                        val la = Refl.call(last, "getLatitude").second as? Double ?: continue
                        val lo = Refl.call(last, "getLongitude").second as? Double ?: continue
                        out.add(doubleArrayOf(la, lo))
                    }
                }
            }
        } catch (_: Exception) {
        }
        return out
    }

    /**
     * Example: 247 m sends #g,250 and 244 m sends #g,240. Values outside 0–300, including -1, send
     * #g.
     */
    private fun pushLight(d: Int) {
        val show = d in 0..LIGHT_SHOW_M
        uiLightDist = if (show) d else -1
        val m = if (show) "#g,${(d + 5) / 10 * 10}" else "#g"
        if (m != lastLightMsg) {
            lastLightMsg = m
            BleLink.send(m)
        }
    }

    /**
     * A null render sends an empty image to the slot, so the bike clears that line.
     */
    private fun sendText(slot: Int, text: String, maxW: Int, size: Float, minSize: Float) {
        val r = TextImage.render(text, maxW, size, minSize)
        if (r == null) {
            BleLink.sendImage(slot, 0, 0, ByteArray(0))
        } else {
            BleLink.sendImage(slot, r.w, r.h, r.data)
        }
    }

    /**
     * The fix is copied into locals before posting, so the posted block works on this fix. The
     * block ignores fixes once the epoch is closed.
     */
    private fun onLocation(loc: AMapNaviLocation, epoch: Long) {
        val kmh = loc.speed.roundToInt().coerceAtLeast(0)
        speedKmhNow = kmh
        uiSpeed = kmh
        val c = loc.coord
        val receivedAt = now()
        val receivedWall = System.currentTimeMillis()
        val fixStamp = loc.time ?: 0L
        val idleSpeed = loc.speed.toDouble()
        val idleLat = c?.latitude ?: Double.NaN
        val idleLng = c?.longitude ?: Double.NaN
        val idleAccuracy = loc.accuracy.toDouble()
        if (c != null) Brightness.updateLocation(c.latitude, c.longitude)
        handler.post {
            if (!arrivalSession.isOpen(epoch)) return@post
            // 精度 50 米内、5 秒内的定位才算有效定位
            if (c != null && idleAccuracy.isFinite() && idleAccuracy in 0.0..50.0 && fixStamp > 0L &&
                receivedWall - fixStamp in 0L..5000L) {
                toooonyFixAt = receivedAt
            }
            if (c != null && !cruising) {
                ToooonyLink.position("sdk", idleLat, idleLng, idleAccuracy, kmh, loc.bearing, fixStamp)
            }
            if (cruising) cruiseIdle.onFix(receivedAt, fixStamp, idleSpeed, idleLat, idleLng, idleAccuracy)
            RideRecorder.onFix(idleLat, idleLng, fixStamp, receivedWall, idleAccuracy, idleSpeed)
            if (c != null) {
                myLat = c.latitude
                myLng = c.longitude
                // Trip distance accumulates only while guidance is active.
                if (active) addTrip(c.latitude, c.longitude, kmh)
                ShareGuide.onLocation(c.latitude, c.longitude)
                MapFeeder.onLocation(c.latitude, c.longitude, loc.bearing, kmh)
            }
            val m = "#v,$kmh"
            if (m != lastSpeedMsg) {
                lastSpeedMsg = m
                BleLink.send(m)
            }
        }
    }

    /**
     * The nearest camera with a speed limit within cameraRange becomes the warning. Separately,
     * every camera within 1000 m that has coordinates becomes a map point. An empty report clears
     * the warning, while a report with no qualifying camera leaves the old warning to trackCamera.
     */
    private fun onCameras(arr: Array<*>?) {
        var best: AMapNaviCameraInfo? = null
        val all = StringBuilder()
        arr?.forEach { item ->
            if (item is AMapNaviCameraInfo) {
                if (all.length < 240) {
                    all.append("[类型${item.cameraType}(${CamIcons.name(item.cameraType)}) 限速${item.cameraSpeed} ${item.cameraDistance}米] ")
                }
                if (item.cameraSpeed > 0) {
                    val range = cameraRange()
                    if (item.cameraDistance in 0..range) {
                        val b = best
                        if (b == null || item.cameraDistance < b.cameraDistance) best = item
                    }
                }
            }
        }
        val b = best
        val lim = b?.cameraSpeed ?: 0
        val dist = b?.cameraDistance ?: 0
        val lat = b?.y ?: 0.0
        val lng = b?.x ?: 0.0
        val n = arr?.size ?: 0
        val pts = ArrayList<MapPt>()
        arr?.forEach { item ->
            if (item is AMapNaviCameraInfo && item.cameraDistance in 0..1000 && item.x != 0.0) {
                val p = MapFeeder.toFrame(item.y, item.x)
                if (p != null) {
                    pts.add(MapPt(p[0], p[1], max(0, item.cameraSpeed), CamIcons.iconOf(item.cameraType), item.cameraDistance))
                }
            }
        }
        handler.post {
            navCamPts = pts
            pushCamMap()
        }
        camRaw = "${n}个：$all（${SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(Date())}）"
        handler.post {
            lastCamAt = now()
            if (b != null) {
                // 换了相机就重新记最近距离
                if (lim != camLimit || camLat != lat || camLng != lng) camMinDist = Int.MAX_VALUE
                camLimit = lim
                camLat = lat
                camLng = lng
                camBaseDist = dist
                updateCamDist(dist)
            } else if (n == 0) {
                clearCamera()
            }
        }
    }

    /**
     * Runs from both ticks. It recomputes the distance from the last phone fix to the camera, and
     * clears the warning on timeout, beyond range plus 150 m, or once the camera has been passed.
     */
    private fun trackCamera() {
        if (camLimit <= 0) return
        if (now() - lastCamAt > CAMERA_TIMEOUT_MS) {
            clearCamera()
            return
        }
        if (camLat != 0.0 && !myLat.isNaN()) {
            val d = distM(myLat, myLng, camLat, camLng).roundToInt()
            if (d > cameraRange() + 150) {
                clearCamera()
                return
            }
            // 已经过了相机又离远了
            if (camMinDist < 60 && d > camMinDist + 30) {
                // Example: with camMinDist 40 m and a current 75 m, 75 > 70, so the camera is
                // cleared.
                clearCamera()
                return
            }
            updateCamDist(d)
        }
    }

    private fun updateCamDist(d: Int) {
        if (d < camMinDist) camMinDist = d
        uiCamLimit = camLimit
        uiCamDist = d
        // Example: limit 60 at 134 m sends #k,60,130.
        val m = "#k,$camLimit,${(d + 5) / 10 * 10}"
        if (m != lastCamMsg) {
            lastCamMsg = m
            BleLink.send(m)
        }
    }

    /**
     * Sends the bare #k only once, however often the camera is cleared.
     */
    private fun clearCamera() {
        camLimit = 0
        uiCamLimit = 0
        camMinDist = Int.MAX_VALUE
        if (lastCamMsg != "#k") {
            lastCamMsg = "#k"
            BleLink.send("#k")
        }
    }

    /**
     * Equirectangular distance on a 6371 km sphere; 0.001° of latitude comes to about 111 m.
     */
    private fun distM(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val k = Math.PI / 180
        val x = (lng2 - lng1) * k * cos((lat1 + lat2) / 2 * k)
        val y = (lat2 - lat1) * k
        return sqrt(x * x + y * y) * 6_371_000.0
    }

    /**
     * Bytes are read unsigned, so 0xFF becomes 255; types not listed give an empty list.
     */
    private fun toIntList(v: Any?): List<Int> = when (v) {
        is IntArray -> v.toList()
        is ByteArray -> v.map { it.toInt() and 0xff }
        is CharArray -> v.map { it.code }
        else -> emptyList()
    }

    // 反射取字段：沿父类链找
    private fun fieldOf(o: Any, name: String): Any? {
        var c: Class<*>? = o.javaClass
        while (c != null) {
            try {
                val f = c.getDeclaredField(name)
                f.isAccessible = true
                return f.get(o)
            } catch (e: NoSuchFieldException) {
                c = c.superclass
            } catch (e: Exception) {
                // Any error other than a missing field ends the search with null.
                return null
            }
        }
        return null
    }

    // 车道信息：旧接口三个参数，新接口一个对象；收到过新接口后忽略旧接口
    private fun onLaneInfo(args: Array<out Any?>?) {
        if (args == null || args.isEmpty()) return
        var bg: List<Int> = emptyList()
        var fr: List<Int> = emptyList()
        var count: Int? = null
        val api: String
        // Three or more arguments is the old form: the lane array, the background list and the
        // recommended list.
        if (args.size >= 3) {
            if (newLaneApi) return
            api = "旧"
            bg = toIntList(args[1])
            fr = toIntList(args[2])
            val arr0 = args[0] as? Array<*>
            if (arr0 != null && arr0.isNotEmpty()) count = arr0.size
        } else {
            val obj = args[0] ?: return
            newLaneApi = true
            api = "新"
            bg = toIntList(fieldOf(obj, "backgroundLane"))
            fr = toIntList(fieldOf(obj, "frontLane"))
            count = (fieldOf(obj, "laneCount") as? Number)?.toInt()
        }
        // The lane count comes from the SDK, else from the first 255 in the background list, else
        // from its size, capped at 8 and at the background length. Example: bg [1,3,255,…] with no
        // count gives 2 lanes.
        val n = (count ?: bg.indexOfFirst { it == 255 }.let { if (it < 0) bg.size else it })
            .coerceIn(0, min(8, bg.size))
        // 每条车道两个十六进制位：背景 + 推荐，无效为 f
        val sb = StringBuilder()
        for (i in 0 until n) {
            val b = bg[i]
            val f = fr.getOrElse(i) { 255 }
            // Values 0–14 become one hex digit and anything else becomes f, so bg 1 with fr 255
            // encodes as 1f.
            sb.append(if (b in 0..14) Integer.toHexString(b) else "f")
            sb.append(if (f in 0..14) Integer.toHexString(f) else "f")
        }
        val m = if (n > 0) "#j,$sb" else "#j"
        // Background and recommended values are interleaved per lane, with a missing
        // recommendation shown as 255.
        uiLanes = IntArray(n * 2) { i -> if (i % 2 == 0) bg[i / 2] else fr.getOrElse(i / 2) { 255 } }
        laneRaw = "${api}接口 车道数${count ?: "?"}：背景 ${bg.take(10)}，推荐 ${fr.take(10)}（编码 $sb）"
        handler.post {
            if (m != lastLaneMsg) {
                lastLaneMsg = m
                BleLink.send(m)
            }
        }
    }

    private fun onLaneHide() {
        uiLanes = intArrayOf()
        handler.post {
            if (lastLaneMsg != "#j") {
                lastLaneMsg = "#j"
                BleLink.send("#j")
            }
        }
    }

    /**
     * Builds the listener as a dynamic proxy bound to epoch, dispatching on the method name. It
     * returns defaultValue for the declared return type, because a proxy returning null for a
     * primitive type would throw.
     */
    private fun makeNaviListener(epoch: Long): AMapNaviListener {
        return Proxy.newProxyInstance(
            AMapNaviListener::class.java.classLoader, arrayOf(AMapNaviListener::class.java)
        ) { proxy, method, args ->
            try {
                // 会话已关闭时只应答 Object 的方法
                if (method.name !in listOf("hashCode", "equals", "toString") && !arrivalSession.isOpen(epoch)) {
                    return@newProxyInstance defaultValue(method.returnType)
                }
                when (method.name) {
                    "onNaviInfoUpdate" -> (args?.getOrNull(0) as? NaviInfo)?.let { onNaviInfo(it, epoch) }
                    "onGetNavigationText" ->
                        NaviVoice.onNaviText(args?.lastOrNull { it is String } as? String, usingComponent)
                    "toString" -> return@newProxyInstance "MotoNavListener"
                    "onGpsSignalWeak" -> (args?.getOrNull(0) as? Boolean)?.let { w -> handler.post { setGpsWeak(w) } }
                    "onTrafficStatusUpdate" -> handler.post {
                        lastTrafficAt = 0L
                        pushTraffic()
                    }
                    "equals" -> return@newProxyInstance proxy === args?.getOrNull(0)
                    "hideLaneInfo" -> onLaneHide()
                    "showCross" -> (args?.getOrNull(0) as? AMapNaviCross)?.bitmap?.let { handler.post { CrossFeeder.sendCross(it) } }
                    "hideCross" -> handler.post { CrossFeeder.hideCross() }
                    "onArrivedWayPoint" -> if (realWaypoints) BleLink.sendEvent("#J")
                    "onSuggestChangePath" -> {
                        // The arguments are captured before posting, so the main thread sees this
                        // call's values.
                        val a = args
                        handler.post { onSuggestChangePath(a) }
                    }
                    "onLocationChange" -> (args?.getOrNull(0) as? AMapNaviLocation)?.let { onLocation(it, epoch) }
                    "hashCode" -> return@newProxyInstance System.identityHashCode(proxy)
                    "onReCalculateRouteForTrafficJam" -> handler.post { setRerouting(true) }
                    "onEndEmulatorNavi" ->
                        if (arrivalSession.isSimulation(epoch)) finish("A,0", "模拟导航结束", epoch)
                    "onCalculateRouteSuccess" -> {
                        // routeCallback is read when the SDK result arrives, not when the posted
                        // block runs.
                        val cb = routeCallback
                        val a = args?.getOrNull(0)
                        handler.post {
                            if (arrivalSession.isOpen(epoch)) {
                                cb?.invoke(true, a)
                                setRerouting(false)
                                ShareGuide.onCalcDone(true)
                            }
                        }
                    }
                    "updateCameraInfo" -> onCameras(args?.getOrNull(0) as? Array<*>)
                    "onArriveDestination" -> finish("A,0", "已到达目的地", epoch)
                    "onCalculateRouteFailure" -> {
                        val cb = routeCallback
                        val a = args?.getOrNull(0)
                        handler.post {
                            if (arrivalSession.isOpen(epoch)) {
                                cb?.invoke(false, a)
                                setRerouting(false)
                                ShareGuide.onCalcDone(false)
                            }
                        }
                    }
                    "onReCalculateRouteForYaw" -> handler.post {
                        setRerouting(true)
                        ShareGuide.onYaw()
                    }
                    "showLaneInfo" -> onLaneInfo(args)
                    "onStartNavi" -> if (usingComponent) {
                        // A missing or non-numeric type counts as 0, which is treated as
                        // simulation.
                        val type = (args?.getOrNull(0) as? Number)?.toInt() ?: 0
                        handler.post {
                            // type 1 为真实导航，其余按模拟处理
                            if (arrivalSession.begin(epoch, type != 1)) {
                                RideRecorder.start("导航", "导航组件", type != 1)
                                ToooonyLink.begin("sdk", "导航组件目的地", type != 1)
                            }
                        }
                    }
                    else -> if (isCruiseCallback(method.name)) {
                        val a = args
                        handler.post { onCruiseCallback(method.name, a) }
                    }
                }
            } catch (e: Exception) {
                // Errors are kept in extraInfo instead of propagating into the SDK's calling
                // thread.
                extraInfo = "处理 ${method.name} 出错：${e.message}"
            }
            defaultValue(method.returnType)
        } as AMapNaviListener
    }

    /**
     * Only onExitPage matters: it cancels the epoch, posts resetState if that epoch is still
     * current, and finishes with C. The default epoch is taken when the page is opened, right
     * after attach.
     */
    private fun makePageCallback(epoch: Long = arrivalSession.generation()): INaviInfoCallback {
        return Proxy.newProxyInstance(
            INaviInfoCallback::class.java.classLoader, arrayOf(INaviInfoCallback::class.java)
        ) { proxy, method, args ->
            when (method.name) {
                "toString" -> return@newProxyInstance "MotoNavPageCallback"
                "equals" -> return@newProxyInstance proxy === args?.getOrNull(0)
                "hashCode" -> return@newProxyInstance System.identityHashCode(proxy)
                "onExitPage" -> {
                    arrivalSession.cancel(epoch)
                    handler.post {
                        if (arrivalSession.isCurrent(epoch)) resetState()
                    }
                    finish("C", "已退出导航", epoch)
                }
            }
            defaultValue(method.returnType)
        } as INaviInfoCallback
    }

    /**
     * Ignores a rerouting start while guidance isn't active, and ignores repeated states. Each
     * change goes to ToooonyLink with the good-fix flag and to the bike as #y,1 or #y,0.
     */
    fun setRerouting(on: Boolean) {
        if (on && !active) return
        if (on == rerouting) return
        rerouting = on
        ToooonyLink.state("sdk", on, !gpsWeakSent && toooonyFixAt > 0L && now() - toooonyFixAt < 5000L)
        BleLink.send(if (on) "#y,1" else "#y,0")
    }

    /**
     * Each change of the weak-GPS state goes to ToooonyLink and the bike once; the good-fix flag
     * is false while the signal is weak.
     */
    private fun setGpsWeak(w: Boolean) {
        if (w == gpsWeakSent) return
        gpsWeakSent = w
        ToooonyLink.state("sdk", rerouting, !w && toooonyFixAt > 0L && now() - toooonyFixAt < 5000L)
        BleLink.send(if (w) "#x,1" else "#x,0")
        extraInfo = if (w) "GPS 信号弱" else "GPS 信号恢复"
    }

    // 更快路线建议：记下新路线 ID 和省下的分钟数，30 秒内没接受就清掉
    private fun onSuggestChangePath(args: Array<out Any?>?) {
        val a = args ?: return
        val newId = a.getOrNull(0) ?: return
        val save = (a.getOrNull(2) as? Number)?.toInt() ?: 0
        // The saving in seconds is rounded to minutes: 45 s gives 1 and 150 s gives 3, never less
        // than 1.
        val min = max(1, (save + 30) / 60)
        suggestNewId = newId
        uiSuggestMin = min
        BleLink.send("#h,$min")
        extraInfo = "发现更快路线，能省约 $min 分钟（新路线 $newId）"
        handler.removeCallbacks(suggestTimeout)
        handler.postDelayed(suggestTimeout, 30_000)
    }

    /**
     * Tries selectMainPathID by reflection, first with a Long and then with an Int argument, and
     * clears the suggestion whether or not it worked.
     */
    fun acceptSuggest(): Boolean {
        val id = suggestNewId ?: return false
        val n = navi ?: return false
        val lid = (id as? Number)?.toLong() ?: return false
        val ok = Refl.call(n, "selectMainPathID", lid).first ||
            Refl.call(n, "selectMainPathID", lid.toInt()).first
        extraInfo = if (ok) "已换到更快的路线" else "没能切换路线（这个 SDK 版本可能不支持）"
        clearSuggest()
        return ok
    }

    /**
     * Always cancels the timeout, but sends #h only when a suggestion was showing.
     */
    fun clearSuggest() {
        handler.removeCallbacks(suggestTimeout)
        if (suggestNewId == null && uiSuggestMin == 0) return
        suggestNewId = null
        uiSuggestMin = 0
        BleLink.send("#h")
    }

    // 路况：把拥堵（状态 ≥2）的路段合并成 起点,终点,状态 发给车上
    private fun pushTraffic() {
        lastTrafficAt = now()
        val path = navi?.naviPath ?: return
        val list = Refl.call(path, "getTrafficStatuses").second as? List<*> ?: return
        val segs = ArrayList<IntArray>()
        var pos = 0
        for (o in list) {
            // Segments are walked in route order, with pos the distance from the route start; a
            // segment without a length is skipped and does not advance pos.
            val len = Refl.callInt(o, "getLength") ?: continue
            val st = Refl.callInt(o, "getStatus") ?: 0
            if (st >= 2 && len > 0) {
                val last = segs.lastOrNull()
                // Example: the entry (0,200,3) followed by a status-3 segment at 203 with length
                // 57 merges into (0,260,3); a gap of more than 5 m or a different status starts a
                // new entry.
                if (last != null && last[2] == st && last[1] >= pos - 5) {
                    last[1] = pos + len
                } else {
                    segs.add(intArrayOf(pos, pos + len, st))
                }
            }
            pos += len
        }
        val sb = StringBuilder("#u")
        for (sg in segs) {
            val part = ",${sg[0]},${sg[1]},${sg[2]}"
            // Stops adding once the message would exceed 480 characters, dropping the farther
            // segments.
            if (sb.length + part.length > 480) break
            sb.append(part)
        }
        val m = sb.toString()
        if (m != lastTrafficMsg) {
            lastTrafficMsg = m
            BleLink.send(m)
        }
    }

    /**
     * Reuses attach, then registers a cruise listener proxy found by class name. A failed
     * registration is ignored; only a failed startAimlessMode aborts, after removing the listener.
     * Returns null on success, or else a message to show.
     */
    fun startCruise(context: Context): String? {
        val n = attach(context) ?: return lastInfo
        try {
            val cls = Class.forName("com.amap.api.navi.AimlessModeListener")
            val l = Proxy.newProxyInstance(cls.classLoader, arrayOf(cls)) { proxy, m, a ->
                if (m.name == "toString") return@newProxyInstance "MotoNavCruise"
                if (m.name == "equals") return@newProxyInstance proxy === a?.getOrNull(0)
                if (m.name == "hashCode") return@newProxyInstance System.identityHashCode(proxy)
                // Every call other than the Object methods goes to onCruiseCallback on the main
                // thread.
                handler.post { onCruiseCallback(m.name, a) }
                defaultValue(m.returnType)
            }
            if (Refl.call(n, "addAimlessModeListener", l).first) aimlessListener = l
        } catch (_: Throwable) {
        }
        if (!Refl.call(n, "startAimlessMode", 3).first) {
            aimlessListener?.let { Refl.call(n, "removeAimlessModeListener", it) }
            aimlessListener = null
            return "这个版本的高德 SDK 不支持巡航模式"
        }
        cruiseIdle.start(now())
        cruising = true
        ToooonyLink.begin("sdk", "巡航模式", false)
        ToooonyLink.cruise()
        RideRecorder.start("巡航", "巡航")
        cruiseRaw = "巡航已开始，等高德发来数据…"
        lastInfo = "巡航中"
        BleLink.send("#z,1")
        handler.removeCallbacks(cruiseTick); handler.postDelayed(cruiseTick, 300)
        return null
    }

    /**
     * resetState runs only if no newer session opened meanwhile; then C is sent to the bike.
     */
    fun stopCruise() {
        if (!cruising) return
        val epoch = arrivalSession.generation()
        endCruiseQuietly()
        handler.post {
            if (arrivalSession.isCurrent(epoch)) resetState()
        }
        BleLink.send("C")
        lastInfo = "巡航已结束"
    }

    /**
     * Unlike stopCruise, this sends only #z,0 and does not reset per-trip fields; attach and
     * prepareWebMotorNavigation call it before starting something else.
     */
    private fun endCruiseQuietly() {
        if (!cruising) return
        arrivalSession.cancel(arrivalSession.generation())
        ToooonyLink.end("sdk", false)
        cruising = false
        RideRecorder.stop()
        cruiseIdle.stop()
        handler.removeCallbacks(cruiseTick)
        Refl.call(navi, "stopAimlessMode")
        aimlessListener?.let { Refl.call(navi, "removeAimlessModeListener", it) }
        aimlessListener = null
        BleLink.send("#z,0")
    }

    /**
     * Matches on substrings of the lowercased name, so any listener method containing these words
     * is routed to the cruise handler.
     */
    private fun isCruiseCallback(name: String): Boolean {
        val n = name.lowercase()
        return "facility" in n || "aimless" in n || "eleccamera" in n
    }

    // 依次试几个 getter，取第一个返回数字的
    private fun num(o: Any?, vararg names: String): Double? {
        for (n in names) {
            val r = Refl.call(o, n)
            // first is the success flag; a getter that exists but returns a non-number is skipped.
            if (r.first && r.second is Number) return (r.second as Number).toDouble()
        }
        return null
    }

    /**
     * Flattens the arguments into items: array and collection elements, plus single objects that
     * are not numbers, strings or booleans. A name containing "camera" marks a camera callback. An
     * empty list clears the matching map layer, and a non-camera list replaces facPts wholesale.
     */
    private fun onCruiseCallback(name: String, args: Array<out Any?>?) {
        val items = ArrayList<Any>()
        var isList = false
        args?.forEach { a ->
            when {
                a is Array<*> -> {
                    isList = true
                    a.forEach { if (it != null) items.add(it) }
                }
                a is Collection<*> -> {
                    isList = true
                    a.forEach { if (it != null) items.add(it) }
                }
                a != null && a !is Number && a !is String && a !is Boolean -> items.add(a)
            }
        }
        val camCb = "camera" in name.lowercase()
        if (items.isEmpty()) {
            if (camCb && isList) {
                cruiseCamPts = emptyList()
                pushCamMap()
            }
            if (isList && !camCb) {
                facPts.clear()
                pushCamMap()
            }
            cruiseRaw = "$name：0 个（${clock()}）"
            return
        }
        val t = now()
        val raw = StringBuilder()
        val cams = ArrayList<MapPt>()
        var best: MapPt? = null
        var bestLat = 0.0
        var bestLng = 0.0
        if (isList && !camCb) facPts.clear()
        for (o in items) {
            val type = num(o, "getBroadcastType", "getType", "getCameraType")?.toInt() ?: -1
            var lng = num(o, "getCoorX", "getLongitude", "getX")
            var lat = num(o, "getCoorY", "getLatitude", "getY")
            // Coordinates fall back to a nested coordinate object when the direct getters fail or
            // give latitude 0.
            if (lat == null || lng == null || lat == 0.0) {
                val c = Refl.call(o, "getCoord").second ?: Refl.call(o, "getCoordinate").second
                lat = num(c, "getLatitude")
                lng = num(c, "getLongitude")
            }
            val spd = max(0, num(o, "getLimitSpeed", "getSpeed", "getCameraSpeed")?.toInt() ?: 0)
            val dist = num(o, "getDistance", "getCameraDistance")?.toInt() ?: -1
            val asCam = camCb || FacTypes.isCamera(type)
            if (raw.length < 260) {
                raw.append("[${if (asCam) "眼" else FacTypes.name(type)} 类型$type ${if (spd > 0) "限速$spd " else ""}${dist}米] ")
            }
            if (lat != null && lng != null && lat != 0.0 && dist <= 1000) {
                val p = MapFeeder.toFrame(lat, lng) ?: continue
                if (asCam) {
                    // Camera points get icon 2 when they carry a limit and 1 otherwise; only a
                    // limited camera within cameraRange can become the warning.
                    val mp = MapPt(p[0], p[1], spd, if (spd > 0) 2 else 1, dist, t)
                    cams.add(mp)
                    if (spd > 0 && dist in 0..cameraRange() && (best == null || dist < best.dist)) {
                        best = mp
                        bestLat = lat
                        bestLng = lng
                    }
                } else {
                    // 按网格和类型去重
                    facPts["${p[0] / 5},${p[1] / 5},$type"] = MapPt(p[0], p[1], 0, FacTypes.iconOf(type), dist, t)
                }
            }
        }
        if (camCb || cams.isNotEmpty()) {
            // cruiseCamPts is replaced only while cruising; the nearest limited camera drives the
            // same warning state that onCameras uses.
            if (cruising) cruiseCamPts = cams
            val b = best
            if (cruising && b != null) {
                lastCamAt = now()
                if (b.spd != camLimit || camLat != bestLat || camLng != bestLng) camMinDist = Int.MAX_VALUE
                camLimit = b.spd
                camLat = bestLat
                camLng = bestLng
                camBaseDist = b.dist
                updateCamDist(b.dist)
            }
        }
        cruiseRaw = "$name：${items.size} 个 $raw（${clock()}）"
        pushCamMap()
    }

    private fun clock(): String = SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(Date())

    // 底图：最多 10 个点，按距离排序
    private fun pushCamMap() {
        // Merges the three point sets, keeps the 10 nearest, and sends #c with the frame id
        // followed by x,y,limit,icon for each point. With no points or no frame, it sends a bare
        // #c.
        val fid = MapFeeder.frameId()
        val all = (navCamPts + cruiseCamPts + facPts.values).sortedBy { it.dist }.take(10)
        val sb = StringBuilder()
        for (p in all) sb.append(",${p.x},${p.y},${p.spd},${p.icon}")
        val m = if (all.isNotEmpty() && fid != null) "#c,$fid$sb" else "#c"
        if (m != lastCamMapMsg) {
            lastCamMapMsg = m
            BleLink.send(m)
        }
    }

    private fun defaultValue(t: Class<*>): Any? = when (t) {
        Boolean::class.javaPrimitiveType -> false
        Int::class.javaPrimitiveType -> 0
        Long::class.javaPrimitiveType -> 0L
        Float::class.javaPrimitiveType -> 0f
        Double::class.javaPrimitiveType -> 0.0
        else -> null
    }

    /**
     * x and y are frame coordinates from MapFeeder.toFrame, and dist is the reported distance used
     * for sorting. at is the main-thread time for cruise points and 0 for navigation cameras.
     */
    private class MapPt(
        val x: Int,
        val y: Int,
        val spd: Int,
        val icon: Int,
        val dist: Int,
        val at: Long = 0L
    )
}

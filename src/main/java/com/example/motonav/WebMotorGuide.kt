/*
 * Runs one motorcycle navigation session along a chosen WebMotorRoute, fed either by AMap location
 * fixes or by a simulated ride along the route's MotorTrack. start resets all session state, bumps
 * generation and posts a one-second tick on the main looper. Every accepted position goes through
 * offer, which projects it onto the track, finds the current step, and recomputes distances and
 * ETA. offer then pushes guidance to BleLink, MapFeeder, NaviVoice and ToooonyLink. Rerouting
 * loads on a single worker thread and posts its result back to the main looper, where a generation
 * check drops results from a stopped or restarted session. complete and stop both stop location
 * updates and the tick.
 */
package com.example.motonav

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import java.util.concurrent.Executors
import kotlin.math.roundToInt

object WebMotorGuide {
  @Volatile var active = false
    private set
  @Volatile var arrived = false
    private set
  @Volatile var status = "尚未开始网页导航"
    private set
  @Volatile var route: WebMotorRoute? = null
    private set
  @Volatile var direction = "S"
    private set
  @Volatile var instruction = "等待定位"
    private set
  @Volatile var turnMeters = 0
    private set
  @Volatile var remaining = 0
    private set
  @Volatile var remainingS = 0
    private set
  @Volatile var speed = 0
    private set
  @Volatile var lat = Double.NaN
    private set
  @Volatile var lng = Double.NaN
    private set
  @Volatile var bearing = 0f
    private set
  @Volatile var simulation = false
    private set
  @Volatile var paused = false
    private set
  @Volatile var simulationKmh = 60
  private var tracker: MotorTrack? = null
  private var location: AMapLocationClient? = null
  /**
   * Incremented by every start and stop; location callbacks and reroute results capture it and
   * discard their work once it no longer matches.
   */
  private var generation = 0
  private val main = Handler(Looper.getMainLooper())
  private val worker = Executors.newSingleThreadExecutor()
  private var simProgress = 0.0
  private var lastSimAt = 0L
  private var lastFixAt = 0L
  private var lastFixStamp = 0L
  /**
   * Starts 30 s in the past, so the first reroute of a session passes the 30 s throttle.
   */
  private var lastRetryAt = -30_000L
  private var requestInFlight = false
  private var rerouting = false
  private var routeSent = ""
  private var lastLat = Double.NaN
  private var lastLng = Double.NaN
  private var lastVoice = ""
  private var roadSent = ""
  private var footerSent = ""
  private var progress = 0.0
  private var tripM = 0.0
  private var tripMax = 0
  private var startedAt = 0L
  private var hasFix = false
  /**
   * Along-track position of each via point on the current tracker, in the same order as
   * request.vias; reroute uses it to drop vias already passed.
   */
  private var viaProgress: List<Double> = emptyList()
  /**
   * Repeats every second while active. In real mode, more than 10 s without an accepted fix marks
   * the GPS as weak.
   */
  private val tick = object : Runnable { override fun run() {
    if (!active) return
    val now = SystemClock.elapsedRealtime()
    if (simulation && !paused) {
      val tr = tracker ?: return
      // dt is capped at 2 s so a delayed tick cannot jump far. A zero lastSimAt (first tick, or
      // just after pausing) adds no distance. At 60 km/h, 1 s advances 16.67 m. The heading is
      // taken toward a point 5 m ahead; at the end of the track the last bearing and a speed of 0
      // are kept.
      val dt = if (lastSimAt == 0L) 0.0 else ((now - lastSimAt) / 1000.0).coerceIn(0.0, 2.0)
      simProgress = (simProgress + simulationKmh / 3.6 * dt).coerceAtMost(tr.total)
      val p = tr.at(simProgress); val q = tr.at((simProgress + 5).coerceAtMost(tr.total))
      val b = if (simProgress < tr.total) MotorTrack.bearing(p[0], p[1], q[0], q[1]) else bearing
      offer(p[0], p[1], 3.0, if (simProgress < tr.total) simulationKmh / 3.6 else 0.0, b, System.currentTimeMillis())
      lastSimAt = now
    }
    if (!simulation && now - lastFixAt > 10_000L) {
      status = "GPS 信号弱，导航进度已暂停，等待新定位"
      BleLink.send("#x,1")
    }
    main.postDelayed(this, 1000)
  } }

  /**
   * Calls stop(false) first, so a previous session is torn down without sending the cancel
   * messages. The later generation++ also invalidates that session's listeners. Setting lastFixAt
   * to startedAt gives 10 s before the weak-GPS warning.
   */
  fun start(context: Context, chosen: WebMotorRoute, emulate: Boolean) {
    stop(false); NaviBridge.prepareWebMotorNavigation()
    ToooonyLink.begin("web", chosen.request.end.name, emulate)
    generation++
    route = chosen; tracker = chosen.tracker(); active = true; arrived = false
    simulation = emulate; paused = false; simProgress = 0.0; lastSimAt = 0L
    lat = Double.NaN; lng = Double.NaN; hasFix = false; progress = 0.0; speed = 0
    tripM = 0.0; tripMax = 0; lastLat = Double.NaN; lastLng = Double.NaN
    startedAt = SystemClock.elapsedRealtime(); lastFixAt = startedAt; lastFixStamp = 0L
    remaining = chosen.distance; remainingS = chosen.seconds
    instruction = "等待定位"; status = if (emulate) "网页摩托车模拟导航" else "正在获取高德定位…"
    routeSent = ""; roadSent = ""; footerSent = ""; lastVoice = ""
    lastRetryAt = -30_000L; requestInFlight = false; rerouting = false
    // tracker was assigned just above, so the non-null assertion holds here.
    viaProgress = chosen.request.vias.map { tracker!!.nearestProgress(it.lat, it.lng) }
    MapFeeder.onNaviStart(); MapFeeder.ghost = null
    BleLink.send("#z,0"); BleLink.send("#j"); BleLink.send("#k"); BleLink.send("#g")
    BleLink.send("#c"); BleLink.send("#y,0"); BleLink.send("#x,0")
    RideRecorder.start("网页摩托车", chosen.request.end.name, emulate)
    NaviVoice.load(context)
    NaviVoice.muted = context.getSharedPreferences("motonav", Context.MODE_PRIVATE).getBoolean("nav_muted", false)
    if (!emulate) {
      val expectedGeneration = generation
      val client = AMapLocationClient(context.applicationContext)
      val option = AMapLocationClientOption().apply {
        locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        interval = 1000; isNeedAddress = false; isLocationCacheEnable = false; isOffset = true
      }
      client.setLocationOption(option)
      // Fixes are handled on the main looper. A fix is rejected if the session ended or was
      // replaced, the error code is non-zero, or the timestamp is missing. It is also rejected if
      // the timestamp is over 2 s in the future, over 15 s old, or not newer than the last
      // accepted one. A non-GCJ02 fix is rejected after its timestamp has already been recorded.
      client.setLocationListener { fix -> main.post {
        if (!active || generation != expectedGeneration) return@post
        if (fix?.errorCode != 0) { status = "定位失败：" + (fix?.errorInfo ?: "无数据"); return@post }
        val age = System.currentTimeMillis() - fix.time
        if (fix.time <= 0 || age < -2000 || age > 15_000 || fix.time <= lastFixStamp) {
          status = "定位数据过期，等待新定位"; return@post
        }
        lastFixStamp = fix.time
        if (!fix.coordType.equals("GCJ02", true)) {
          status = "定位坐标系不匹配，等待高德坐标"; return@post
        }
        offer(fix.latitude, fix.longitude, fix.accuracy.toDouble(), fix.speed.toDouble(), fix.bearing, fix.time)
      } }
      client.startLocation(); location = client
    }
    main.post(tick)
  }

  /**
   * Clearing lastSimAt makes the next tick add no distance, so paused time is not simulated.
   */
  fun togglePause() { paused = !paused; lastSimAt = 0L }
  private fun offer(la: Double, lo: Double, accuracy: Double, mps: Double, heading: Float, wall: Long) {
    if (!active) return
    val tr = tracker ?: return
    // A null from tr.update rejects the fix, and nothing downstream is updated.
    val fix = tr.update(la, lo, accuracy, mps, SystemClock.elapsedRealtime()) ?: run {
      status = "定位精度不足或位置跳变，等待有效定位"; return
    }
    lat = la; lng = lo; bearing = heading; lastFixAt = SystemClock.elapsedRealtime(); hasFix = true
    // Converted to km/h and clamped to 0..250, e.g. 16.7 m/s gives 60.
    speed = (mps * 3.6).roundToInt().coerceIn(0, 250); tripMax = maxOf(tripMax, speed)
    // Legs of 300 m or more between fixes count as jumps and are left out of the trip distance.
    if (!lastLat.isNaN()) MotorTrack.distance(lastLat, lastLng, la, lo).let { if (it < 300) tripM += it }
    lastLat = la; lastLng = lo
    progress = fix.progress
    if (!simulation) RideRecorder.onFix(la, lo, wall, System.currentTimeMillis(), accuracy, speed.toDouble())
    Brightness.updateLocation(la, lo)
    MapFeeder.onLocation(la, lo, heading, speed)
    val current = route ?: return
    // routeSent is set only when MapFeeder.onRoute returns true, so the route upload is retried on
    // each fix until it is accepted.
    if (routeSent != current.key && MapFeeder.onRoute(current.key, current.points)) routeSent = current.key
    // The current step is the first one whose end lies more than 2 m ahead of the progress; past
    // all of them, it is the last step.
    val stepIndex = current.steps.indexOfFirst { tr.cum[it.endIndex] > fix.progress + 2 }.let { if (it < 0) current.steps.lastIndex else it }
    val step = current.steps[stepIndex]
    val stepLength = tr.cum[step.endIndex] - tr.cum[step.startIndex]
    // This is the share of the step still ahead. For a step spanning cum 1000..1400 at progress
    // 1100, it is 300/400 = 0.75. A 400 m, 60 s step then gives turnMeters 300 and 45 s for this
    // step.
    val stepFraction = if (stepLength > 0) ((tr.cum[step.endIndex] - fix.progress) / stepLength).coerceIn(0.0, 1.0) else 0.0
    turnMeters = (step.distance * stepFraction).roundToInt()
    remaining = turnMeters + current.steps.drop(stepIndex + 1).sumOf { it.distance }
    remainingS = (step.duration * stepFraction).roundToInt() + current.steps.drop(stepIndex + 1).sumOf { it.duration }
    direction = step.dir; val next = current.steps.getOrNull(stepIndex + 1)?.road.orEmpty()
    instruction = if (step.action.isNotBlank()) "${step.action}${if (next.isNotBlank()) "进入$next" else ""}" else "沿${step.road.ifBlank { "当前道路" }}行驶"
    // Counts the lights on the current step and on every later step.
    val lights = current.steps.drop(stepIndex).sumOf { it.lights }
    ToooonyLink.guidance("web", direction, instruction, turnMeters, remaining, remainingS, speed, true, rerouting, wall)
    status = when { requestInFlight -> "偏航，正在重新规划摩托车路线…"; fix.offRoute -> "已偏离路线 · 距路线 ${fix.offset.roundToInt()} 米"; simulation -> "网页摩托车模拟 · ${simulationKmh} km/h"; else -> "网页摩托车导航 · 定位精度 ${accuracy.roundToInt()} 米" }
    BleLink.send("#x,0"); BleLink.send("#v,$speed")
    // Turn, road, ETA and voice updates are sent only while on the route.
    if (!fix.offRoute) {
      BleLink.send("$direction,$turnMeters")
      // The image is re-rendered only when the text, cut to 160 characters, changes.
      val rs = instruction.take(160); if (rs != roadSent) { roadSent = rs; TextImage.render(rs, 290, 26f, 18f)?.let { BleLink.sendImage(0, it.w, it.h, it.data) } }
      val arrival = java.util.Calendar.getInstance().apply { add(java.util.Calendar.SECOND, remainingS) }
      // Packs the arrival time as HHMM, e.g. 14:05 becomes 1405; the footer unpacks it with /100
      // and %100.
      val arrivalHhmm = arrival.get(java.util.Calendar.HOUR_OF_DAY) * 100 + arrival.get(java.util.Calendar.MINUTE)
      BleLink.send("#e,$remaining,$arrivalHhmm,$lights")
      val footer = "%.1fkm · %02d:%02d到达".format(remaining / 1000.0, arrivalHhmm / 100, arrivalHhmm % 100)
      if (footer != footerSent) { footerSent = footer; TextImage.render(footer, 240, 19f, 15f)?.let { BleLink.sendImage(1, it.w, it.h, it.data) } }
      // Distance bands 0–30, 31–100, 101–300, 301–800 and over 800 m. Keying the announcement by
      // route, step and band speaks each band once per step. The over-800 band omits the distance.
      val bucket = when { turnMeters <= 30 -> 0; turnMeters <= 100 -> 1; turnMeters <= 300 -> 2; turnMeters <= 800 -> 3; else -> 4 }
      val voiceKey = "${current.key}:$stepIndex:$bucket"
      if (voiceKey != lastVoice) { lastVoice = voiceKey; if (!NaviVoice.muted) NaviVoice.speak(if (bucket < 4) "前方${turnMeters}米，$instruction" else instruction) }
    }
    // Arrival takes precedence. Only real mode reroutes. Once back on route with no request
    // pending, the rerouting flag is cleared.
    if (fix.arrived) complete() else if (!simulation && fix.offRoute) reroute() else if (!fix.offRoute && !requestInFlight && rerouting) { rerouting = false; BleLink.send("#y,0") }
  }

  /**
   * The 30 s throttle counts from the start of each attempt, whether or not it succeeds.
   */
  fun reroute() {
    if (!active || simulation || !hasFix || requestInFlight) return
    val now = SystemClock.elapsedRealtime(); if (now - lastRetryAt < 30_000) return
    lastRetryAt = now; requestInFlight = true; rerouting = true; val expectedGeneration = generation
    val current = route ?: return
    // Keeps vias not more than 30 m behind the current progress on the old track, e.g. a via at
    // 500 m is kept until progress reaches 530.
    val futureVias = current.request.vias.filterIndexed { i, _ -> progress < viaProgress[i] + 30 }
    val request = current.request.copy(start = MotorPoint(lat, lng, "当前位置"), vias = futureVias)
    status = "正在重新规划摩托车路线…"
    BleLink.send("#y,1"); ToooonyLink.state("web", true, true)
    if (!NaviVoice.muted) NaviVoice.speak("已偏离路线，重新规划摩托车路线")
    // first() throws on an empty result, and runCatching records that as a failure.
    worker.execute { val next = runCatching {
      WebMotorRoutes.load(request).first()
    }; main.post {
      if (!active || expectedGeneration != generation) return@post
      requestInFlight = false
      // Progress is reset because positions are now measured along the new track. routeSent and
      // lastVoice are cleared so the route is re-sent and guidance re-announced.
      next.getOrNull()?.let { route = it; tracker = it.tracker(); routeSent = ""; lastVoice = ""; progress = 0.0; viaProgress = it.request.vias.map { v -> tracker!!.nearestProgress(v.lat, v.lng) }; rerouting = false; BleLink.send("#y,0"); remaining = it.distance; remainingS = it.seconds; status = "摩托车路线已重算，等待新定位" }
      // On failure, rerouting stays set and requestInFlight is cleared, so a later off-route fix
      // retries once the 30 s throttle allows.
      next.exceptionOrNull()?.let { e -> status = "摩托车重算失败：${e.message}；30 秒后再试。请停稳后查看路线。" }
    } }
  }

  /**
   * The arrived check makes this run once. Clearing active stops the tick and ignores further
   * offers. The trip summary truncates minutes, e.g. 95 s reports 1.
   */
  private fun complete() {
    if (!active || arrived) return
    arrived = true; active = false; remaining = 0; turnMeters = 0; status = "已到达目的地"; ToooonyLink.end("web", true); instruction = "已到达目的地"; direction = "A"; location?.stopLocation(); location?.onDestroy(); location = null; main.removeCallbacks(tick); RideRecorder.stop(); BleLink.send("#y,0"); BleLink.send("#x,0")
    val minutes = ((SystemClock.elapsedRealtime() - startedAt) / 60_000).toInt()
    BleLink.sendEvent("#O${tripM.roundToInt()}/$minutes/$tripMax")
    BleLink.send("A,0"); if (!NaviVoice.muted) NaviVoice.speak("已到达目的地")
  }

  /**
   * hadSession depends on route being set, so the recorder stop and the cancel messages are
   * skipped when no route was loaded. The generation bump invalidates pending reroute and location
   * callbacks.
   */
  fun stop(sendCancel: Boolean = true) {
    ToooonyLink.end("web", false)
    val hadSession = route != null; generation++
    active = false; requestInFlight = false; hasFix = false; arrived = false
    main.removeCallbacks(tick); runCatching { location?.stopLocation(); location?.onDestroy() }; location = null
    if (hadSession) RideRecorder.stop()
    route = null; tracker = null; status = "网页导航已退出"
    if (hadSession && sendCancel) { BleLink.send("#y,0"); BleLink.send("#x,0"); BleLink.send("C") }
  }
}

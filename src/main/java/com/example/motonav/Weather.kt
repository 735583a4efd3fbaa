/*
 * Finds the phone's position, looks up the local district and the current and hourly weather, and
 * sends the result to the round screen over BleLink. request() posts its checks to the main
 * looper, and refresh() then tries a one-shot AMap fix. After an AMap error or a 15-second silence
 * it falls back to the phone's LocationManager. A fix starts two parallel branches: resolvePlace
 * reverse-geocodes on a single worker thread, and queryHourly calls QWeatherClient on its own
 * thread. Both hand their results back through main-thread posts, where requestId drops results
 * from older runs. done() builds the #W message and pre-rendered images once the hourly data is
 * in, and push() sends them.
 */
package com.example.motonav

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import java.time.LocalTime
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object Weather {
    private val main = Handler(Looper.getMainLooper())
    private const val HOURS = 5
    /**
     * Status or summary text, used by detailText when there is no result yet; every assignment is
     * also written to the log.
     */
    @Volatile var info: String = "（还没查过：在圆屏上左右滑到天气页就会查）"
        private set(value) {
            field = value
            android.util.Log.i("MotoNavWeather", value)
        }
    /**
     * qResult is set back to null by every refresh() and save(), so while a query is running this
     * returns the status text instead.
     */
    fun detailText(): String = qResult?.let {
        "${place}\n${it.text} ${it.temperature}°\n${it.wind} · ${it.humidity}\n\n" +
            "降水：${it.rain}\n空气：${it.air}\n\n${it.warningTitle}\n${it.warningBody}\n${it.warningAdvice}\n\n" +
            "${it.notes}\n\n${it.attribution}\n预警可能延迟，请以官方最新发布为准。"
    } ?: info
    /**
     * The positions are read by done(). queryHourly always leaves index 3 empty, so no wind level
     * is added, and index 5 holds the local arrival time as HH:MM.
     */
    private var live: Array<String>? = null       // now, temp, wind, windScale, humGuess, time
    private var fc: List<IntArray>? = null
    /**
     * Each row is [hour, icon, temperature, probability], appended in that order to the H section
     * of the #W message.
     */
    private var hourly: List<IntArray>? = null
    /**
     * done() goes on only when all three flags are true. refresh() presets live and fc as done
     * because queryHourly fills live together with hourly.
     */
    private var liveDone = false; private var fcDone = false; private var hourlyDone = false
    private var omCur: DoubleArray? = null
    /**
     * Needs ctx to be set, so init() must run first. host() and key() guard against a null ctx,
     * but save() does not.
     */
    private fun qPrefs() = ctx!!.getSharedPreferences("qweather", Context.MODE_PRIVATE)
    fun host(): String = if (ctx == null) "" else (qPrefs().getString("host", "") ?: "")
    fun key(): String = if (ctx == null) "" else (qPrefs().getString("key", "") ?: "")

    fun save(host: String, key: String) {
        val cleanHost = QWeatherClient.normalizeHost(host)
        // A key that is blank or contains any whitespace is rejected before anything is stored, so
        // the trim() that follows never changes an accepted key.
        if (key.isBlank() || key.any(Char::isWhitespace)) throw IllegalArgumentException("请填写有效的 API Key")
        qPrefs().edit().putString("host", cleanHost).putString("key", key.trim()).apply()
        // Bumping requestId makes callbacks from any query still in flight discard themselves.
        // Clearing lastMsg, lastAt and retryAt makes the next request() query at once with the new
        // credentials.
        requestId += 1
        busy = false; retryAt = 0L; lastMsg = null; qResult = null; lastAt = 0L
        BleLink.clearWeather(); info = "和风配置已保存，滑到天气页查询"
    }
    private var place = ""
    private var placePending = false
    private var placeFixAgeS = 0L
    private var requestId = 0
    /**
     * One daemon thread runs the reverse geocodes one at a time and does not keep the process
     * alive.
     */
    private val geocodeWorker: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "MotoNav-weather-area").apply { isDaemon = true }
    }

    private var hourlyErr = ""; private var amapErr = ""; private var placeErr = ""
    /**
     * retryAt is a back-off deadline set 120 s after a failed weather query. busyAt stamps the
     * start of refresh() for the 90-second override in request().
     */
    private var busy = false; private var retryAt = 0L; private var busyAt = 0L
    private const val FRESH_MS = 10 * 60 * 1000L  // 天气 10 分钟内别反复查
    /**
     * True while the coordinates come from AMap, which resolvePlace treats as GCJ-02. Phone fixes
     * are WGS-84, so queryHourly converts them with wgsToGcj when this is false.
     */
    private var weatherCoordinateIsAmap = true
    private var ctx: Context? = null
    private var qResult: QWeatherClient.Result? = null
    private var lastMsg: String? = null
    private var lastImg3: TextImage.Img? = null   // 区域·天气（slot3）预渲
    private var lastImg4: TextImage.Img? = null   // 风·湿度（slot4）预渲
    private var lastAt = 0L

    /**
     * Only the first call counts, and only the application context is kept.
     */
    fun init(context: Context) {
        if (ctx != null) return  // 只初始化一次
        ctx = context.applicationContext
        NaviBridge.initPrivacy(ctx!!)
    }

    // busy 卡住超过 90s 自动放行。
    fun request() {
        // Checks run in this order: configuration, back-off, freshness, busy. Example: a refresh
        // starts at t=0 and is still busy; a call at 60 s is ignored, while one at 95 s starts a
        // new refresh.
        main.post {
            if (host().isBlank() || key().isBlank()) {
                info = "请在手机地图 Key 中填写和风 API Host 与 API Key"
                BleLink.clearWeather(); return@post
            }
            val now = SystemClock.elapsedRealtime()
            // During the 2-minute back-off, calls are dropped silently and info keeps the failure
            // text.
            if (now < retryAt) return@post
            // 数据够新就不重查
            if (lastMsg != null && now - lastAt < FRESH_MS) { push(); return@post }
            if (busy && now - busyAt < 90_000) return@post
            refresh()
        }
    }

    private fun refresh() {
        val c = ctx ?: run { info = "App 还没准备好"; return }
        // The pre-incremented id is this run's token. Every delayed or async callback compares it
        // with requestId and drops its result if a newer run has started.
        val id = ++requestId; busy = true; busyAt = SystemClock.elapsedRealtime(); info = "正在定位…"
        place = ""; placePending = false; placeErr = ""; placeFixAgeS = 0
        live = null; fc = null; hourly = null
        liveDone = true; fcDone = true; hourlyDone = false
        hourlyErr = ""; amapErr = ""; omCur = null; qResult = null
        weatherCoordinateIsAmap = true

        if (!Keys.hasAmap(c)) { amapErr = "没填高德 key"; phoneLocate(id) }
        else {
            // 高德 15 秒没回调就改用手机定位
            var resolved = false
            // The timeout and the listener both run on the main looper and both check and set
            // resolved, so only the first of them acts. If AMap answers at 16 s, after the timeout
            // has already started phoneLocate, that answer is dropped.
            main.postDelayed({ if (id == requestId && !resolved) { resolved = true; amapErr = "高德定位 15 秒没回音"; phoneLocate(id) } }, 15_000)
            try {
                val loc = AMapLocationClient(c)
                loc.setLocationOption(AMapLocationClientOption().setOnceLocation(true).setNeedAddress(true).setHttpTimeOut(15_000)
                    .setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy))
                loc.setLocationListener { l ->
                    main.post {
                        // The client is one-shot, so it is stopped and destroyed on every
                        // callback, even a stale one.
                        try { loc.stopLocation(); loc.onDestroy() } catch (_: Exception) {}
                        if (id != requestId || resolved) return@post
                        resolved = true
                        if (l != null && l.errorCode == 0) {
                            if (l.adCode != null) {}
                            // place is filled straight from AMap. When the district is blank,
                            // resolvePlace is asked for it with the "autonavi" type, so its
                            // Geocoder fallback converts back to WGS-84. Otherwise placePending
                            // stays false and the hourly result alone completes the run.
                            place = WeatherArea.format(l.city, l.district)
                            // 区县为空时再逆地理补区县
                            if (l.district.isNullOrBlank())
                                resolvePlace(l.latitude, l.longitude, id, "autonavi")
                            hourly = null; hourlyDone = false; queryHourly(l.latitude, l.longitude, id)
                        } else {
                            amapErr = "高德定位失败 ${l?.errorCode} ${l?.errorInfo?.take(40).orEmpty()}"
                            phoneLocate(id)  // 退手机定位
                        }
                    }
                }
                loc.startLocation()
            } catch (e: Exception) { if (id == requestId && !resolved) { resolved = true; amapErr = "高德定位没能启动：${e.message}"; phoneLocate(id) } }
        }
    }

    // 手机系统定位（GPS/网络）——高德定位失败时的兜底，照样用来查本地天气
    private fun phoneLocate(id: Int) {
        val c = ctx ?: return
        info = "使用手机定位查询和风天气…"
        weatherCoordinateIsAmap = false
        place = ""; live = null; fc = null; liveDone = true; fcDone = true
        hourly = null; hourlyDone = false
        val lm = c.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
        // 先拿快（《=10 分钟新）的最后位置秒出，同时挂监听拿新鲜定位；都 20 秒拿不到再失败。
        var last: Location? = null
        // Takes each enabled provider's last fix and keeps those 0 to 10 minutes old, which also
        // rejects future timestamps. The newest one wins.
        try { last = lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.filter { val a = System.currentTimeMillis() - it.time; a in 0..10 * 60 * 1000L }.maxByOrNull { it.time } } catch (_: Exception) {}
        // A fix older than 2 minutes but under 10 is only kept as the fallback for the 20-second
        // timeout.
        if (last != null && System.currentTimeMillis() - last.time <= 2 * 60 * 1000L) { useFix(id, last); return }  // 2 分钟内才直接用，否则等新的定位
        var got = false
        val ml = object : LocationListener {
            // got is shared with the timeout on the main looper, so the first fresh fix or the
            // timeout wins and later callbacks return.
            override fun onLocationChanged(l: Location) { if (got) return; got = true
                try { lm.removeUpdates(this) } catch (_: Exception) {}
                if (id != requestId) return; useFix(id, l) }
            @Deprecated("") override fun onStatusChanged(p: String?, s: Int, e: android.os.Bundle?) {}
            override fun onProviderEnabled(p: String) {}; override fun onProviderDisabled(p: String) {}
        }
        try { for (pv in listOf(android.location.LocationManager.NETWORK_PROVIDER, android.location.LocationManager.GPS_PROVIDER))
            // Both network and GPS are registered when enabled, and whichever reports first is
            // used. A thrown exception, such as a SecurityException without permission, leaves the
            // timeout to report the failure.
            if (lm.isProviderEnabled(pv)) lm.requestLocationUpdates(pv, 0, 0f, ml, Looper.getMainLooper()) } catch (_: Exception) {}
        // 20 秒没拿到新鲜定位 → 用 10 分钟内的最后位置兜底
        val lastCandidate = last
        main.postDelayed({ if (!got) { got = true; try { lm.removeUpdates(ml) } catch (_: Exception) {}
            if (id != requestId) return@postDelayed
            // The age is checked again when the timeout fires. A fix 9 minutes old at the start is
            // 9 min 20 s old now and is still used; one that was 9 min 50 s old is rejected.
            if (lastCandidate != null && System.currentTimeMillis() - lastCandidate.time <= 10 * 60 * 1000L) useFix(id, lastCandidate)
            else { busy = false; info = "定位失败：高德（$amapErr），手机定位也没拿到位置（打开手机的定位开关试试）" } } }, 20_000)
    }
    private fun useFix(id: Int, l: Location) {
        // The age is clamped at 0 against clock skew. done() adds the last-fix label above 120 s,
        // so a 300-second-old fallback fix shows "（上次定位）".
        placeFixAgeS = ((System.currentTimeMillis() - l.time) / 1000).coerceAtLeast(0)
        // Both branches call done(). If the weather arrives first, the screen shows "区域获取中";
        // finishPlace later calls done() again, which renders and pushes the real district.
        resolvePlace(l.latitude, l.longitude, id)
        queryHourly(l.latitude, l.longitude, id)
    }

    /**
     * coordinateType tells the AMap reverse geocoder which coordinate system lat and lng use. The
     * default "gps" is for phone fixes.
     */
    private fun resolvePlace(lat: Double, lng: Double, id: Int, coordinateType: String = "gps") {
        val c = ctx ?: return
        placePending = true
        // This 20-second watchdog and the worker race, and finishPlace acts only for the first of
        // them because it clears placePending.
        main.postDelayed({ if (id == requestId && placePending) finishPlace(id, null, "区县解析超时") }, 20_000)
        geocodeWorker.execute {
            var amapAreaError = ""
            if (Keys.hasAmap(c)) {
                try {
                    val query = RegeocodeQuery(LatLonPoint(lat, lng), 200f, coordinateType)
                    val address = GeocodeSearch(c).getFromLocation(query)
                    // An AMap answer is accepted only when it has a district; otherwise the reason
                    // is kept and the platform Geocoder is tried.
                    if (!address?.district.isNullOrBlank()) {
                        finishPlace(id, WeatherArea.format(address?.city, address?.district), "")
                        return@execute
                    }
                    amapAreaError = "高德未返回区县"
                } catch (e: Exception) { amapAreaError = "高德区域：${e.message}" }
            }
            try {
                if (!Geocoder.isPresent()) { finishPlace(id, null, "手机未提供地址解析服务；$amapAreaError"); return@execute }
                val wgs = if (coordinateType == "autonavi") MapGeo.gcjToWgs(lat, lng) else doubleArrayOf(lat, lng)
                val coder = Geocoder(c, Locale.SIMPLIFIED_CHINESE)
                fun chooseAddress(addresses: List<Address>) {
                    val a = addresses.firstOrNull()
                    val area = a?.let { WeatherArea.fromGeocoder(it.locality, it.subLocality, it.subAdminArea) }
                    // An area that contains "未获取" counts as a failure, so the AMap error text is
                    // carried along.
                    finishPlace(id, area, if (area != null && !area.contains("未获取")) "" else amapAreaError)
                }
                // From API 33 the lookup is asynchronous through a listener. The older blocking
                // call is acceptable here because this already runs on the worker thread.
                if (Build.VERSION.SDK_INT >= 33) coder.getFromLocation(wgs[0], wgs[1], 1, object : Geocoder.GeocodeListener {
                    override fun onGeocode(addresses: MutableList<Address>) = chooseAddress(addresses)
                    override fun onError(errorMessage: String?) { finishPlace(id, null, (errorMessage ?: "区县解析失败") + "；$amapAreaError") }
                }) else @Suppress("DEPRECATION") chooseAddress(coder.getFromLocation(wgs[0], wgs[1], 1) ?: emptyList())
            } catch (e: Exception) { finishPlace(id, null, (e.message ?: "区县解析失败") + "；$amapAreaError") }
        }
    }

    private fun finishPlace(id: Int, area: String?, errorText: String) {
        main.post {
            if (id != requestId || !placePending) return@post
            placePending = false
            place = area ?: "区域未获取"
            // Makes sure placeErr is not empty whenever no usable area came back, even if no error
            // text was given.
            placeErr = if (errorText.isBlank() && (area == null || area.contains("未获取"))) "定位服务未返回区县" else errorText
            done()
        }
    }

    // 和风天气（当前 + 逐小时）
    private fun queryHourly(lat: Double, lng: Double, id: Int) {
        val host = host(); val key = key()
        // A separate thread from geocodeWorker, so the weather query and the district lookup run
        // in parallel.
        Thread {
            try {
                val loc = if (weatherCoordinateIsAmap) doubleArrayOf(lat, lng) else MapGeo.wgsToGcj(lat, lng)
                val result = QWeatherClient.query(host, key, loc[0], loc[1])
                main.post {
                    if (id != requestId) return@post
                    qResult = result
                    // Humidity is cut down to its digits, so "湿度 65%" becomes "65".
                    live = arrayOf(result.text, result.temperature.toString(), result.wind, "",
                        result.humidity.removePrefix("湿度 ").removeSuffix("%") , LocalTime.now().toString().take(5))
                    hourly = result.hours.map { intArrayOf(it.hour, it.icon, it.temperature, it.probability) }
                    liveDone = true; fcDone = true; hourlyDone = true
                    done()
                }
            } catch (e: Exception) {
                main.post {
                    if (id != requestId) return@post
                    // A failure clears busy, starts the 120-second back-off and clears the weather
                    // on the screen. Only IllegalArgumentException and IllegalStateException
                    // messages are shown; anything else gets a generic text.
                    busy = false; retryAt = SystemClock.elapsedRealtime() + 120_000
                    info = "和风天气查询失败：${if (e is IllegalArgumentException || e is IllegalStateException) e.message else "网络或数据异常"}"
                    BleLink.clearWeather()
                }
            }
        }.start()
    }

    private fun done() {
        // Called from both branches, and it does nothing until the hourly query has finished.
        if (!(liveDone && fcDone && hourlyDone)) return
        busy = false
        val l = live ?: return
        // 天气描述 → #W 图标码
        val icon = iconOf(l[0], isNight())
        // Math.round rounds half up, so "18.5" gives 19 and "-0.5" gives 0. A temperature that
        // does not parse becomes 0.
        val temp = l[1].toDoubleOrNull()?.let { Math.round(it).toInt() } ?: 0
        // 更新时间只要 HH:MM
        val upAt = Regex("(\\d{1,2}:\\d{2})").find(l[5])?.value ?: ""
        val days = fc ?: emptyList()
        val hrs = hourly
        // Example: icon 3, temperature 19, time 14:05 and hours [15,1,19,40] and [16,3,18,70] give
        // "#W,3,19,14:05,H,2,15,1,19,40,16,3,18,70". The D section is used only when hourly is
        // null.
        val body = StringBuilder("#W,$icon,$temp,$upAt")
        if (hrs != null) {
            body.append(",H,").append(hrs.size)
            hrs.forEach { h -> body.append(",").append(h[0]).append(",").append(h[1]).append(",").append(h[2]).append(",").append(h[3]) }
        } else {
            body.append(",D,").append(days.size)
            days.forEach { d -> body.append(",").append(d[0]).append(",").append(d[1]).append(",").append(d[2]).append(",").append(d[3]) }
        }
        lastMsg = body.toString()

        // slot3 区域·天气；slot4 风·湿度
        val wind = l[2].let { if (it.isNotBlank() && it != "无风向") (if (it.endsWith("风") || it=="旋转不定") it else "${it}风") else "" }
        val windLv = if (l[3].isBlank()) "" else " ${l[3]}级"
        val qr = qResult
        val hum = qr?.humidity ?: ""
        // A pending lookup shows a placeholder. A fix older than 120 s gets the last-fix suffix.
        val placeText = when {
            placePending -> "区域获取中"
            placeFixAgeS > 120 -> "${place.ifBlank { "区域未获取" }}（上次定位）"
            else -> place.ifBlank { "区域未获取" }
        }
        lastImg3 = TextImage.render(listOf(placeText, l[0]).filter { it.isNotBlank() }.joinToString(" · "), 330, 34f, 18f)
        lastImg4 = TextImage.render(listOf(qr?.wind ?: "", hum).filter { it.isNotBlank() }.joinToString(" · "), 340, 26f, 18f)
        // Marks when the data was made, so request() can replay it with push() for 10 minutes
        // without a new query.
        lastAt = SystemClock.elapsedRealtime()
        val summary = "$placeText ${l[0]} ${temp}°；和风逐小时 ${hrs?.size ?: 0} 个；" +
            (qr?.let { "${it.rain}；${it.air}；${it.warningTitle}；${it.notes}" } ?: "")
        info = summary
        push()
    }

    private fun push() {
        // Sends nothing until done() has built a message. Sends slots 3 and 4, then the text slots
        // 7 to 11, then #WX, and the #W message last. Any Throwable is reported in info.
        val m = lastMsg ?: return
        try {
            pushImg(3, lastImg3)
            pushImg(4, lastImg4)
            qResult?.let { result ->
                val texts = listOf(
                    7 to result.rain, 8 to result.air, 9 to result.warningTitle,
                    10 to result.warningBody.take(60), 11 to result.warningAdvice.take(60))
                texts.forEach { (slot, text) -> pushImg(slot, TextImage.render(text, 330, 24f, 18f)) }
                // Masking the sign bit gives a non-negative number that changes with the title;
                // for example, a hash of -5 becomes 2147483643.
                val warningKey = result.warningTitle.hashCode() and 0x7fffffff
                BleLink.send("#WX," + result.aqi + "," + result.warningCount + "," + result.warningLevel +
                    "," + result.rainBars.size + "," + warningKey + result.rainBars.joinToString("") { "," + it })
            }
            BleLink.send(m)
        } catch (e: Throwable) { info = "发给圆屏出错：$e" }
    }
    private fun pushImg(slot: Int, im: TextImage.Img?) {
        // A missing image is sent as a 0×0 empty image so the slot is blanked.
        if (im == null) BleLink.sendImage(slot, 0, 0, ByteArray(0))
        else BleLink.sendImage(slot, im.w, im.h, im.data)
    }
    /**
     * Night runs from 19:00 to 05:59 by the device clock.
     */
    private fun isNight(): Boolean { val h = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY); return h >= 19 || h < 6 }
    /**
     * The first match wins, so the order matters. "雷阵雨" gives 5 before the rain checks, "雨夹雪"
     * gives 8 before the plain snow check (6), and "大雨" gives 4 before the plain rain check (3).
     * Cloud or clear at night gives 11 or 10, and any other text gives 2.
     */
    fun iconOf(w: String, night: Boolean): Int = when { // 和风天气描述 → 手表 iconMap 位图 id
        w.contains("雷") -> 5
        w.contains("雪") && w.contains("雨") -> 8; w.contains("冰雹") -> 8; w.contains("雪") -> 6
        w.contains("暴雨") || w.contains("大雨") -> 4; w.contains("雨") -> 3
        w.contains("雾") || w.contains("霾") -> 7; w.contains("沙") || w.contains("尘") -> 9
        w.contains("阴") -> 2; w.contains("云") -> if (night) 11 else 1
        w.contains("晴") -> if (night) 10 else 0  // 0 晴 1 多云 2 阴 3 雨 4 暴雨 5 雷阵雨
        else -> 2                                 // 6 雪 7 雾 8 雨夹雪 9 沙尘 10 晴夜 11 月亮
    }
}

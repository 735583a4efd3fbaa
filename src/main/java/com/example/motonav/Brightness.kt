/*
 * Chooses a brightness level for the round screen and sends it through BleLink. The level comes
 * either from day or night by today's local sunrise and sunset, or from a manual slider value.
 * load restores auto and manualLevel from shared preferences once. start posts a main-thread tick
 * that calls apply every minute, while changeAuto and changeManual save and apply at once. apply
 * sends only when the level differs from current, and every call also triggers
 * MapFeeder.applyNight. updateLocation only stores coordinates, which take effect on the next
 * apply.
 */
package com.example.motonav

import android.content.Context
import android.os.Handler
import android.os.Looper
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.tan

// 圆屏亮度：白天给亮、夜里给暗。两种模式：
//  - 自动：按手机当前位置，算出今天的日出日落。白天就把圆屏开到"亮"，晚上开到"暗"。
//  - 手动：不论几点，让你自己拉一个档。
//
// 日出日落用简化算法，不需要太准。
object Brightness {

    private const val PREFS = "motonav"

    // 自动模式下白天/夜里的两档亮度
    const val DAY_LEVEL   = 255
    const val NIGHT_LEVEL = 70

    /**
     * Persisted under "bright_auto" and defaults to true when nothing is saved.
     */
    @Volatile var auto = true           // true=按日出日落自动, false=自己拉
        private set
    @Volatile var manualLevel = 200     // 手动模式下想要的亮度
        private set

    // 实际发出去的亮度（-1=还没发过）。UI 上看也用这个。
    @Volatile var current = -1

    // 最近一次拿到的位置，NaN 就是还没定位
    @Volatile var lat: Double = Double.NaN
    @Volatile var lng: Double = Double.NaN
    @Volatile var desc = ""             // 当前用的日出日落（给 UI 看）

    /**
     * Posting to the main looper means tick, and so every timed apply, runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var ctx: Context? = null

    fun load(context: Context) {
        // Only the first call does any work; later calls keep the first application context and
        // never reread preferences, even though start calls load every time.
        if (ctx != null) return
        ctx = context.applicationContext
        val sp = ctx!!.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        auto        = sp.getBoolean("bright_auto", true)
        manualLevel = sp.getInt("bright_manual", 200)
    }

    /** 启动定时重新判断：每分钟看一眼"该不该切换白天夜晚亮度" */
    fun start(context: Context) {
        load(context)
        // Removing before posting keeps repeated start calls from stacking several one-minute
        // loops.
        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    fun stop() = handler.removeCallbacks(tick)

    private val tick = object : Runnable {
        override fun run() {
            apply()
            // The tick reschedules itself, so it keeps running until stop removes it.
            handler.postDelayed(this, 60_000)
        }
    }

    /** UI 里改开关 */
    fun changeAuto(on: Boolean) {
        auto = on
        save(); apply()
    }

    /** UI 里拉手动滑杆 */
    fun changeManual(level: Int) {
        // Values are clamped, so 300 becomes 255 and 0 becomes 5; moving the slider also switches
        // auto off.
        manualLevel = level.coerceIn(5, 255)
        auto = false
        save(); apply()
    }

    /** 拿到定位后回调，记一下位置 */
    fun updateLocation(latitude: Double, longitude: Double) {
        lat = latitude; lng = longitude
    }

    private fun save() {
        ctx?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()
            ?.putBoolean("bright_auto", auto)
            ?.putInt("bright_manual", manualLevel)
            ?.apply()
    }

    /** 算出现在该用多少亮度，发给圆屏；变了才发，不重复刷 */
    fun apply() {
        val want = if (auto) {
            // 白天亮、晚上暗
            if (isDaytime()) DAY_LEVEL else NIGHT_LEVEL
        } else {
            manualLevel
        }
        // current starts at -1, so the first apply always sends; after that, a day level of 255
        // held across many ticks is sent only once.
        if (want != current) {
            current = want
            BleLink.send("#b,$want")
        }
        // 同时让地图切日/夜配色
        MapFeeder.applyNight()
    }

    /** 给地图用：现在是不是白天。和亮度判断用的是同一套日出日落。 */
    fun isDaytimeNow(): Boolean = isDaytime()

    // ---- 日出日落判断（白天=true）----
    private fun isDaytime(): Boolean {
        val now = java.util.Calendar.getInstance()
        // Minutes since local midnight; for example, 14:05 gives 14*60+5 = 845.
        val nowMin = now.get(java.util.Calendar.HOUR_OF_DAY) * 60 +
                     now.get(java.util.Calendar.MINUTE)

        // 还没定位就按固定时间兜底
        if (lat.isNaN() || lng.isNaN()) {
            desc = "白天 6:30~18:30（还没有定位）"
            // The fallback daytime is minutes 390 through 1109, since 18:30 itself already counts
            // as night.
            return (nowMin in (6 * 60 + 30) until (18 * 60 + 30))
        }

        val times = sunTimes(lat, lng, now)
        // A null result means polar day or polar night, and both are treated as daytime.
        if (times == null) { desc = "极昼/极夜，按白天处理"; return true }
        val (sunrise, sunset) = times
        desc = "日出 ${fmt(sunrise)}，日落 ${fmt(sunset)}"
        // The range is half-open, so the sunset minute itself already counts as night.
        return nowMin in sunrise until sunset
    }

    /**
     * For example, 425 minutes formats as "07:05".
     */
    private fun fmt(m: Int) = "%02d:%02d".format(m / 60, m % 60)

    /**
     * 日出日落（简化算法）→ 当地时间的 (日出,日落) 分钟数。
     * 返回 null = 这天极昼/极夜出不来日出日落。
     */
    private fun sunTimes(latitude: Double, longitude: Double, cal: java.util.Calendar): Pair<Int, Int>? {
        val doy = cal.get(java.util.Calendar.DAY_OF_YEAR)
        // The zone offset at this instant, including daylight saving, converted to hours; +8h
        // gives 8.0.
        val tzHours = java.util.TimeZone.getDefault().getOffset(cal.timeInMillis) / 3_600_000.0

        fun calc(rising: Boolean): Double? {
            // Longitude expressed in hours; 120° east gives 8.0.
            val lngHour = longitude / 15.0
            // Approximate day-of-year time, starting from 6:00 local for sunrise and 18:00 for
            // sunset.
            val tt = doy + ((if (rising) 6.0 else 18.0) - lngHour) / 24.0
            val M = (0.9856 * tt) - 3.289
            var L = M + 1.916 * sin(Math.toRadians(M)) + 0.020 * sin(Math.toRadians(2 * M)) + 282.634
            // Kotlin's % keeps the sign of the dividend, so adding 360 and taking % again brings
            // negative angles into [0, 360).
            L = ((L % 360) + 360) % 360
            var RA = Math.toDegrees(atan(0.91764 * tan(Math.toRadians(L))))
            RA = ((RA % 360) + 360) % 360
            // These two quadrant values shift RA into the same 90° quadrant as L before it is
            // converted to hours.
            val Lq = floor(L / 90.0) * 90.0
            val RAq = floor(RA / 90.0) * 90.0
            RA = (RA + (Lq - RAq)) / 15.0
            val sinDec = 0.39782 * sin(Math.toRadians(L))
            val cosDec = cos(asin(sinDec))
            // 90.833° = 日出日落时太阳中心在地平线下的角度（含大气折射）
            val cosH = (cos(Math.toRadians(90.833)) - sinDec * sin(Math.toRadians(latitude))) /
                       (cosDec * cos(Math.toRadians(latitude)))
            // cosH outside [-1, 1] means the sun never crosses the horizon that day.
            if (cosH > 1 || cosH < -1) return null   // 极昼/极夜
            // Sunrise takes 360 minus the arccos and sunset takes the arccos directly, then both
            // are divided by 15 to get hours.
            val H = (if (rising) 360.0 - Math.toDegrees(acos(cosH))
                     else Math.toDegrees(acos(cosH))) / 15.0
            val localT = H + RA - 0.06571 * tt - 6.622       // 地方时
            // Both wraps keep the hour in [0, 24) even when the longitude or zone offset pushes it
            // negative.
            val ut = ((localT - lngHour) % 24 + 24) % 24     // 转回 UTC
            return ((ut + tzHours) % 24 + 24) % 24           // 转当地时间
        }

        val sunriseH = calc(true) ?: return null
        val sunsetH  = calc(false) ?: return null
        // Hours are truncated to whole minutes; 6.5 gives 390.
        return Pair((sunriseH * 60).toInt(), (sunsetH * 60).toInt())
    }
}

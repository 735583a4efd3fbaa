/*
 * Fetches current weather, an hourly forecast, minute-level precipitation, air quality and alerts
 * from QWeather endpoints for one coordinate, and condenses them into a single Result. query
 * validates the host and key, then calls get once per endpoint through a local fetch wrapper that
 * gathers attribution strings and turns failures into notes. Only the current-conditions call is
 * mandatory. parse reads each JSON body defensively, replacing missing or out-of-range values with
 * placeholder text or -1, and iconOf maps Chinese condition text to icon indexes. The object keeps
 * no state between calls.
 */
package com.example.motonav

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.time.LocalTime
import java.util.Locale
import java.util.zip.GZIPInputStream
import kotlin.math.roundToInt
import org.json.JSONObject

object QWeatherClient {
    fun normalizeHost(raw: String): String {
        val host = raw.trim().removePrefix("https://").trimEnd('/').lowercase()
        require(host.matches(Regex("[a-z0-9-]+(?:\\.[a-z0-9-]+)*\\.qweatherapi\\.com"))) {
            "请填写控制台设置中的 API Host（xxxx.qweatherapi.com）"
        }
        return host
    }

    /**
     * Sends a GET with the key in the X-QW-Api-Key header and throws IllegalStateException through
     * error() for any HTTP status other than 200. Because redirects are not followed, a 3xx
     * response surfaces as "HTTP 3xx". The connection is disconnected in finally on every path.
     */
    private fun get(host: String, key: String, path: String): JSONObject {
        val connection = URL("https://$host$path").openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 8000
            connection.readTimeout = 10000
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("X-QW-Api-Key", key)
            connection.setRequestProperty("Accept-Encoding", "gzip")
            val code = connection.responseCode
            if (code != 200) error("HTTP $code")
            val stream = connection.inputStream
            // The request asks for gzip explicitly, so the stream is unwrapped here whenever the
            // Content-Encoding header reports gzip.
            val body = (
                if (connection.contentEncoding?.contains("gzip", true) == true) GZIPInputStream(stream) else stream
            ).bufferedReader().use { it.readText() }
            return JSONObject(body).also {
                val apiCode = it.optString("code")
                // A blank or absent body code is accepted, and any other value besides "200"
                // fails.
                if (apiCode.isNotBlank() && apiCode != "200") error("服务状态 $apiCode")
            }
        } finally {
            connection.disconnect()
        }
    }

    fun query(rawHost: String, key: String, lat: Double, lon: Double): Result {
        val host = normalizeHost(rawHost)
        require(key.isNotBlank()) { "请先填写和风天气 API Key" }
        // Two decimals are used, so 39.9042, 116.4074 gives "39.90/116.41". The v7 minutely query
        // instead wants lon,lat with an encoded comma: "%%" formats to a literal "%", yielding
        // "116.41%2C39.90".
        val point = String.format(Locale.US, "%.2f/%.2f", lat, lon)
        val location = String.format(Locale.US, "%.2f%%2C%.2f", lon, lat)
        val notes = mutableListOf<String>()
        // Keeps insertion order and drops attribution strings repeated across endpoints.
        val attributions = linkedSetOf(
            "和风天气 QWeather · https://www.qweather.com/",
            "https://developer.qweather.com/attribution.html"
        )
        // Returns null on any exception and records "label：reason". IllegalStateException carries
        // get's HTTP or service-status message, and every other failure gets a generic text.
        fun fetch(label: String, path: String): JSONObject? = try {
            get(host, key, path).also { body ->
                body.optJSONObject("metadata")?.optJSONArray("attributions")?.let { values ->
                    for (i in 0 until values.length()) attributions += values.optString(i)
                }
            }
        } catch (error: Exception) {
            notes += "$label：${when (error) {
                is SocketTimeoutException -> "请求超时"
                is IllegalStateException -> error.message
                else -> "网络或数据异常"
            }}"
            null
        }
        // Current conditions are required. If they fail, the notes collected so far become the
        // thrown message. All fetches run one after another on the calling thread.
        val now = fetch("实况", "/weather/v1/current/$point?lang=zh&localTime=true")
            ?: error(notes.joinToString("；"))
        // Arguments evaluate left to right, so notes.joinToString runs after every optional fetch
        // and includes all of their failures.
        return parse(
            now,
            fetch("逐小时", "/weather/v1/hourly/$point?hours=6&lang=zh&localTime=true"),
            fetch("降水", "/v7/minutely/5m?location=$location&lang=zh"),
            fetch("空气", "/airquality/v1/current/$point?lang=zh"),
            fetch("预警", "/weatheralert/v1/current/$point?lang=zh&localTime=true"),
            notes.joinToString("；"),
            attributions.joinToString("\n")
        )
    }

    /**
     * hour is the device-local hour of day, and probability is a percentage or -1 when unknown.
     */
    data class Hour(val hour: Int, val icon: Int, val temperature: Int, val probability: Int)
    /**
     * -1 marks unknown values in aqi, rainBars entries and warningCount. warningLevel is 0 when
     * there is no alert, otherwise 1–4 by severity.
     */
    data class Result(
        val text: String,
        val temperature: Int,
        val icon: Int,
        val wind: String,
        val humidity: String,
        val hours: List<Hour>,
        val rain: String,
        val rainBars: List<Int>,
        val air: String,
        val aqi: Int,
        val warningTitle: String,
        val warningBody: String,
        val warningAdvice: String,
        val warningCount: Int,
        val warningLevel: Int,
        val notes: String,
        val attribution: String
    )

    /**
     * Missing condition or temperature objects throw from getJSONObject, and a temperature outside
     * -100..70 rejects the whole result. The other bodies may be null.
     */
    fun parse(
        now: JSONObject,
        hourly: JSONObject?,
        rain: JSONObject?,
        air: JSONObject?,
        alert: JSONObject?,
        notes: String = "",
        attribution: String = "和风天气 QWeather · https://www.qweather.com/"
    ): Result {
        val text = now.getJSONObject("condition").getString("text")
        val temp = now.getJSONObject("temperature").getDouble("value")
        require(temp.isFinite() && temp in -100.0..70.0) { "实况温度数据无效" }
        val wind = now.optJSONObject("wind")
        val degree = wind?.optJSONObject("direction")?.optInt("degree", -1) ?: -1
        val dirs = arrayOf("北", "东北", "东", "东南", "南", "西南", "西", "西北")
        /**
         * Adding 22 and dividing by 45 picks one of eight sectors: 350 gives 372/45=8, and 8%8=0
         * is 北; 23 gives 1 (东北); 100 gives 2 (东).
         */
        val dir = if (degree in 0..359) dirs[((degree + 22) / 45) % 8] + "风" else "风向未知"
        val scale = wind?.optInt("scale", -1) ?: -1
        /**
         * Humidity is expected as a fraction, so 0.65 later becomes "湿度 65%". Values outside 0..1
         * become "湿度未知".
         */
        val humidity = now.optDouble("humidity", Double.NaN)
        val hours = mutableListOf<Hour>()
        hourly?.optJSONArray("hours")?.let { items ->
            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i) ?: continue
                val time = try {
                    java.time.OffsetDateTime.parse(item.getString("forecastTime"))
                } catch (_: Exception) {
                    continue
                }
                // Entries whose timestamp is earlier than the current instant are skipped.
                if (time.toInstant().isBefore(java.time.Instant.now())) continue
                val local = time.atZoneSameInstant(java.time.ZoneId.systemDefault())
                val value = item.optJSONObject("temperature")?.optDouble("value", Double.NaN) ?: Double.NaN
                if (!value.isFinite()) continue
                val pop = item.optJSONObject("precipitation")?.optDouble("probability", Double.NaN) ?: Double.NaN
                val condition = item.optJSONObject("condition")?.optString("text").orEmpty()
                hours += Hour(
                    local.hour,
                    iconOf(condition, local.hour < 6 || local.hour >= 19),
                    value.roundToInt(),
                    if (pop.isFinite() && pop in 0.0..1.0) (pop * 100).roundToInt() else -1
                )
                // At most five future hours are kept from the six requested, so one already-past
                // entry can be dropped and five still remain.
                if (hours.size == 5) break
            }
        }
        val rainItems = rain?.optJSONArray("minutely")
        /**
         * Reads up to 24 entries. Precipitation is scaled to hundredths, so 0.35 gives 35, capped
         * at 9999. Negative or missing values give -1.
         */
        val rainBars = (0 until minOf(rainItems?.length() ?: 0, 24)).map { i ->
            val precip = rainItems?.optJSONObject(i)?.optDouble("precip", Double.NaN) ?: Double.NaN
            if (precip.isFinite() && precip >= 0) (precip * 100).roundToInt().coerceAtMost(9999) else -1
        }
        val indexes = air?.optJSONArray("indexes")
        var primary: JSONObject? = null
        /**
         * The first index object is taken as a fallback, but one with code "cn-mee" replaces it
         * and ends the loop.
         */
        if (indexes != null) for (i in 0 until indexes.length()) {
            val item = indexes.optJSONObject(i) ?: continue
            if (primary == null || item.optString("code") == "cn-mee") primary = item
            if (item.optString("code") == "cn-mee") break
        }
        val aqi = primary?.optDouble("aqi", Double.NaN) ?: Double.NaN
        /**
         * The text prefers aqiDisplay and falls back to the rounded aqi.
         */
        val airText = if (primary != null && aqi.isFinite()) {
            "${primary.optString("name", "AQI")} ${primary.optString("aqiDisplay", aqi.roundToInt().toString())}" +
                " · ${primary.optString("category")}"
        } else "空气质量暂不可用"
        val activeAlerts = mutableListOf<JSONObject>()
        alert?.optJSONArray("alerts")?.let { items ->
            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i) ?: continue
                // Cancellation messages are dropped. A missing or unparseable expireTime parses to
                // null, so that alert is kept, while alerts already past expiry are dropped.
                if (item.optJSONObject("messageType")?.optString("code") == "cancel") continue
                val expires = try {
                    java.time.OffsetDateTime.parse(item.optString("expireTime")).toInstant()
                } catch (_: Exception) {
                    null
                }
                if (expires == null || !expires.isBefore(java.time.Instant.now())) activeAlerts += item
            }
        }
        /**
         * Unknown severity strings rank lowest, as 1.
         */
        fun level(item: JSONObject) = when (item.optString("severity")) {
            "extreme" -> 4; "severe" -> 3; "moderate" -> 2; else -> 1
        }
        /**
         * maxByOrNull keeps the first alert among equal top levels.
         */
        val top = activeAlerts.maxByOrNull(::level)
        // The alert query counts as confirmed when it returned a list or explicitly reported zero results
        val noAlert = alert?.optJSONArray("alerts") == null && alert?.optJSONObject("metadata")
            ?.optBoolean("zeroResult") == true ||
            (alert != null && alert.optJSONArray("alerts") != null)
        /**
         * The current icon treats hours outside 6..18 on the device clock as night, matching the
         * hourly rule. warningCount is -1 when the alert query is not confirmed.
         */
        return Result(
            text, temp.roundToInt(), iconOf(text, LocalTime.now().hour !in 6..18),
            dir + if (scale >= 0) " ${scale}级" else "",
            if (humidity.isFinite() && humidity in 0.0..1.0) "湿度 ${(humidity * 100).roundToInt()}%" else "湿度未知",
            hours,
            rain?.optString("summary")?.takeIf { it.isNotBlank() } ?: "降水预报暂不可用",
            rainBars,
            airText, if (aqi.isFinite()) aqi.roundToInt() else -1,
            top?.optString("headline") ?: if (noAlert) "当前位置暂无有效预警" else "预警信息暂不可用",
            top?.optString("description").orEmpty(),
            top?.optString("instruction").orEmpty(),
            if (noAlert) activeAlerts.size else -1,
            top?.let(::level) ?: 0,
            notes,
            attribution
        )
    }

    /**
     * The first match wins, so the order matters. Thunder is tested before rain, so "雷阵雨" gives 5.
     * Mixed rain and snow, or hail, gives 8. Heavy rain is tested before plain rain. Night affects
     * only the cloudy and clear cases, and unmatched text falls back to 2, the same as overcast.
     */
    fun iconOf(w: String, night: Boolean): Int = when {
        w.contains("雷") -> 5
        w.contains("雪") && w.contains("雨") || w.contains("冰雹") -> 8
        w.contains("雪") -> 6
        w.contains("暴雨") || w.contains("大雨") -> 4
        w.contains("雨") -> 3
        w.contains("雾") || w.contains("霾") -> 7
        w.contains("沙") || w.contains("尘") -> 9
        w.contains("阴") -> 2
        w.contains("云") -> if (night) 11 else 1
        w.contains("晴") -> if (night) 10 else 0
        else -> 2
    }
}

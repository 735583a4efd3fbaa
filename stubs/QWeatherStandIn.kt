/*
 * Stand-in for QWeather's API on any *.qweatherapi.com host, answering the five endpoints that
 * QWeatherClient calls with the fields its parser reads. A key must be 32 hexadecimal characters
 * (X-QW-Api-Key), else HTTP 401. Every value is computed from the coordinates and the time: the
 * temperature falls with latitude and follows the hour of day, humidity, wind, air quality and the
 * sky follow from the position and the date, rain comes with wet skies, and a heat alert comes at
 * 35 °C and above.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

object QWeatherStandIn {
    private val zone = ZoneOffset.ofHours(8)

    private fun temperature(lat: Double, time: OffsetDateTime) =
        30 - abs(lat - 20) * 0.6 + 6 * sin(2 * PI * (time.hour - 9) / 24)

    private fun humidity(lat: Double, lon: Double, time: OffsetDateTime) =
        0.4 + 0.5 * abs(sin(lat + lon + time.dayOfYear))

    private fun sky(humidity: Double) = when {
        humidity > 0.8 -> "小雨"; humidity > 0.65 -> "阴"; humidity > 0.5 -> "多云"; else -> "晴"
    }

    fun handle(ex: HttpExchange) {
        // Any 32-character lowercase hex string passes here, since only the key's format is
        // checked. The real service checks the key against its issued credentials.
        if (ex.requestHeaders.getFirst("X-QW-Api-Key")?.matches(Regex("[0-9a-f]{32}")) != true)
            return WebStandIns.reply(ex, 401, JSONObject().put("error", JSONObject().put("status", 401).put("title", "Unauthorized")).toString())
        val path = ex.requestURI.path
        val (lat, lon) = if (path.startsWith("/v7/minutely/")) WebStandIns.query(ex)["location"]!!.split(',').let { it[1].toDouble() to it[0].toDouble() }
            else path.split('/').takeLast(2).let { it[0].toDouble() to it[1].toDouble() }
        val now = OffsetDateTime.now(zone)
        val h = humidity(lat, lon, now)
        val t = temperature(lat, now)
        val body = when {
            path.startsWith("/weather/v1/current/") -> JSONObject()
                .put("condition", JSONObject().put("text", sky(h)))
                .put("temperature", JSONObject().put("value", (t * 10).roundToInt() / 10.0))
                .put("wind", JSONObject().put("direction", JSONObject().put("degree", ((lon * 7 + lat * 13) % 360 + 360).toInt() % 360))
                    .put("scale", 1 + (abs(lat * lon) % 4).toInt()))
                .put("humidity", (h * 100).roundToInt() / 100.0)
            path.startsWith("/weather/v1/hourly/") -> JSONObject().put("hours", JSONArray((1..6).map { i ->
                val at = now.plusHours(i.toLong()).truncatedTo(ChronoUnit.HOURS)
                val hh = humidity(lat, lon, at)
                JSONObject().put("forecastTime", at.toString()).put("temperature", JSONObject().put("value", temperature(lat, at).roundToInt()))
                    .put("precipitation", JSONObject().put("probability", ((hh - 0.4) / 0.5 * 100).roundToInt() / 100.0))
                    .put("condition", JSONObject().put("text", sky(hh)))
            }))
            path.startsWith("/v7/minutely/") -> {
                val rain = sky(h) == "小雨"
                JSONObject().put("code", "200").put("summary", if (rain) "未来两小时有小雨" else "未来两小时无降水")
                    .put("minutely", JSONArray((0 until 24).map { i -> JSONObject().put("precip", if (rain) ((h - 0.8) * 2 + i * 0.01) else 0.0) }))
            }
            path.startsWith("/airquality/v1/current/") -> {
                val aqi = 30 + (abs(lat * 100 + lon * 10) % 90).toInt()
                JSONObject().put("indexes", JSONArray().put(JSONObject().put("code", "cn-mee").put("name", "AQI (CN)")
                    .put("aqi", aqi).put("aqiDisplay", aqi.toString()).put("category", when { aqi <= 50 -> "优"; aqi <= 100 -> "良"; else -> "轻度污染" })))
            }
            path.startsWith("/weatheralert/v1/current/") ->
                if (t < 35) JSONObject().put("metadata", JSONObject().put("zeroResult", true))
                else JSONObject().put("alerts", JSONArray().put(JSONObject().put("headline", "高温黄色预警").put("severity", "moderate")
                    .put("description", "最高气温将达 ${t.roundToInt()}℃").put("instruction", "减少午后骑行")
                    .put("expireTime", now.plusHours(12).toString())))
            else -> return WebStandIns.reply(ex, 404, "{}")
        }
        WebStandIns.reply(ex, 200, body.toString())
    }
}

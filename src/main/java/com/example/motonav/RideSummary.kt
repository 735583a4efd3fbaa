/*
 * Holds one ride's totals and converts them to and from a JSONObject. from ignores the written
 * version field. The getters throw JSONException when a key is missing, but active and interrupted
 * use optBoolean and default to false.
 */
package com.example.motonav

import org.json.JSONObject

data class RideSummary(
    val id: String,
    val title: String,
    val mode: String,
    val start: Long,
    val end: Long,
    val meters: Double,
    val points: Int,
    val maxKmh: Double,
    val active: Boolean,
    val interrupted: Boolean = false
) {
    fun json(): JSONObject = JSONObject()
        .put("version", 1)
        .put("id", id)
        .put("title", title)
        .put("mode", mode)
        .put("start", start)
        .put("end", end)
        .put("meters", meters)
        .put("points", points)
        .put("maxKmh", maxKmh)
        .put("active", active)
        .put("interrupted", interrupted)

    companion object {
        fun from(o: JSONObject) = RideSummary(
            o.getString("id"), o.getString("title"), o.getString("mode"),
            o.getLong("start"), o.getLong("end"), o.getDouble("meters"),
            o.getInt("points"), o.getDouble("maxKmh"), o.optBoolean("active"),
            o.optBoolean("interrupted")
        )
    }
}

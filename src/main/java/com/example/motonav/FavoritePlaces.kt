/*
 * Keeps up to 50 favorite destinations as a JSON array in shared preferences. Every change reloads
 * the whole list, edits it in memory and rewrites it, so save and remove are synchronized to keep
 * these read-modify-write cycles from interleaving.
 */
package com.example.motonav

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object FavoritePlaces {
    private fun prefs(c: Context) = c.getSharedPreferences("motonav", Context.MODE_PRIVATE)

    fun load(c: Context): List<FavoritePlace> =
        try {
            // Bad entries are dropped one at a time, unparseable storage yields an empty list, and
            // only the first 50 entries are kept.
            JSONArray(prefs(c).getString("favorite_places_v1", "[]")).run {
                (0 until length()).mapNotNull { i ->
                    try {
                        getJSONObject(i).let {
                            FavoritePlace(
                                it.getString("id"),
                                it.getString("name"),
                                it.optString("addr"),
                                it.getDouble("lat"),
                                it.getDouble("lng")
                            )
                        }.takeIf { it.name.isNotBlank() && RideTrackMath.valid(it.lat, it.lng) }
                    } catch (_: Throwable) {
                        null
                    }
                }
            }.take(50)
        } catch (_: Exception) {
            emptyList()
        }

    /**
     * Any stored place closer than 15 by RideTrackMath.distance counts as the same spot.
     */
    fun find(c: Context, lat: Double, lng: Double): FavoritePlace? =
        load(c).firstOrNull { RideTrackMath.distance(lat, lng, it.lat, it.lng) < 15.0 }

    private fun write(c: Context, items: List<FavoritePlace>) {
        val a = JSONArray()
        for (p in items) a.put(
            JSONObject()
                .put("id", p.id)
                .put("name", p.name)
                .put("addr", p.addr)
                .put("lat", p.lat)
                .put("lng", p.lng)
        )
        // commit writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check(prefs(c).edit().putString("favorite_places_v1", a.toString()).commit()) { "手机存储写入失败" }
    }

    @Synchronized
    fun save(c: Context, name: String, addr: String, lat: Double, lng: Double) {
        require(name.isNotBlank() && RideTrackMath.valid(lat, lng)) { "名称或坐标无效" }
        val old = load(c)
        val existing = find(c, lat, lng)
        // The 50-place limit applies only to new places, so a nearby existing spot can still be
        // updated at the limit.
        require(existing != null || old.size < 50) { "最多保存 50 个常用目的地，请先删除不用的地点" }
        val place = FavoritePlace(existing?.id ?: UUID.randomUUID().toString(), name.trim().take(60), addr.take(300), lat, lng)
        // The saved place goes to the front and replaces the nearby entry it matched, keeping that
        // entry's id.
        write(c, listOf(place) + old.filterNot { it.id == existing?.id })
    }

    @Synchronized
    fun remove(c: Context, id: String) = write(c, load(c).filterNot { it.id == id })
}

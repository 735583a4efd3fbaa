/*
 * Reads and resets the recent-navigation list, which is stored as a JSON array string under
 * "nav_history" in the private "motonav" preferences. Clearing writes an empty array back rather
 * than removing the key.
 */
package com.example.motonav

import android.content.Context
import org.json.JSONArray

object NavHistory {
    /** 一条最近导航记录 */
    class Item(val name: String, val addr: String, val lat: Double, val lng: Double)

    fun load(c: Context): List<Item> = try {
        /**
         * Elements that are not JSON objects are dropped, and any parse failure yields an empty
         * list instead of throwing.
         */
        val arr = JSONArray(c.getSharedPreferences("motonav", Context.MODE_PRIVATE).getString("nav_history", "[]"))
        (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let {
                Item(it.optString("n"), it.optString("a"), it.optDouble("la"), it.optDouble("lo"))
            }
        }
    } catch (e: Exception) { emptyList() }

    fun clear(c: Context) {
        c.getSharedPreferences("motonav", Context.MODE_PRIVATE).edit().putString("nav_history", "[]").apply()
    }
}

/*
 * Builds a web route link for a request. Start and end become separate query parameters, and any
 * via points are packed into pipe-joined lists.
 */
package com.example.motonav

import android.net.Uri

data class MotorRequest(
    val start: MotorPoint,
    val end: MotorPoint,
    val vias: List<MotorPoint> = emptyList(),
) {
    /**
     * Blank names fall back to fixed labels, and only the end point's id is included.
     */
    fun pageUrl(): String = Uri.parse("https://www.amap.com/ssr/dir").buildUpon()
        .appendQueryParameter("type", "4")
        .appendQueryParameter("fname", start.name.ifBlank { "起点" })
        .appendQueryParameter("flat", start.lat.toString())
        .appendQueryParameter("flon", start.lng.toString())
        .appendQueryParameter("dname", end.name.ifBlank { "终点" })
        .appendQueryParameter("dlat", end.lat.toString())
        .appendQueryParameter("dlon", end.lng.toString())
        .appendQueryParameter("did", end.id)
        .apply {
            // With no vias, all three via parameters are left out. Two vias give, for example,
            // vlat=30.1|30.2, one entry per via in order.
            if (vias.isNotEmpty()) {
                appendQueryParameter("vlat", vias.joinToString("|") { it.lat.toString() })
                appendQueryParameter("vlon", vias.joinToString("|") { it.lng.toString() })
                appendQueryParameter("vname", vias.joinToString("|") { it.name })
            }
        }
        .build()
        .toString()
}

/*
 * The RGB565 palette of style 13 (TOOOONY_BABY): MinimalRoadRaster.coverageIndices gives 0 for no
 * road, 1 for full road cover and 2..15 for rising partial cover, so the entries run from the black
 * ground through darker shades to the full road colour.
 */
package com.example.motonav

object SpeedMapTint {
    private const val ROAD_R = 255
    private const val ROAD_G = 208
    private const val ROAD_B = 0

    private fun rgb565(r: Int, g: Int, b: Int) = ((r shr 3) shl 11) or ((g shr 2) shl 5) or (b shr 3)

    fun palette(): IntArray = IntArray(16) { i ->
        // Level 2 is about 1/15 of the road colour and level 15 about 14/15.
        val share = when (i) { 0 -> 0.0; 1 -> 1.0; else -> (i - 1) / 15.0 }
        rgb565((ROAD_R * share).toInt(), (ROAD_G * share).toInt(), (ROAD_B * share).toInt())
    }
}

/*
 * Encodes a 400×400 satellite capture (3.5 m a sample) the way OriginalRaster encodes its own
 * size: a 16-colour median-cut palette and the run-length indices, for frame f around (cx, cy).
 */
package com.example.motonav

object SatelliteRaster {
    const val SIZE = 400

    fun encode(
        f: MapGeo.Frame, cx: Double, cy: Double, half: Double, raw: IntArray, stop: () -> Boolean
    ): RasterResult {
        require(raw.size == SIZE * SIZE) { "卫星图采样尺寸不正确" }
        val x0 = Math.round(cx - half).toInt()
        // y0 is the top edge, as in AmapSdkRaster.render.
        val y0 = Math.round(cy + half).toInt()
        val q = OriginalMapColors.quantize(raw) { stop() }
        return RasterResult(MapGeo.encodeRaster(f.id, x0, y0, SIZE, SIZE, 3500, q.indices, q.palette), 1, 0, null, null)
    }
}

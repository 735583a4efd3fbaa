/*
 * Quantizes an n×n block of raw pixels into a palette plus per-pixel indices and encodes it for
 * frame f at (x0, y0). The stop callback lets quantization abort early. Input of the wrong size,
 * or an encoded result over 480,000 bytes, throws.
 */
package com.example.motonav

/** 把 n×n 原始像素量化成调色板后编码成栅格数据。 */
object OriginalRaster {
    fun encode(
        f: MapGeo.Frame,
        x0: Int,
        y0: Int,
        n: Int,
        raw: IntArray,
        stop: () -> Boolean,
    ): ByteArray {
        require(raw.size == n * n)
        val q = OriginalMapColors.quantize(raw) { stop() }
        return MapGeo.encodeRaster(
            f.id,
            x0,
            y0,
            n,
            n,
            2000,
            q.indices,
            q.palette,
        ).also {
            require(it.size <= 480_000) { "高德原版底图数据过大，保留当前地图等待重试" }
        }
    }
}

/*
 * Turns a square grid of ARGB pixels into road masks. isRoad classifies each pixel, indices cleans
 * the 0/1 mask with MapGeo.cleanRaster, and coverageIndices smooths that mask into 16 levels.
 */
package com.example.motonav

/**
 * 从地图像素中识别道路，生成道路栅格索引。
 */
internal object MinimalRoadRaster {
    fun indices(raw: IntArray, n: Int): ByteArray {
        require(raw.size == n * n)
        val mask = ByteArray(raw.size) { if (isRoad(raw[it])) 1 else 0 }
        val cleaned = MapGeo.cleanRaster(mask, n, n)
        // Any value other than 1 after cleaning becomes 0, so the result stays strictly binary.
        for (i in cleaned.indices) if (cleaned[i].toInt() != 1) cleaned[i] = 0
        return cleaned
    }

    /** 3x3 加权(1-2-1)覆盖率量化为索引：0 无覆盖，1 全覆盖，其余映射到 2..15。 */
    fun coverageIndices(raw: IntArray, n: Int): ByteArray {
        val mask = indices(raw, n)
        val out = ByteArray(mask.size)
        val kernel = intArrayOf(1, 2, 1)
        for (y in 0 until n) for (x in 0 until n) {
            var covered = 0
            for (oy in -1..1) for (ox in -1..1) {
                // Edge pixels reuse their nearest in-bounds neighbour.
                val sx = (x + ox).coerceIn(0, n - 1)
                val sy = (y + oy).coerceIn(0, n - 1)
                if (mask[sy * n + sx].toInt() == 1) covered += kernel[oy + 1] * kernel[ox + 1]
            }
            // The full 3x3 weights sum to 16. For example, covered=8 gives 2 + 7*13/14 = 2 + 6 =
            // 8.
            out[y * n + x] = when (covered) {
                0 -> 0
                16 -> 1
                else -> (2 + ((covered - 1) * 13) / 14).toByte()
            }
        }
        return out
    }

    fun isRoad(c: Int): Boolean {
        val r = (c ushr 16) and 255
        val g = (c ushr 8) and 255
        val b = c and 255
        if (r >= 254 && g >= 254 && b >= 254) return true // 近白色道路像素
        val orange = r >= 200 && g in 125..245 && b + 25 < g && r >= g && r - b >= 45
        return orange
    }
}

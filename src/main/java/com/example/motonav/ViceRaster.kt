/*
 * Builds a grid of 16-bit cell codes from a per-pixel fallback material map and a clean map read
 * in 3x3 windows, then appends the grid deflated behind the base bytes. Each code holds a material
 * in bits 14-15 and a mode in bits 11-13. Edge modes 1..6 also hold an offset code in bits 6-10
 * and a direction in bits 0-5, while mode 7 uses the low 11 bits as a patch index. The passes in
 * append must run in order, because each one reads modes written by the one before.
 */
package com.example.motonav

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.Deflater
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Appends a deflated per-cell geometry extension (tagged "VCE") to an existing raster stream.
 * The bytes of the base stream are kept unchanged.
 */
object ViceRaster {

    // Material pairs of an edge cell; pair code n (1..6) means pairA[n - 1] / pairB[n - 1].
    private val pairA = intArrayOf(0, 0, 0, 1, 1, 2)
    private val pairB = intArrayOf(1, 2, 3, 2, 3, 3)

    // Quantized edge offsets; the code stores the index plus a sign bit (16).
    private val offsets = doubleArrayOf(
        0.0, 0.0625, 0.125, 0.1875, 0.25, 0.3125, 0.375, 0.4375, 0.5, 0.5625,
        0.625, 0.6875, 0.8125, 1.0, 1.25, 1.625
    )

    // Edge normals for the 64 quantized directions.
    private val nx = DoubleArray(64) { cos(it * Math.PI / 32.0) }
    private val ny = DoubleArray(64) { sin(it * Math.PI / 32.0) }

    /**
     * Picks the nearest magnitude, keeping the lower index on a tie, and adds 16 for negative
     * input; e.g. -0.3 is nearest 0.3125 at index 5 and encodes as 21, while anything beyond 1.625
     * clamps to index 15.
     */
    private fun encodeOffset(distance: Double): Int {
        val d = abs(distance)
        var best = 0
        var error = abs(d - offsets[0])
        for (i in 1 until offsets.size) {
            val next = abs(d - offsets[i])
            if (next < error) {
                best = i
                error = next
            }
        }
        return best or (if (distance < 0.0) 16 else 0)
    }

    /**
     * Signed distance from the cell's edge to the point (dx, dy), measured from the cell centre:
     * the point's dot product with the direction's unit normal, plus the decoded offset.
     */
    private fun distance(code: Int, dx: Double, dy: Double): Double {
        val offset = code shr 6 and 0x1f
        return nx[code and 0x3f] * dx + ny[code and 0x3f] * dy +
                offsets[offset and 0xf] * (if (offset and 0x10 != 0) -1 else 1)
    }

    // Fraction of a unit cell lying on the positive side of the edge at the given signed distance.
    private fun coverage(code: Int, distance: Double): Double {
        // Sorting the normal's absolute components so that a >= b makes the unit square's extent
        // along the normal a + b; t counts from the trailing corner, and the branches give the
        // triangle, strip and complement areas. Example: normal (1, 0) gives coverage distance +
        // 0.5, clamped to 0..1.
        val a = max(abs(nx[code and 0x3f]), abs(ny[code and 0x3f]))
        val b = min(abs(nx[code and 0x3f]), abs(ny[code and 0x3f]))
        val t = distance + (a + b) * 0.5
        return when {
            t <= 0.0 -> 0.0
            t >= a + b -> 1.0
            b < 1e-05 -> t / a
            t < b -> t * t / (2 * a * b)
            t <= a -> (t - 0.5 * b) / a
            else -> 1 - (a + b - t) * (a + b - t) / (2 * a * b)
        }
    }

    @JvmOverloads
    @Throws(IOException::class)
    fun append(
        base: ByteArray,
        clean: ByteArray,
        w: Int, h: Int, fallback: ByteArray,
        shouldCancel: () -> Boolean = { false }
    ): ByteArray {
        // Checked once per row in each pass; the interrupt flag is only read, never cleared.
        fun stopped() = Thread.currentThread().isInterrupted || shouldCancel()

        if (stopped()) return base
        // Tile counts round up; each tile takes 256 cells of 2 bytes, so cells of edge tiles that
        // lie past w or h stay zero.
        val bw = (w + 15) / 16
        val bh = (h + 15) / 16
        val codes = ByteArray(bw * bh * 512)
        val hist = IntArray(4)
        val colSum = IntArray(3)
        val rowSum = IntArray(3)

        for (py in 0 until h) for (px in 0 until w) {
            if (px == 0 && stopped()) return base
            val idx = py * w + px
            val base2 = fallback[idx].toInt() and 0x3
            var code = base2 shl 14

            // Border cells keep their fallback material with mode 0, since they lack a full 3x3
            // window.
            if (px in 1 until w - 1 && py in 1 until h - 1) {
                hist.fill(0)
                for (oy in -1..1) for (ox in -1..1)
                    hist[clean[(py + oy) * w + (px + ox)].toInt() and 0x3]++
                var a = -1; var b = -1; var kinds = 0
                // a and b are the lowest and second-lowest materials present, so a < b and the
                // pair lookup below always finds a match.
                for (i in hist.indices) if (hist[i] > 0) {
                    if (a < 0) a = i else if (b < 0) b = i
                    kinds++
                }
                if (kinds >= 3) {
                    code = code or 0x3800
                } else if (kinds == 2) {
                    colSum.fill(0); rowSum.fill(0)
                    var bSamples = 0
                    // Samples of b are weighted 4 at the centre, 2 on the sides and 1 at the
                    // corners, 16 in all. Example: a right column that is all b gives dx = 0.5, dy
                    // = 0 and bSamples 4, so offset = (0.25 - 0.5) / 0.5 = -0.5 and direction 0.
                    for (oy in -1..1) for (ox in -1..1) {
                        if ((clean[(py + oy) * w + (px + ox)].toInt() and 0x3) == b) {
                            val lx = if (ox == 0) 2 else 1
                            val ly = if (oy == 0) 2 else 1
                            bSamples += lx * ly
                            colSum[ox + 1] += ly
                            rowSum[oy + 1] += lx
                        }
                    }
                    val dx = (colSum[2] - colSum[0]) / 8.0
                    val dy = (rowSum[2] - rowSum[0]) / 8.0
                    val mag = sqrt(dx * dx + dy * dy)
                    // A weak gradient, or an offset outside the table's reach, leaves the cell
                    // plain.
                    if (mag >= 0.12) {
                        var offset = ((bSamples / 16.0) - 0.5) / mag
                        if (abs(offset) <= 1.875) {
                            val angle = atan2(dy, dx)
                            val dir = (angle * 32.0 / Math.PI).roundToInt() and 0x3f
                            val mode = 1 + pairA.indices.first { pairA[it] == a && pairB[it] == b }
                            code = code or dir or (encodeOffset(offset) shl 6) or (mode shl 11)
                        }
                    }
                }
            }
            put(codes, bw, px, py, code)
        }

        val vertexCache = HashMap<Int, Int>()
        val meshIndex = HashMap<Long, Int>()
        val meshes = ArrayList<Long>()
        for (py in 1 until h - 1) for (px in 1 until w - 1) {
            if (px == 1 && stopped()) return base
            val code = get(codes, bw, px, py)
            // Only cells that held three or more materials are handled. The rewrite keeps mode 7
            // and the material, so later vertex calls still count these cells by material.
            if (code shr 11 and 0x7 != 7) continue
            // Each corner mix is 16 bits, so cells with identical corners share one stored patch.
            val key = vertex(vertexCache, w, h, codes, bw, px, py).toLong() or
                    (vertex(vertexCache, w, h, codes, bw, px + 1, py).toLong() shl 16) or
                    (vertex(vertexCache, w, h, codes, bw, px, py + 1).toLong() shl 32) or
                    (vertex(vertexCache, w, h, codes, bw, px + 1, py + 1).toLong() shl 48)
            var meshId = meshIndex[key]
            // At most 2047 patches are stored; any further cells get the guard index.
            if (meshId == null && meshes.size < GUARD) {
                meshId = meshes.size
                meshes.add(key)
                meshIndex[key] = meshId
            }
            put(codes, bw, px, py, (code and 0xC000) or 0x3800 or (meshId ?: GUARD))
        }

        // Plain cells next to a stored patch, or close to a neighbouring edge of their own
        // material, are marked with the guard index 0x7FF.
        val nearX = intArrayOf(-1, 1, 0, 0, -1, 1, -1, 1)
        val nearY = intArrayOf(0, 0, -1, 1, -1, -1, 1, 1)
        // Marks are written during the scan, but 0x7FF is never below meshes.size, so a
        // guard-marked neighbour never marks another cell.
        for (py in 1 until h - 1) for (px in 1 until w - 1) {
            if (px == 1 && stopped()) return base
            val code = get(codes, bw, px, py)
            if (code shr 11 and 0x7 != 0) continue
            val material = code shr 14 and 0x3
            var endangered = false
            for (direction in nearX.indices) {
                val neighbor = get(codes, bw, px + nearX[direction], py + nearY[direction])
                val mode = neighbor shr 11 and 0x7
                if (mode == 7 && (neighbor and 0x7FF) < meshes.size) endangered = true
                else if (mode in 1 until 7) {
                    if (material == pairA[mode - 1] || material == pairB[mode - 1]) {
                        // This point lies on the side or corner the two cells share; the
                        // neighbour's edge counts only if its pair includes this cell's material.
                        val d = distance(neighbor, (-nearX[direction]) * 0.5, (-nearY[direction]) * 0.5)
                        if (abs(d) < 0.95) endangered = true
                    }
                }
                if (endangered) break
            }
            if (endangered) put(
                codes, bw, px, py,
                code or 0x3800 or 0x7FF
            )
        }

        if (stopped()) return base
        // Each fallback costs more compression or detail: fast, then default compression. After
        // that, every mode-7 cell, guard marks included, is cut to its bare material and packed as
        // version 2 with no patch table. If even that exceeds the cap, the base is returned.
        pack(base, codes, meshes, version = 3, level = Deflater.BEST_SPEED)?.let { return it }
        if (stopped()) return base
        pack(base, codes, meshes, version = 3, level = Deflater.DEFAULT_COMPRESSION)?.let { return it }
        for (py in 0 until h) for (px in 0 until w) {
            if (px == 0 && stopped()) return base
            val code = get(codes, bw, px, py)
            if (code shr 11 and 0x7 == 7) put(codes, bw, px, py, code and 0xC000)
        }
        return pack(base, codes, emptyList(), version = 2, level = Deflater.DEFAULT_COMPRESSION) ?: base
    }

    private const val GUARD = 2047

    // Cells are stored as 16-bit codes in 16x16 tiles.
    private fun address(bw: Int, px: Int, py: Int): Int {
        // Tiles run row by row with bw tiles per row, and cells run row by row inside a tile; e.g.
        // bw = 2, px = 17, py = 3 gives tile 1 and byte index (256 + 49) * 2 = 610.
        val tile = (py / 16) * bw + px / 16
        return (tile * 256 +
            (py and 15) * 16 + (px and 15)) * 2
    }
    private fun get(buffer: ByteArray, bw: Int, px: Int, py: Int): Int {
        val i = address(bw, px, py)
        // Codes are stored low byte first.
        return (buffer[i].toInt() and 0xFF) or ((buffer[i + 1].toInt() and 0xFF) shl 8)
    }
    private fun put(buffer: ByteArray, bw: Int, px: Int, py: Int, code: Int) {
        val i = address(bw, px, py)
        buffer[i] = code.toByte()
        buffer[i + 1] = (code shr 8).toByte()
    }

    // Packs the material mix around a grid vertex into four 4-bit levels summing to 15.
    private fun vertex(cache: HashMap<Int, Int>, w: Int, h: Int, codes: ByteArray, bw: Int, x: Int, y: Int): Int =
        cache.getOrPut((w + 1) * y + x) {
            // Each in-grid cell touching the corner adds a weight of 1. Plain and patch cells add
            // it to their material, while edge cells split it across their pair by the coverage at
            // the corner, which lies at (x - ox - 0.5, y - oy - 0.5) from the cell centre.
            val weights = DoubleArray(4)
            var count = 0
            for (oy in y - 1..y) for (ox in x - 1..x) {
                if (ox !in 0 until w || oy !in 0 until h) continue
                val code = get(codes, bw, ox, oy)
                val mode = code shr 11 and 0x7
                if (mode in 1 until 7) {
                    val d = distance(code, x - ox - 0.5, y - oy - 0.5)
                    val b = coverage(code, d)
                    weights[pairA[mode - 1]] += 1.0 - b
                    weights[pairB[mode - 1]] += b
                } else {
                    weights[code shr 14 and 0x3] += 1.0
                }
                count++
            }
            // Subtracting 0.08 drops faint materials, and the rest is scaled to 15 by largest
            // remainder, with ties going to the lower material. Example: weights [2, 2, 0, 0] over
            // 4 cells give 0.42 each, then 7.5 each, and the levels come out 8, 7, 0, 0.
            val average = DoubleArray(weights.size) { max(0.0, weights[it] / count.coerceAtLeast(1) - 0.08) }
            val total = average.sum()
            val levels = IntArray(4)
            val remainders = DoubleArray(4)
            if (total > 0.0) {
                for (i in levels.indices) {
                    val value = average[i] * 15 / total
                    levels[i] = floor(value).toInt()
                    remainders[i] = value - levels[i]
                }
                repeat(15 - levels.sum()) {
                    var choose = 0
                    for (c in 1 until 4) if (remainders[c] > remainders[choose]) choose = c
                    levels[choose]++
                    remainders[choose] = -1.0
                }
            } else levels[0] = 15
            levels[0] or (levels[1] shl 4) or (levels[2] shl 8) or (levels[3] shl 12)
        }

    @Throws(IOException::class)
    private fun pack(base: ByteArray, codes: ByteArray, meshes: List<Long>, version: Int, level: Int): ByteArray? {
        // The payload is the code grid followed by each patch key as 8 little-endian bytes.
        val terrain = ByteArray(codes.size + meshes.size * Long.SIZE_BYTES)
        codes.copyInto(terrain)
        meshes.forEachIndexed { i, mesh ->
            repeat(8) { terrain[codes.size + i * 8 + it] = (mesh ushr (it * 8)).toByte() }
        }
        val header = if (version == 3) 12 else 8
        val output = ByteArrayOutputStream()
        val deflater = Deflater(level)
        try {
            deflater.setInput(terrain)
            deflater.finish()
            val buffer = ByteArray(8192)
            // Size is checked after each chunk, so oversize output stops early with null, and the
            // deflater is released either way.
            while (!deflater.finished()) {
                val n = deflater.deflate(buffer)
                if (n <= 0) return null
                output.write(buffer, 0, n)
                if (base.size + header + output.size() > 480_000) return null
            }
        } finally {
            deflater.end()
        }
        val bytes = output.toByteArray()
        // Appends 'VCE', the version and a 4-byte little-endian length; version 3 then adds a
        // 2-byte patch count and two zero bytes. write(Int) keeps only the low byte.
        return ByteArrayOutputStream(base.size + header + bytes.size).apply {
            write(base)
            write(byteArrayOf('V'.code.toByte(), 'C'.code.toByte(), 'E'.code.toByte(), version.toByte()))
            repeat(4) { write(bytes.size shr (it * 8)) }
            if (version == 3) {
                write(meshes.size)
                write(meshes.size shr 8)
                write(0)
                write(0)
            }
            write(bytes)
        }.toByteArray()
    }

}

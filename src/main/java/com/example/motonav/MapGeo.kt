/*
 * Converts between map coordinate systems and packs map data into compact little-endian binary
 * messages. Coordinates go from latitude/longitude through Frame into local x/y, optionally
 * through the WGS/GCJ conversion. simplify, joinRings and clipLine then reduce polylines before
 * encodeChunk quantizes them around a tile centre. encodeRoute turns a route into deltas with an
 * optional signal layer. A separate raster path classifies RGB pixels with backgroundLum and
 * classifyPixel, tidies the class grid with cleanRaster and dilateRoads, and run-length encodes it
 * with encodeRaster; every multi-byte field is written least-significant byte first.
 */
package com.example.motonav

import java.io.ByteArrayOutputStream
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Geometry and binary tile encoding helpers.
 *
 * Local coordinates are flat-earth metres scaled by cos(lat_ref).
 */
object MapGeo {

    // WGS-84 ↔ GCJ-02 conversion; gcjToWgs inverts wgsToGcj by two
    // fixed-point iterations.
    private fun outOfChina(lat: Double, lng: Double) =
        lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271

    /**
     * Both transforms take offsets from a fixed reference (longitude minus 105, latitude minus 35,
     * as wgsToGcj passes them) and return a polynomial-plus-sine offset that wgsToGcj later scales
     * into degrees. tLat and tLng share the 6x and 2x sine terms, but the remaining terms differ.
     */
    private fun tLat(x: Double, y: Double): Double {
        var r = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
        r += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        r += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0
        r += (160.0 * sin(y / 12.0 * PI) + 320.0 * sin(y * PI / 30.0)) * 2.0 / 3.0
        return r
    }

    private fun tLng(x: Double, y: Double): Double {
        var r = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
        r += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        r += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0
        r += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        return r
    }

    /**
     * Used only in wgsToGcj, together with EE, in the denominators that turn the tLat and tLng
     * results into degree offsets.
     */
    private const val A = 6378245.0
    private const val EE = 0.00669342162296594323

    /**
     * Points outside the outOfChina box come back unchanged. Inside it, the latitude offset is
     * scaled with the sin²(lat)-dependent factor magic, and the longitude offset is also divided
     * by cos(lat). Returns a new [lat, lng] array.
     */
    fun wgsToGcj(lat: Double, lng: Double): DoubleArray {
        if (outOfChina(lat, lng)) return doubleArrayOf(lat, lng)
        var dLat = tLat(lng - 105.0, lat - 35.0)
        var dLng = tLng(lng - 105.0, lat - 35.0)
        val radLat = lat / 180.0 * PI
        var magic = sin(radLat)
        magic = 1 - EE * magic * magic
        val sqrtMagic = sqrt(magic)
        dLat = dLat * 180.0 / ((A * (1 - EE)) / (magic * sqrtMagic) * PI)
        dLng = dLng * 180.0 / (A / sqrtMagic * cos(radLat) * PI)
        return doubleArrayOf(lat + dLat, lng + dLng)
    }

    /**
     * Fixed-point inversion: it starts from the GCJ input as the WGS guess, runs the guess
     * forward, and subtracts the overshoot from it. It does only two passes, so the result is as
     * close as two passes bring it. Outside the box the forward call is the identity, and the
     * input comes back unchanged.
     */
    fun gcjToWgs(lat: Double, lng: Double): DoubleArray {
        var pl = lat; var pn = lng
        repeat(2) {
            val g = wgsToGcj(pl, pn)
            pl -= g[0] - lat; pn -= g[1] - lng
        }
        return doubleArrayOf(pl, pn)
    }

    // ── Polyline simplification (iterative Ramer–Douglas–Peucker) ───────
    // pts interleaved [x0,y0,x1,y1,...]; tolerance in the same units as pts.
    fun simplify(pts: DoubleArray, tol: Double): DoubleArray {
        val n = pts.size / 2
        // With two points or fewer the same array is returned, not a copy.
        if (n <= 2) return pts
        val keep = BooleanArray(n); keep[0] = true; keep[n - 1] = true
        // Each stack entry is an inclusive [start, end] span whose endpoints are already kept. A
        // stack instead of recursion keeps deep splits off the call stack.
        val stack = ArrayDeque<IntArray>()
        stack.addLast(intArrayOf(0, n - 1))
        val tol2 = tol * tol
        while (stack.isNotEmpty()) {
            val (s, e) = stack.removeLast()
            // A span with no interior point needs no work.
            if (e <= s + 1) continue
            val ax = pts[s * 2]; val ay = pts[s * 2 + 1]
            val bx = pts[e * 2]; val by = pts[e * 2 + 1]
            val dx = bx - ax; val dy = by - ay
            val len2 = dx * dx + dy * dy
            var maxD = -1.0; var idx = -1
            for (i in s + 1 until e) {
                val px = pts[i * 2] - ax; val py = pts[i * 2 + 1] - ay
                // Squared perpendicular distance from the line through a and b: the cross product
                // squared over |ab|². When a and b coincide, it falls back to the squared distance
                // to a. Example: a=(0,0), b=(10,0), p=(5,1) gives c=-10 and d2=1, so with tol 2
                // (tol2 4) the point is dropped.
                val d2 = if (len2 < 1e-9) px * px + py * py
                else {
                    val c = px * dy - py * dx
                    c * c / len2
                }
                if (d2 > maxD) {
                    maxD = d2; idx = i
                }
            }
            // Only a point farther than tol splits the span. It is marked kept and both halves are
            // pushed.
            if (maxD > tol2) {
                keep[idx] = true
                stack.addLast(intArrayOf(s, idx)); stack.addLast(intArrayOf(idx, e))
            }
        }
        // Kept points are emitted in their original index order.
        val out = ArrayList<Double>()
        for (i in 0 until n) if (keep[i]) {
            out.add(pts[i * 2]); out.add(pts[i * 2 + 1])
        }
        return out.toDoubleArray()
    }

    /** Stitch ring parts whose endpoints coincide into longer rings. */
    fun joinRings(parts: List<DoubleArray>): List<DoubleArray> {
        // Parts with fewer than two points are discarded. Each remaining part is removed from the
        // pool once consumed, so it lands in exactly one result.
        val pool = parts.filter { it.size >= 4 }.toMutableList()
        val rings = ArrayList<DoubleArray>()
        // Endpoints count as the same when their squared distance is below 0.25, i.e. closer than
        // 0.5 units.
        fun close(ax: Double, ay: Double, bx: Double, by: Double) =
            (ax - bx) * (ax - bx) + (ay - by) * (ay - by) < 0.25 // <0.5 m
        while (pool.isNotEmpty()) {
            var cur = pool.removeAt(0)
            var progress = true
            // Extension continues until the chain closes on itself or a full pass over the pool
            // attaches nothing. An unclosed chain is still returned as a ring.
            while (progress && !close(cur[0], cur[1], cur[cur.size - 2], cur[cur.size - 1])) {
                progress = false
                for (i in pool.indices) {
                    val p = pool[i]; val n = p.size
                    val ex = cur[cur.size - 2]; val ey = cur[cur.size - 1]
                    when {
                        // There are four attach cases: p continues cur's end, reversed p continues
                        // cur's end, p leads into cur's start, or reversed p leads into cur's
                        // start. Each drops one copy of the shared endpoint, since it would
                        // otherwise appear twice.
                        close(ex, ey, p[0], p[1]) ->
                            cur = cur + p.copyOfRange(2, n)
                        close(ex, ey, p[n - 2], p[n - 1]) ->
                            cur = cur + reversePts(p).copyOfRange(2, n)
                        close(cur[0], cur[1], p[n - 2], p[n - 1]) ->
                            cur = p + cur.copyOfRange(2, cur.size)
                        close(cur[0], cur[1], p[0], p[1]) ->
                            cur = reversePts(p) + cur.copyOfRange(2, cur.size)
                        else -> continue
                    }
                    // The scan breaks right after removing index i, so the shifted indices are
                    // never reused. The outer loop then rescans with the new endpoints.
                    pool.removeAt(i); progress = true; break
                }
            }
            rings.add(cur)
        }
        return rings
    }

    /**
     * Reverses point order while keeping each x,y pair intact, e.g. [1,2,3,4,5,6] becomes
     * [5,6,3,4,1,2].
     */
    private fun reversePts(p: DoubleArray): DoubleArray {
        val n = p.size / 2
        val r = DoubleArray(p.size)
        for (i in 0 until n) {
            r[2 * i] = p[2 * (n - 1 - i)]; r[2 * i + 1] = p[2 * (n - 1 - i) + 1]
        }
        return r
    }

    /** Keep only consecutive segments whose bbox overlaps the rect;
     * returns 0..n pieces split at gaps. */
    fun clipLine(pts: DoubleArray, x0: Double, y0: Double, x1: Double, y1: Double): List<DoubleArray> {
        val n = pts.size / 2
        // segOk marks points, not segments: both endpoints of any segment whose bounding box
        // touches the rectangle are set. Empty or single-point input yields no pieces.
        val segOk = BooleanArray(n)
        for (i in 0 until n - 1) {
            val ax = pts[i * 2]; val ay = pts[i * 2 + 1]
            val bx = pts[i * 2 + 2]; val by = pts[i * 2 + 3]
            val ok = max(ax, bx) >= x0 && min(ax, bx) <= x1 &&
                    max(ay, by) >= y0 && min(ay, by) <= y1
            if (ok) {
                segOk[i] = true; segOk[i + 1] = true
            }
        }
        val pieces = ArrayList<DoubleArray>()
        var i = 0
        while (i < n) {
            if (!segOk[i]) {
                i++; continue
            }
            val s = i
            // Each run of consecutively marked points [s, i) becomes one piece. The length check
            // keeps only pieces with at least two points.
            while (i < n && segOk[i]) i++
            if (i - s >= 2) pieces.add(
                pts.copyOfRange(s * 2, i * 2)
            ) // may join fragments across a single clipped-out segment
        }
        return pieces
    }

    // ── Binary tile encoding ────────────────────────────────────────────
    // chunk: u16 frameId, i32 centreX, i32 centreY, u16 nFeat, then features:
    //   u8 (cls|0x80 if poly), u16 nPts, i16 dx,dy...
    // 10 = park/green poly, 11 = water poly.
    const val CLS_PARK = 10
    const val CLS_WATER = 11

    /**
     * One source feature: a class code, whether pts is a polygon ring or a line, and interleaved
     * local x,y coordinates in the same units as the tile centre given to encodeChunk.
     */
    class Feature(val cls: Int, val poly: Boolean, val pts: DoubleArray)

    /** Encode one chunk; drops line features (highest classes first, then
     * from the end) until it fits maxBytes and maxFeat. */
    fun encodeChunk(
        frameId: Int, cx: Double, cy: Double, half: Double,
        feats: List<Feature>, maxBytes: Int, maxFeat: Int
    ): ByteArray {
        /**
         * Quantized piece whose q holds interleaved integer offsets from the rounded tile centre.
         */
        class Q(val cls: Int, val poly: Boolean, val q: IntArray)

        /**
         * The rounded centre is both the written origin and the base subtracted from every point,
         * so stored values are offsets from it.
         */
        val ox = cx.roundToInt(); val oy = cy.roundToInt()
        // Clip to the tile square plus a margin.
        val m = 150.0
        /**
         * The clip box spans the tile half-size plus m on each side; e.g. half 500 gives a
         * 1300-unit square.
         */
        val bx0 = cx - half - m; val bx1 = cx + half + m
        val by0 = cy - half - m; val by1 = cy + half + m
        val all = ArrayList<Q>()
        for (f in feats) {
            // Polygons are never cut. One whose bounding box misses the clip box is skipped;
            // otherwise the full ring is kept. Lines are split by clipLine into zero or more
            // pieces.
            val pieces = if (f.poly) {
                var minx = Double.MAX_VALUE; var maxx = -Double.MAX_VALUE
                var miny = Double.MAX_VALUE; var maxy = -Double.MAX_VALUE
                for (i in 0 until f.pts.size / 2) {
                    minx = min(minx, f.pts[i * 2]); maxx = max(maxx, f.pts[i * 2])
                    miny = min(miny, f.pts[i * 2 + 1]); maxy = max(maxy, f.pts[i * 2 + 1])
                }
                if (maxx < bx0 || minx > bx1 || maxy < by0 || miny > by1) emptyList() else listOf(f.pts)
            } else clipLine(f.pts, bx0, by0, bx1, by1)
            for (p in pieces) {
                // Polygons use a coarser tolerance (3 units) than lines (1.5).
                val s = simplify(p, if (f.poly) 3.0 else 1.5)
                // quantize + dedup
                val q = ArrayList<Int>()
                var lx = Int.MIN_VALUE; var ly = Int.MIN_VALUE
                for (i in 0 until s.size / 2) {
                    // Offsets are clamped to ±32000 so each fits a signed 16-bit field.
                    // Consecutive points that round to the same cell are written once.
                    val x = (s[i * 2] - ox).roundToInt().coerceIn(-32000, 32000)
                    val y = (s[i * 2 + 1] - oy).roundToInt().coerceIn(-32000, 32000)
                    if (x != lx || y != ly) {
                        q.add(x); q.add(y); lx = x; ly = y
                    }
                }
                val np = q.size / 2
                if (np < (if (f.poly) 3 else 2)) continue
                // split linestrings to ≤ 4000 pts
                var st = 0
                // Each slice starts at the previous slice's last point so the pieces join without
                // a gap. E.g. 9000 points give slices [0,4000), [3999,7999) and [7998,9000).
                while (st < np - 1) {
                    val en = min(np, st + 4000)
                    all.add(Q(f.cls, f.poly, q.subList(st * 2, en * 2).toIntArray()))
                    if (f.poly) break // polygons keep only their first part
                    st = en - 1
                }
            }
        }
        // polygons first, then by class descending
        all.sortWith(compareBy({ if (it.poly) 0 else 1 }, { -it.cls }))

        /**
         * Encoded chunk size: 12 header bytes (u16, two i32, u16), plus per feature 3 bytes of
         * class and count and 4 bytes per point.
         */
        fun size(list: List<Q>) = 12 + list.sumOf { 3 + it.q.size * 2 }
        // Drop line features of the listed classes and above first, then trim from the end.
        var list: List<Q> = all
        /**
         * Each step keeps polygons and only lines with class below dc. The first step removes
         * lines of class 5 and up, the next of class 4 and up, then 3 and up. The fit check runs
         * before each step, so no more classes are removed than needed.
         */
        val dropOrder = intArrayOf(5, 4, 3)
        for (dc in dropOrder) {
            if (size(list) <= maxBytes && list.size <= maxFeat) break
            list = list.filter { it.poly || it.cls < dc }
        }
        /**
         * Because of the sort, trimming from the end removes the lowest-class lines first and
         * polygons last. With tight enough limits the list can become empty, which still yields a
         * 12-byte chunk with a zero count.
         */
        while ((size(list) > maxBytes || list.size > maxFeat) && list.isNotEmpty()) {
            list = list.dropLast(1)
        }

        val b = Buf()
        b.u16(frameId); b.i32(ox); b.i32(oy); b.u16(list.size)
        for (f in list) {
            // The high bit flags a polygon. Coordinates are written as their low 16 bits, so
            // negative offsets appear as two's-complement i16.
            b.u8(f.cls or (if (f.poly) 0x80 else 0))
            b.u16(f.q.size / 2)
            for (v in f.q) b.u16(v)
        }
        return b.b.toByteArray()
    }

    /** Encode a route: first point absolute, then per-point deltas. */
    fun encodeRoute(
        frameId: Int, pts: DoubleArray, maxPts: Int,
        lights: DoubleArray? = null  // traffic signals: x,y pairs
    ): ByteArray {
        // Tolerance grows by 1.6 per retry (2, 3.2, 5.12 … 33.55, 53.69) until the route fits
        // maxPts or tol reaches 50. The last attempt can exceed 50, and the result may still have
        // more than maxPts points.
        var s = simplify(pts, 2.0); var tol = 2.0
        while (s.size / 2 > maxPts && tol < 50.0) {
            tol *= 1.6; s = simplify(pts, tol)
        }
        val q = ArrayList<Int>()
        var lx = 0; var ly = 0
        for (i in 0 until s.size / 2) {
            // Points are rounded to whole units. The first becomes the absolute origin, and later
            // repeats of the previous point are skipped.
            val x = s[i * 2].roundToInt(); val y = s[i * 2 + 1].roundToInt()
            if (q.isEmpty()) {
                q.add(x); q.add(y); lx = x; ly = y; continue
            }
            // Insert intermediate points so every delta stays within ±30000.
            var dx = x - lx; var dy = y - ly
            // Steps are clamped per axis toward the target. E.g. dx 70000, dy 0 adds points at
            // +30000 and +60000 before the final point.
            while (abs(dx) > 30000 || abs(dy) > 30000) {
                val sx = dx.coerceIn(-30000, 30000); val sy = dy.coerceIn(-30000, 30000)
                lx += sx; ly += sy; q.add(lx); q.add(ly)
                dx = x - lx; dy = y - ly
            }
            if (x != lx || y != ly) {
                q.add(x); q.add(y); lx = x; ly = y
            }
        }
        // The count field is a u16, so at most 65535 points are written and the rest of q is
        // ignored.
        val n = minOf(q.size / 2, 65535)
        val b = Buf()
        b.u16(frameId)
        // An empty route writes a zeroed origin and a zero count, and never the signal layer.
        if (n == 0) {
            b.i32(0); b.i32(0); b.u16(0); return b.b.toByteArray()
        }
        b.i32(q[0]); b.i32(q[1]); b.u16(n)
        for (i in 1 until n) {
            // Each delta is taken from the previous quantized point and stays within ±30000, so
            // its low 16 bits hold it as a signed value.
            b.u16(q[i * 2] - q[i * 2 - 2]); b.u16(q[i * 2 + 1] - q[i * 2 - 1])
        }

        // Optional traffic-signal layer: u16 count, then per signal
        // i32 x, i32 y, u16 segIdx, u8 frac×255; at most 600 entries.
        // Signals are projected onto the quantized route and kept only
        // within 40 units of it, ordered along the route.
        if (lights != null && lights.size >= 2 && n >= 2) {
            // The layer, including its count, is present only when lights has a pair and the route
            // has at least two points; otherwise nothing follows the deltas.
            val found = ArrayList<DoubleArray>()
            for (li in 0 until lights.size / 2) {
                val lx2 = lights[li * 2]; val ly2 = lights[li * 2 + 1]
                var bestD = Double.MAX_VALUE; var bestT = 0.0
                for (k in 0 until n - 1) {
                    val ax = q[k * 2].toDouble(); val ay = q[k * 2 + 1].toDouble()
                    val vx = q[k * 2 + 2].toDouble() - ax; val vy = q[k * 2 + 3].toDouble() - ay
                    val l2 = vx * vx + vy * vy
                    // Projection parameter on segment k, clamped so that the nearest point is an
                    // endpoint when the foot falls outside the segment. Zero-length segments
                    // measure to their start.
                    val t = if (l2 <= 0.0) 0.0 else ((lx2 - ax) * vx + (ly2 - ay) * vy) / l2
                    val ct = t.coerceIn(0.0, 1.0)
                    val dx = ax + vx * ct - lx2; val dy = ay + vy * ct - ly2
                    val dd = dx * dx + dy * dy
                    if (dd < bestD) {
                        // bestT joins segment index and position, e.g. 3.5 is halfway along
                        // segment 3. The strict comparison keeps the earlier segment on ties.
                        bestD = dd; bestT = k + ct
                    }
                }
                // 1600 is the 40-unit limit squared.
                if (bestD <= 1600.0) found.add(doubleArrayOf(lx2, ly2, bestT))
            }
            // Sorting by bestT orders signals along the route before the 600 cap, so the cap keeps
            // the earliest ones.
            found.sortBy { it[2] }
            val ln = min(found.size, 600)
            b.u16(ln)
            for (i in 0 until ln) {
                val f = found[i]
                val seg = min(f[2].toInt(), 65535)
                b.i32(f[0].roundToInt()); b.i32(f[1].roundToInt()); b.u16(seg)
                // The position within the segment is scaled to a byte; e.g. bestT 3.5 writes
                // segment 3 and 128 (127.5 rounded). The written x,y come from the raw lights
                // input, not the projected point.
                b.u8(((f[2] - seg) * 255).roundToInt().coerceIn(0, 255))
            }
        }
        return b.b.toByteArray()
    }

    // ── Palette-indexed raster encoding ─────────────────────────────────
    // Class codes per pixel.
    const val PX_BLOCK = 0
    const val PX_ROAD = 1
    const val PX_PARK = 2
    const val PX_WATER = 3

    /**
     * Integer luminance with weights 30/59/11 summing to 100, so white gives 255 and black 0.
     */
    private fun lum(c: Int) = ((c shr 16 and 0xff) * 30 + (c shr 8 and 0xff) * 59 + (c and 0xff) * 11) / 100

    /** Most common luminance among near-grey pixels (every third pixel is
     * sampled); 240 when no near-grey pixel is found. */
    fun backgroundLum(px: IntArray): Int {
        val hist = IntArray(256)
        var i = 0
        while (i < px.size) {
            val c = px[i]; i += 3
            val r = c shr 16 and 0xff; val g = c shr 8 and 0xff; val b = c and 0xff
            val mx = max(r, max(g, b)); val mn = min(r, min(g, b))
            // A pixel counts as near-grey when max−min is under 8% of max. Pure black (mx 0) is
            // skipped.
            if (mx <= 0 || (mx - mn) * 100 / mx >= 8) continue  // near-grey only
            hist[lum(c)]++
        }
        // Starting from 240 with a strict comparison, an empty histogram returns 240. A tie with
        // 240 keeps 240, and other ties go to the darker level.
        var best = 240
        for (l in 0..255) if (hist[l] > hist[best]) best = l
        return best
    }

    /** Classifies one RGB pixel into a PX_* class. */
    fun classifyPixel(c: Int, bgLum: Int): Int {
        val r = c shr 16 and 0xff; val g = c shr 8 and 0xff; val b = c and 0xff
        val mx = max(r, max(g, b)); val mn = min(r, min(g, b))
        val sat = if (mx == 0) 0.0 else (mx - mn).toDouble() / mx
        // HSV hue in degrees from the dominant channel. Negative results from the red branch are
        // wrapped by adding 360.
        val hue = when {
            mx == mn -> 0.0
            mx == r -> 60.0 * ((g - b).toDouble() / (mx - mn) % 6)
            mx == g -> 60.0 * ((b - r).toDouble() / (mx - mn) + 2)
            else -> 60.0 * ((r - g).toDouble() / (mx - mn) + 4)
        }.let { if (it < 0) it + 360 else it }
        // Tests run in order: water, then park, then road by hue, then the lightness test.
        // Example: 0x4080FF has sat ≈0.75 and hue ≈220, so it is WATER. A grey pixel 8 levels
        // above bgLum is ROAD.
        return when {
            sat > 0.12 && hue in 180.0..255.0 -> PX_WATER
            sat > 0.10 && hue in 60.0..170.0 -> PX_PARK
            sat > 0.18 && hue in 10.0..60.0 -> PX_ROAD
            lum(c) >= bgLum + 6 -> PX_ROAD   // clearly lighter than the background
            else -> PX_BLOCK
        }
    }

    /**
     * Class cleanup for the raster.
     *
     *  1. Connected-component filter per class: a component with fewer than
     *     [minRoad] (roads) or [minArea] (other classes) 4-connected pixels
     *     is repainted to BLOCK.
     *  2. 3×3 majority smooth on interior pixels: a pixel takes the most
     *     common class of its neighbourhood when at least 5 of 9 agree.
     */
    fun cleanRaster(
        idx: ByteArray, w: Int, h: Int,
        minRoad: Int = 60, minArea: Int = 40
    ): ByteArray {
        // Works on a copy, so idx is never modified.
        val out = idx.copyOf()

        // Step 1: per-class connected-component cleanup -----------------------
        val seen = BooleanArray(w * h)
        // stack and comp are sized to the whole grid and reused for every component. Pixels are
        // marked seen when pushed, so none is pushed twice.
        val stack = IntArray(w * h)
        val comp = IntArray(w * h)
        for (start in 0 until w * h) {
            val c = out[start].toInt()
            // BLOCK pixels (0) are never flood-filled. Repainted pixels stay marked seen and are
            // not revisited.
            if (c == 0 || seen[start]) continue
            // flood-fill this component
            var sp = 0; var count = 0
            stack[sp++] = start; seen[start] = true
            while (sp > 0) {
                val p = stack[--sp]
                comp[count++] = p
                val x = p % w; val y = p / w
                // 4-connected neighbours
                if (x > 0 && !seen[p - 1] && out[p - 1].toInt() == c) { seen[p - 1] = true; stack[sp++] = p - 1 }
                if (x < w - 1 && !seen[p + 1] && out[p + 1].toInt() == c) { seen[p + 1] = true; stack[sp++] = p + 1 }
                if (y > 0 && !seen[p - w] && out[p - w].toInt() == c) {
                    seen[p - w] = true; stack[sp++] = p - w
                }
                if (y < h - 1 && !seen[p + w] && out[p + w].toInt() == c) {
                    seen[p + w] = true; stack[sp++] = p + w
                }
            }
            // Example with the defaults: a 59-pixel road blob becomes BLOCK, while a 40-pixel park
            // blob stays.
            val minPx = if (c == PX_ROAD) minRoad else minArea
            if (count < minPx) for (i in 0 until count) out[comp[i]] = 0
        }

        // Step 2: 3×3 majority smooth ----------------------------------------
        val smoothed = out.copyOf()
        // Counts read from out, not smoothed, so every pixel sees the unsmoothed neighbourhood
        // regardless of scan order. Border rows and columns are copied unchanged.
        val cnt = IntArray(4)
        for (y in 1 until h - 1) for (x in 1 until w - 1) {
            cnt.fill(0)
            // Masking to 0..3 keeps every value a valid index into cnt.
            for (dy in -1..1) for (dx in -1..1) cnt[out[(y + dy) * w + x + dx].toInt() and 3]++
            var best = out[y * w + x].toInt() and 3
            // Because it starts from the centre's own class and uses a strict comparison, ties
            // keep the current class. The pixel changes only when the winner has at least 5 of 9.
            for (cc in 0..3) if (cnt[cc] > cnt[best]) best = cc
            if (cnt[best] >= 5) smoothed[y * w + x] = best.toByte()
        }
        return smoothed
    }

    /**
     * Turn interior BLOCK pixels that have a 4-neighbour ROAD pixel into ROAD,
     * widening roads by one pixel.
     */
    fun dilateRoads(idx: ByteArray, w: Int, h: Int): ByteArray {
        val out = idx.copyOf()
        for (y in 1 until h - 1) {
            val row = y * w
            for (x in 1 until w - 1) {
                val i = row + x
                // Neighbours are read from idx, not out, so one call widens roads by exactly one
                // pixel rather than spreading along a row. Edge pixels never change.
                if (idx[i].toInt() != PX_BLOCK) continue
                if (idx[i - 1].toInt() == PX_ROAD || idx[i + 1].toInt() == PX_ROAD ||
                    idx[i - w].toInt() == PX_ROAD || idx[i + w].toInt() == PX_ROAD
                ) out[i] = PX_ROAD.toByte()
            }
        }
        return out
    }

    /** Chunk layout: u16 frameId, i32 x0, y0, u16 w, h, u16 mpp,
     *  [u16 ×16 palette if high bit of mpp set] then RLE of 4-bit indices:
     *  runs up to 15 as one byte ((run-1)<<4 | idx), longer runs (up to 271)
     *  as 0xF0 | idx followed by run-16. */
    fun encodeRaster(
        frameId: Int, x0: Int, y0: Int, w: Int, h: Int, mmPerPx: Int, idx: ByteArray,
        pal: IntArray? = null
    ): ByteArray {
        // The initial capacity is only a size hint; the stream grows as needed.
        val b = ByteArrayOutputStream(w * h / 6 + 64)
        fun u8(v: Int) = b.write(v and 0xff)
        fun u16(v: Int) { u8(v); u8(v shr 8) }
        fun i32(v: Int) { u8(v); u8(v shr 8); u8(v shr 16); u8(v shr 24) }
        u16(frameId); i32(x0); i32(y0); u16(w); u16(h)
        // The palette flag takes the top bit of the scale field, leaving the lower 15 bits for
        // mmPerPx.
        u16(if (pal != null) 0x8000 or mmPerPx else mmPerPx)
        // Exactly 16 entries are written: missing palette entries become 0, and extra ones are
        // ignored.
        if (pal != null) for (i in 0 until 16) u16(pal.getOrElse(i) { 0 })
        var i = 0
        val n = w * h
        while (i < n) {
            // Only the low 4 bits of each index are encoded.
            val c = idx[i].toInt() and 15
            var r = 1
            // Runs are capped at 271 so the long form's second byte, r−16, stays within 0..255.
            while (i + r < n && r < 271 && (idx[i + r].toInt() and 15) == c) r++
            if (r <= 15) u8(((r - 1) shl 4) or c)
            else {
                // Short runs have a high nibble of at most 0xE, leaving 0xF free to mark the
                // two-byte form. Example: 20 pixels of class 2 give 0xF2, 0x04, while 15 give the
                // single byte 0xE2.
                u8(c or 0xf0); u8(r - 16)
            }
            i += r
        }
        return b.toByteArray()
    }

    /**
     * Little-endian writer for the vector encoders. Each write keeps only the low bits of the
     * value, so negative numbers come out in two's complement.
     */
    private class Buf {
        val b = ByteArrayOutputStream()
        fun u8(v: Int) = b.write(v and 0xff)
        fun u16(v: Int) {
            u8(v); u8(v shr 8)
        }

        fun i32(v: Int) {
            u8(v); u8(v shr 8); u8(v shr 16); u8(v shr 24)
        }

        val size get() = b.size()
    }

    /** Local equirectangular projection around a reference point. */
    class Frame(val refLat: Double, val refLng: Double, val id: Int) {
        /**
         * kx shrinks with cos(refLat), so a degree of longitude maps to fewer units away from the
         * equator. x and lng, and y and lat, are exact inverses of each other.
         */
        private val kx = 111320.0 * cos(Math.toRadians(refLat))
        private val ky = 110574.0
        fun x(lng: Double) = (lng - refLng) * kx
        fun y(lat: Double) = (lat - refLat) * ky
        fun lng(x: Double) = refLng + x / kx
        fun lat(y: Double) = refLat + y / ky
    }
}

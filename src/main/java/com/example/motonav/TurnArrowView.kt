/*
 * Draws a maneuver icon chosen by dir. It first builds a centerline polyline and an arrowhead base
 * point in a 0..1 unit square, or a ring for "A". It then measures the bounds of everything to be
 * drawn, scales and centers that box into the view, and paints it twice. Setters only invalidate
 * on a real change, and onDraw rebuilds all geometry from dir, angle and color every time.
 */
package com.example.motonav

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

// Maneuver arrow icon scaled to fill the tile: thick shaft + triangular head,
// drawn over a dark, wider outline pass for contrast.
class TurnArrowView(ctx: Context) : View(ctx) {

    var dir: String = "S"
        set(v) { if (field != v) { field = v; invalidate() } }
    /**
     * Degrees clockwise from straight up, read only for L, R, SL and SR; null falls back to ±90 or
     * ±45.
     */
    var angle: Int? = null
        set(v) { if (field != v) { field = v; invalidate() } }
    var color: Int = Color.WHITE
        set(v) { if (field != v) { field = v; invalidate() } }

    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * Style is reassigned on every pass in onDraw, so the value set here is only a starting state.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        strokeJoin = Paint.Join.ROUND
    }

    override fun onDraw(c: Canvas) {
        val vs = minOf(width, height).toFloat()
        if (vs <= 0) return

        // centerline points in 0..1 logical space + arrowhead tip & direction
        val pts = ArrayList<FloatArray>()
        var hx = 0f
        var hy = 0f
        var hdx = 0f
        var hdy = -1f
        var ring = false

        when (dir) {
            "U" -> {
                pts.add(floatArrayOf(0.64f, 0.95f))
                pts.add(floatArrayOf(0.64f, 0.42f))
                // The loop starts at i=1 because i=0 would repeat the shaft top (0.64, 0.42). At
                // i=10 the angle is π, giving (0.34, 0.42), which joins the left leg down to the
                // head.
                for (i in 1..10) {
                    val a = Math.PI * i / 10
                    val r = 0.15f.toDouble()
                    pts.add(floatArrayOf((0.49f + r * cos(a)).toFloat(), (0.42f - r * sin(a)).toFloat()))
                }
                pts.add(floatArrayOf(0.34f, 0.58f))
                hx = 0.34f; hy = 0.58f; hdx = 0f; hdy = 1f
            }
            "L", "R", "SL", "SR" -> {
                val defDeg = when (dir) {
                    "L" -> -90; "R" -> 90; "SL" -> -45; else -> 45
                }
                val deg = (angle ?: defDeg).toDouble()
                val rad = Math.toRadians(deg)
                // Screen y grows downward, so dy is negated: 0° gives (0,-1) up and 90° gives
                // (1,0) right.
                val dx = sin(rad).toFloat()
                val dy = -cos(rad).toFloat()
                // turns sharper than 90 degrees move the junction up and lengthen the shaft
                val ext = ((abs(Math.toDegrees(rad).toFloat()) - 90f) / 60f).coerceAtLeast(0f)
                val sx = 0.5f; val sy = 0.55f - ext * 0.3f
                val len = 0.32f + ext * 0.08f
                pts.add(floatArrayOf(sx, sy + 0.43f + ext * 0.1f))
                pts.add(floatArrayOf(sx, sy))
                hx = sx + dx * len; hy = sy + dy * len
                hdx = dx; hdy = dy
                pts.add(floatArrayOf(hx, hy))
            }
            "A" -> ring = true
            "S" -> {
                pts.add(floatArrayOf(0.5f, 0.95f))
                pts.add(floatArrayOf(0.5f, 0.3f))
                hx = 0.5f; hy = 0.3f; hdx = 0f; hdy = -1f
            }
            else -> {
                // unknown direction: straight arrow
                pts.add(floatArrayOf(0.5f, 0.95f))
                pts.add(floatArrayOf(0.5f, 0.3f))
                hx = 0.5f; hy = 0.3f; hdx = 0f; hdy = -1f
            }
        }

        // arrowhead geometry
        val hl = 0.20f   // head length
        val hw = 0.19f   // head half-width
        // This is the perpendicular of the head direction. The head base is centered on (hx,hy)
        // and the tip lies hl further on, so the shaft ends at the base midpoint.
        val px = -hdy; val py = hdx
        val tipX = hx + hdx * hl; val tipY = hy + hdy * hl
        val b1x = hx + px * hw; val b1y = hy + py * hw
        val b2x = hx - px * hw; val b2y = hy - py * hw

        // bounds of all drawn geometry
        var minX = 9f; var maxX = -9f; var minY = 9f; var maxY = -9f
        // The ring has no polyline, so a fixed box stands in for its extent.
        val all = if (ring) listOf(floatArrayOf(0.15f, 0.1f), floatArrayOf(0.85f, 0.9f))
                  else pts + listOf(floatArrayOf(tipX, tipY), floatArrayOf(b1x, b1y), floatArrayOf(b2x, b2y))
        for (p in all) { minX = min(minX, p[0]); maxX = max(maxX, p[0]); minY = min(minY, p[1]); maxY = max(maxY, p[1]) }

        val stroke = 0.13f
        // Adding the stroke width keeps thick lines and round caps inside the box. For "S",
        // w=0.38+0.13=0.51 and h=(0.95-0.10)+0.13=0.98, so k=vs·0.86/0.98.
        val w = (maxX - minX) + stroke
        val h = (maxY - minY) + stroke
        val k = vs * 0.86f / max(w, h)   // scale to fill the tile
        // The box midpoint maps to the view center. This uses width and height rather than vs, so
        // non-square views center on both axes.
        val ox = (width - (maxX + minX) * k) / 2f
        val oy = (height - (maxY + minY) * k) / 2f
        fun mx(v: Float) = v * k + ox
        fun my(v: Float) = v * k + oy

        // two passes: dark outline (extra width) then the colored arrow
        for (pass in 0..1) {
            val col = if (pass == 0) Color.parseColor("#CC0A0610") else color
            // The outline is 0.07 logical units wider, about 0.035 on each side of the colored
            // stroke.
            val extra = if (pass == 0) 0.07f * k else 0f
            line.color = col
            fill.color = col

            if (ring) {
                line.strokeWidth = 0.13f * k + extra
                c.drawCircle(mx(0.5f), my(0.5f), 0.30f * k, line)
                fill.style = Paint.Style.FILL
                // The dot is filled without a stroke, so half of extra is added to its radius to
                // match the outline margin.
                c.drawCircle(mx(0.5f), my(0.5f), 0.11f * k + extra / 2, fill)
                continue
            }

            line.strokeWidth = 0.13f * k + extra
            val path = Path()
            path.moveTo(mx(pts[0][0]), my(pts[0][1]))
            for (i in 1 until pts.size) path.lineTo(mx(pts[i][0]), my(pts[i][1]))
            c.drawPath(path, line)

            val head = Path()
            head.moveTo(mx(tipX), my(tipY))
            head.lineTo(mx(b1x), my(b1y))
            head.lineTo(mx(b2x), my(b2y))
            head.close()
            // Stroking the outline head with width extra grows the triangle by extra/2 all round.
            // The colored pass is a pure fill.
            if (pass == 0) {
                fill.style = Paint.Style.FILL_AND_STROKE
                fill.strokeWidth = extra
            } else fill.style = Paint.Style.FILL
            c.drawPath(head, fill)
        }
    }
}

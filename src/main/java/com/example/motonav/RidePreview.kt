/*
 * Draws a ride track as a pink polyline on a dark background, or a placeholder message when there
 * are no points. Longitude is scaled by the cosine of the mean latitude, then one uniform factor
 * fits the track's bounding box inside a density-based padding and centres it. A point whose
 * segment flag is set starts a new sub-path, and the first and last points get green and amber
 * dots.
 */
package com.example.motonav

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import kotlin.math.cos
import kotlin.math.min

private class RidePreview(c: Context) : View(c) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Assigning a new list does not redraw by itself, so the caller must invalidate the view.
     */
    var points: List<RidePoint> = emptyList()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(Color.rgb(14, 10, 20))
        if (points.isEmpty()) {
            paint.color = Color.LTGRAY
            paint.textSize = 14f * resources.displayMetrics.scaledDensity
            canvas.drawText("等待轨迹数据…", 20f, height / 2f, paint)
            return
        }

        val lat0 = points.map { it.lat }.average()
        // Example: at a mean latitude of 60°, cos gives 0.5, so a degree of longitude spans half
        // the screen distance of a degree of latitude. The 0.01 floor keeps the factor positive
        // near the poles.
        val scaleX = cos(Math.toRadians(lat0)).coerceAtLeast(0.01)
        val minX = points.minOf { it.lng * scaleX }
        val maxX = points.maxOf { it.lng * scaleX }
        val minY = points.minOf { it.lat }
        val maxY = points.maxOf { it.lat }
        val pad = 24f * resources.displayMetrics.density
        // Taking the smaller factor keeps the aspect ratio. The 0.0001 floor prevents division by
        // zero when every point shares one coordinate, and the final floor stops a negative scale
        // when the view is narrower than twice the padding.
        val scale = min(
            (width - 2f * pad) / (maxX - minX).coerceAtLeast(0.0001),
            (height - 2f * pad) / (maxY - minY).coerceAtLeast(0.0001)
        ).coerceAtLeast(0.0)

        fun screenX(p: RidePoint) = (width / 2.0 + (p.lng * scaleX - (minX + maxX) / 2.0) * scale).toFloat()
        // The latitude offset is subtracted because screen y grows downward while latitude grows
        // north.
        fun screenY(p: RidePoint) = (height / 2.0 - (p.lat - (minY + maxY) / 2.0) * scale).toFloat()

        val path = Path()
        points.forEachIndexed { i, p ->
            if (i == 0 || p.segment) path.moveTo(screenX(p), screenY(p))
            else path.lineTo(screenX(p), screenY(p))
        }
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 3f * resources.displayMetrics.density
        paint.color = Color.rgb(255, 79, 180)
        canvas.drawPath(path, paint)

        paint.style = Paint.Style.FILL
        paint.color = Color.rgb(61, 220, 132)
        canvas.drawCircle(screenX(points.first()), screenY(points.first()), 6f * resources.displayMetrics.density, paint)
        paint.color = Color.rgb(255, 181, 71)
        canvas.drawCircle(screenX(points.last()), screenY(points.last()), 4f * resources.displayMetrics.density, paint)
    }
}

/*
 * Draws a ride track as a pink polyline on a dark background, or a placeholder message when there
 * are no points. Longitude is scaled by the cosine of the mean latitude, then one uniform factor
 * fits the track's bounding box inside a density-based padding and centres it. A point whose
 * segment flag is set starts a new sub-path, and the first and last points get green and amber
 * dots.
 */
package com.example.motonav

import android.content.Context
import android.os.Bundle
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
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

/**
 * The ride-track history screen: every recorded ride, newest first, with its track drawn by
 * RidePreview, GPX export through the system's create-document picker, and delete.
 */
class RideHistoryActivity : ComponentActivity() {
    private lateinit var list: LinearLayout
    private var exporting: String? = null
    private val export = registerForActivityResult(object : ActivityResultContracts.CreateDocument() {
        override fun createIntent(context: Context, input: String) = super.createIntent(context, input).setType("application/gpx+xml")
    }) { uri ->
        val id = exporting ?: return@registerForActivityResult
        if (uri != null) RideRecorder.export(id, uri) { error -> toast(error ?: "已导出 GPX") }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = page()
        root.addView(label("骑行轨迹", 28f, true).apply { typeface = NavStyle.BOLD })
        root.addView(label(RideRecorder.status(), 14f).apply { setPadding(0, dp(8), 0, dp(16)) })
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(list)
        root.addView(button("返回") { finish() })
        load()
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    private fun load(): Unit = RideRecorder.history { rides, error ->
        list.removeAllViews()
        if (error != null) list.addView(label("读取失败：$error", 15f))
        else if (rides.isEmpty()) list.addView(label("还没有骑行轨迹", 15f))
        val time = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
        for (ride in rides) {
            val c = card(list, "${ride.title} · ${time.format(Date(ride.start))}")
            c.addView(label("${RideRecorder.distanceText(ride.meters)} · ${RideRecorder.durationText(ride.end - ride.start)} · " +
                "最高 ${ride.maxKmh.toInt()} km/h" + if (ride.interrupted) " · 记录中断" else "", 14f))
            val preview = RidePreview(this)
            c.addView(preview, LinearLayout.LayoutParams(-1, dp(200)).apply { topMargin = dp(10) })
            RideRecorder.preview(ride.id) { points, _ -> preview.points = points; preview.invalidate() }
            c.addView(button("导出 GPX") { exporting = ride.id; export.launch("${ride.title}.gpx") })
            c.addView(button("删除") {
                AlertDialog.Builder(this).setTitle("删除这条轨迹？").setPositiveButton("删除") { _, _ ->
                    RideRecorder.delete(ride.id) { e -> toast(e ?: "已删除"); load() }
                }.setNegativeButton("取消", null).show()
            })
        }
    }
}

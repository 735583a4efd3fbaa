/*
 * Draws a rotary dial with a fixed marker above it, a tick ring, a pointer at angle and a degree
 * readout, and turns drags into angle changes. onMeasure, onDraw and the touch code share one
 * geometry: a 16dp top margin, and a radius equal to the smaller of half the width and half the
 * remaining height, minus 4dp. During a drag the value snaps to a multiple of 90 when within 4°.
 * Each change is reported through onChange.
 */
package com.example.motonav

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

// 旋转手柄：顶部固定标记 + 刻度 + 粉色指针 + 中心角度读数。
// 按住圆盘拖动即可转动指针。
class RotDial(
    ctx: Context,
    private val pink: Int,
    private val cyan: Int,
    private val text: Int,
    private val sub: Int,
    private val stroke: Int
) : View(ctx) {

    private val density = resources.displayMetrics.density
    private fun dp(v: Float) = v * density

    /**
     * Normalises to 0..359, for example -30 becomes 330 and 725 becomes 5.
     */
    var angle: Int = 0
        set(value) { field = ((value % 360) + 360) % 360; invalidate() }

    /**
     * The second argument is false for each change during a drag and true once on release or
     * cancel. Setting angle from code never calls it.
     */
    var onChange: ((Int, Boolean) -> Unit)? = null

    /**
     * These are the finger's last angle, the signed degrees accumulated since touch-down, and the
     * dial value at touch-down.
     */
    private var lastFinger = 0.0
    private var acc = 0.0
    private var startVal = 0

    // 画笔
    private val pFace = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#120E1A") }
    private val pRim = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = stroke; strokeWidth = dp(2f)
    }
    private val pTick = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }
    private val pFill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pHub = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#221C2C") }
    private val pBig = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = text; textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD
    }
    private val pSmall = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = sub; textAlign = Paint.Align.CENTER
    }
    private val path = Path()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // The width is used as given, and the height is capped at both the width and 300dp.
        val h = min(w, dp(300f).toInt())
        setMeasuredDimension(w, h)
    }

    override fun onDraw(c: Canvas) {
        val cx = width / 2f
        val topMargin = dp(16f)
        val rRaw = min(width / 2f, (height - topMargin) / 2f)
        val r = rRaw - dp(4f)
        // The dial centre sits in the middle of the area below the top margin. fingerAngle and
        // ACTION_DOWN recompute the same formula.
        val cy = topMargin + (height - topMargin) / 2f

        // 1) 顶部固定青色标记（天线），不旋转
        pFill.color = cyan
        path.reset()
        // The marker is a triangle whose base is 14dp above the rim and whose tip is 1dp above it.
        path.moveTo(cx - dp(10f), cy - r - dp(14f))
        path.lineTo(cx + dp(10f), cy - r - dp(14f))
        path.lineTo(cx, cy - r - dp(1f))
        path.close()
        c.drawPath(path, pFill)

        // 2) 圆盘底座
        c.drawCircle(cx, cy, r, pFace)
        c.drawCircle(cx, cy, r, pRim)

        // 3) 刻度
        for (i in 0 until 72) {
            val deg = i * 5
            val a = Math.toRadians(deg.toDouble())
            val major = deg % 90 == 0
            val mid = deg % 30 == 0
            val len = if (major) dp(16f) else if (mid) dp(13f) else dp(7f)
            pTick.color = if (major) pink else Color.parseColor(if (mid) "#D8D2E0" else "#6E6680")
            pTick.strokeWidth = if (major) dp(3.5f) else if (mid) dp(2f) else dp(1.2f)
            val r0 = r - dp(6f) - len
            val r1 = r - dp(6f)
            // Angles run clockwise from the top, so x = sin and y = -cos. At 90° this gives (1,
            // 0), the right-hand side.
            val sx = sin(a).toFloat(); val sy = -cos(a).toFloat()
            c.drawLine(cx + sx * r0, cy + sy * r0, cx + sx * r1, cy + sy * r1, pTick)
        }

        // 4) 粗粉色指针（箭头）＋ 中心小孔
        val hubR = r * 0.36f
        val a = Math.toRadians(angle.toDouble())
        val ux = sin(a).toFloat(); val uy = -cos(a).toFloat()
        val tipR = r - dp(28f)
        val headLen = dp(22f)
        // 杆
        pTick.color = pink; pTick.strokeWidth = dp(6f); pTick.strokeCap = Paint.Cap.BUTT
        // The shaft runs 2dp past the arrow base so no gap shows between its flat end and the
        // triangle.
        c.drawLine(cx + ux * hubR, cy + uy * hubR,
            cx + ux * (tipR - headLen + dp(2f)), cy + uy * (tipR - headLen + dp(2f)), pTick)
        // pTick is shared with the tick loop, so its round cap must be restored for the next
        // frame.
        pTick.strokeCap = Paint.Cap.ROUND
        // 箭头
        val bx = cx + ux * (tipR - headLen); val by = cy + uy * (tipR - headLen)
        // (px, py) is the direction rotated by 90°, and hw is the arrowhead's half-width along it.
        val px = -uy; val py = ux; val hw = dp(12f)
        pFill.color = pink
        path.reset()
        path.moveTo(cx + ux * tipR, cy + uy * tipR)
        path.lineTo(bx + px * hw, by + py * hw)
        path.lineTo(bx - px * hw, by - py * hw)
        path.close()
        c.drawPath(path, pFill)
        c.drawCircle(cx, cy, hubR, pHub)

        // 5) 中心数字（角度）
        pBig.textSize = hubR * 0.62f
        // Shifting the baseline down by a quarter of the text size roughly centres the digits
        // vertically.
        c.drawText("${angle}°", cx, cy + pBig.textSize * 0.25f, pBig)
        pSmall.textSize = hubR * 0.20f
        c.drawText("按住转动", cx, cy + hubR * 0.58f, pSmall)
    }

    private fun fingerAngle(e: MotionEvent): Double {
        val topMargin = dp(16f)
        val cy = topMargin + (height - topMargin) / 2f
        // atan2(dx, -dy) uses the same convention as onDraw: 0 at the top and increasing
        // clockwise, within -180..180. A finger directly right of centre gives 90.
        return Math.toDegrees(
            Math.atan2((e.x - width / 2f).toDouble(), -(e.y - cy).toDouble())
        )
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val topMargin = dp(16f)
                val rRaw = min(width / 2f, (height - topMargin) / 2f)
                val cy = topMargin + (height - topMargin) / 2f
                val dx = e.x - width / 2f
                val dy = e.y - cy
                val r = rRaw - dp(4f)
                // Returning false for a touch beyond the rim plus 6dp declines the gesture, so
                // this view gets none of its later events.
                if (dx * dx + dy * dy > (r + dp(6f)) * (r + dp(6f))) return false   // 触点在圆盘外
                // This stops a scrolling parent from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                lastFinger = fingerAngle(e); acc = 0.0; startVal = angle
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val cur = fingerAngle(e)
                var d = cur - lastFinger
                // These unwrap the jump across ±180. Moving from 170 to -170 gives -340, which
                // becomes +20.
                if (d > 180) d -= 360
                if (d < -180) d += 360
                lastFinger = cur
                acc += d
                // The dial adds the finger's rotation to the start value instead of jumping to
                // where the finger points.
                var raw = ((startVal + acc).roundToInt() % 360 + 360) % 360
                // 吸附到四方向
                val snap = ((raw + 45) / 90 % 4) * 90
                var diff = raw - snap
                if (diff > 180) diff -= 360
                if (diff < -180) diff += 360
                if (abs(diff) <= 4) raw = snap
                if (raw != angle) {
                    // The tick fires only when the value lands on a new multiple of 90.
                    if (raw % 90 == 0) performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                    angle = raw
                    invalidate()
                    onChange?.invoke(angle, false)
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                // The final callback fires even when the drag changed nothing.
                onChange?.invoke(angle, true)
                return true
            }
        }
        return super.onTouchEvent(e)
    }
}

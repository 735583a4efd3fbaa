/*
 * Holds the app's shared palette, typefaces and drawable builders, plus helpers that turn seconds
 * and metres into Chinese display strings. Colours and typefaces are created once, when the object
 * is first used. The builders take a Context only to scale dp values by screen density.
 */
package com.example.motonav

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import kotlin.math.max

/**
 * 共享视觉样式：统一的颜色、字体、圆角/渐变背景和文案格式化。
 * 颜色集中在本文件，只换这里即可统一调色。
 */
object NavStyle {
    val BG = Color.parseColor("#0D0C0A")             // 暖暗背景
    /**
     * Eight-digit hex is parsed as ARGB, so the leading F2 gives an alpha of 242 out of 255.
     */
    val CARD: Int = Color.parseColor("#F21B1812")    // 毛玻璃面板：暖底，几乎不透
    val CARD_SOLID: Int = Color.parseColor("#1B1812") // 实色面板
    val CARD2 = Color.parseColor("#272219")          // 标签胶囊
    val STROKE = Color.parseColor("#4A3E28")         // 暖描边
    val TEXT: Int = Color.parseColor("#F8F2E5")      // 暖米白
    val SUB: Int = Color.parseColor("#B7AC96")       // 米灰
    val PINK: Int = Color.parseColor("#FFE58A")      // 浅铜黄
    val PURPLE: Int = Color.parseColor("#F2C477")
    val CYAN: Int = Color.parseColor("#FFDE53")      // 铜黄
    val AMBER: Int = Color.parseColor("#FFB547")     // 信号橙
    val RED: Int = Color.parseColor("#FF4D5E")       // 断开红
    val GREEN: Int = Color.parseColor("#E6C56C")     // 主动铜黄

    val NUM: Typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)  // 数据数字
    val BOLD: Typeface = Typeface.create("sans-serif", Typeface.BOLD)           // 标题 / 按钮
    val MEDIUM: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)// 次信息

    fun dp(ctx: Context, v: Float): Float = v * ctx.resources.displayMetrics.density
    /**
     * Adds 0.5 before truncating so the result rounds to the nearest pixel. For example, 10dp at
     * density 2.75 gives 27.5 + 0.5, which becomes 28.
     */
    fun dpi(ctx: Context, v: Int): Int = (v * ctx.resources.displayMetrics.density + 0.5f).toInt()

    /** 圆角纯色/描边盒 */
    fun round(ctx: Context, color: Int, radiusDp: Float, strokeColor: Int = 0, strokeDp: Float = 1f) =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(ctx, radiusDp)
            // A stroke colour of 0 means no border. The width is at least 1px, so thin strokes
            // still draw on low-density screens.
            if (strokeColor != 0) setStroke(max(1, dp(ctx, strokeDp).toInt()), strokeColor)
        }

    /** 品牌色纵向渐变圆角 */
    fun gradient(ctx: Context, radiusDp: Float) =
        GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(PINK, PURPLE)).apply {
            cornerRadius = dp(ctx, radiusDp)
        }

    // —— 文案格式化 ——
    fun durText(s: Int): String {
        // Rounds seconds up to whole minutes: 61s gives 2, and 3600s gives 60, which shows as 1小时.
        // An input of 0s gives 0 minutes, which is lifted to 1分钟 below.
        val mins = (s + 59) / 60
        return if (mins >= 60) "${mins / 60}小时${if (mins % 60 > 0) "${mins % 60}分" else ""}"
        else "${max(1, mins)}分钟"
    }

    fun distText(m: Int): String = when {
        m >= 100000 -> "${m / 1000}公里"
        // Shows one decimal between 1 km and 100 km, so 2345 becomes 2.3公里. At 100 km and above,
        // integer division truncates to whole kilometres.
        m >= 1000 -> String.format("%.1f公里", m / 1000.0)
        else -> "${m}米"
    }

    /** 拆成「数字」+「单位」，让数据页能把数字大号、单位小号 */
    fun distParts(m: Int): Pair<String, String> = when {
        m < 0 -> "--" to ""
        m >= 10000 -> (m / 1000).toString() to "公里"
        m >= 1000 -> String.format("%.1f", m / 1000.0) to "公里"
        // Hundreds of metres round to the nearest ten: 234 gives 230 and 235 gives 240. From 10000
        // upward, integer division truncates to whole kilometres, and negative input shows "--"
        // with no unit.
        m >= 100 -> ((m + 5) / 10 * 10).toString() to "米"
        else -> m.toString() to "米"
    }
}

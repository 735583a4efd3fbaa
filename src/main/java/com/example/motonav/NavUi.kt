package com.example.motonav

import android.app.Activity
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/** 品牌横向渐变笔 */
fun gradientShader(width: Float): Shader =
    LinearGradient(0f, 0f, width, 0f, NavStyle.PINK, NavStyle.CYAN, Shader.TileMode.CLAMP)

/*
 * Builders for the screens made in code, in the look of ToooonyActivity: warm dark cards, gold
 * titles, full-width 56 dp buttons.
 */
fun Activity.dp(v: Int): Int = NavStyle.dpi(this, v)

fun Activity.label(text: String, size: Float, gold: Boolean = false) = TextView(this).apply {
    this.text = text; textSize = size; setTextColor(if (gold) NavStyle.PINK else NavStyle.SUB)
    setLineSpacing(dp(3).toFloat(), 1f)
}

fun Activity.button(text: String, gold: Boolean = false, action: () -> Unit) = Button(this).apply {
    this.text = text; textSize = 18f; isAllCaps = false; typeface = Typeface.DEFAULT_BOLD
    setTextColor(if (gold) 0xff211b0d.toInt() else NavStyle.TEXT)
    // Clearing the tint stops the theme from recolouring the gradient background set next.
    backgroundTintList = null
    background = if (gold) NavStyle.gradient(this@button, 18f) else GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(0xff3c3c3c.toInt(), 0xff282828.toInt())).apply { cornerRadius = dp(18).toFloat() }
    layoutParams = LinearLayout.LayoutParams(-1, dp(56)).apply { topMargin = dp(12) }
    setOnClickListener { action() }
}

/** A card appended to root; the call order sets the on-screen order. */
fun Activity.card(root: ViewGroup, title: String) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL; setPadding(dp(18), dp(18), dp(18), dp(18))
    background = NavStyle.round(this@card, NavStyle.CARD_SOLID, 0f, 0xff393121.toInt())
    layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(14) }
    addView(label(title, 16f, true))
}.also(root::addView)

/** The scrolling dark page every screen sits on. */
fun Activity.page(): LinearLayout {
    window.statusBarColor = NavStyle.BG; window.navigationBarColor = NavStyle.BG
    val root = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(24), dp(20), dp(28)); setBackgroundColor(NavStyle.BG)
    }
    setContentView(android.widget.ScrollView(this).apply { isFillViewport = true; addView(root) })
    return root
}

/*
 * Builds a new rounded card background filled with NavStyle.CARD2 and outlined by a 2dp
 * NavStyle.PINK stroke on every call.
 */
package com.example.motonav

import android.content.Context
import android.graphics.drawable.GradientDrawable

// 亮粉描边的卡片背景
object GlowBorder {
    fun make(ctx: Context, radiusDp: Float) = GradientDrawable().apply {
        setColor(NavStyle.CARD2)
        cornerRadius = NavStyle.dp(ctx, radiusDp)
        setStroke(NavStyle.dpi(ctx, 2), NavStyle.PINK)
    }
}

package com.example.motonav

import android.graphics.LinearGradient
import android.graphics.Shader

/** 品牌横向渐变笔 */
fun gradientShader(width: Float): Shader =
    LinearGradient(0f, 0f, width, 0f, NavStyle.PINK, NavStyle.CYAN, Shader.TileMode.CLAMP)

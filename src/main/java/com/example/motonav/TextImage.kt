/*
 * Renders one line of text into an image for a round-screen slot, no wider than maxW pixels. The
 * font shrinks a pixel at a time from size toward minSize until the line fits; a line that still
 * does not fit is cut and ends in "…". Blank text gives null, which callers send as a 0×0 image to
 * clear the slot.
 *
 * Pixel format of data (BleLink and the round-screen stand-in read the same): 1 bit a pixel, 1 for
 * text and 0 for background, rows from the top, each row padded to whole bytes ((w + 7) / 8), the
 * leftmost pixel in the most significant bit.
 */
package com.example.motonav

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import kotlin.math.ceil

object TextImage {
    class Img(val w: Int, val h: Int, val data: ByteArray)

    fun render(text: String, maxW: Int, size: Float, minSize: Float = 18f): Img? {
        var line = text.replace(Regex("\\s+"), " ").trim()
        if (line.isEmpty() || maxW <= 0) return null
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; typeface = Typeface.DEFAULT_BOLD; textSize = size
        }
        while (paint.textSize > minSize && paint.measureText(line) > maxW) {
            paint.textSize = maxOf(minSize, paint.textSize - 1f)
        }
        if (paint.measureText(line) > maxW) {
            while (line.length > 1 && paint.measureText("$line…") > maxW) line = line.dropLast(1)
            line += "…"
        }
        val metrics = paint.fontMetricsInt
        val w = ceil(paint.measureText(line).toDouble()).toInt().coerceIn(1, maxW)
        val h = (metrics.descent - metrics.ascent).coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).drawText(line, 0f, -metrics.ascent.toFloat(), paint)
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        bitmap.recycle()
        val stride = (w + 7) / 8
        val data = ByteArray(stride * h)
        for (y in 0 until h) for (x in 0 until w) {
            if (Color.alpha(pixels[y * w + x]) >= 128) {
                val i = y * stride + x / 8
                data[i] = (data[i].toInt() or (0x80 ushr (x % 8))).toByte()
            }
        }
        return Img(w, h, data)
    }
}

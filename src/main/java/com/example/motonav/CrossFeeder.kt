/*
 * Scales a junction image to fit within 256x160, encodes it on a background thread and sends it as
 * bulk channel 5, followed by #X,1 to show it. hideCross bumps the revision and clears isShowing,
 * so any encode still in flight is dropped before sending.
 */
package com.example.motonav

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/** 路口大图缩放编码后经 BleLink 分包发送。 */
object CrossFeeder {
    private const val TARGET_MAX_W = 256
    private const val TARGET_MAX_H = 160

    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var crossId = 0
    private var revision = 0L

    @Volatile
    var isShowing: Boolean = false
        private set

    fun sendCross(bitmap: Bitmap) {
        if (!BleLink.crossSupported || bitmap.isRecycled) return
        val currentRevision = ++revision
        isShowing = true

        val origW = bitmap.width
        val origH = bitmap.height
        if (origW <= 0 || origH <= 0) return
        // The scale never goes above 1: a 512x320 image gives scale 0.5 and 256x160, while a
        // 100x50 image keeps scale 1.
        val scale = minOf(TARGET_MAX_W / origW.toFloat(), TARGET_MAX_H / origH.toFloat(), 1f)
        // 宽度取偶数
        val targetW = (origW * scale).toInt().coerceIn(64, TARGET_MAX_W) and 1.inv()
        // Clamping to the 64x40 minimum can change the aspect ratio: a 30x20 image becomes 64x40.
        val targetH = (origH * scale).toInt().coerceIn(40, TARGET_MAX_H)
        val scaled = Bitmap.createScaledBitmap(bitmap, targetW, targetH, true)
        val pixels = IntArray(targetW * targetH)
        scaled.getPixels(pixels, 0, targetW, 0, 0, targetW, targetH)
        // The scaler may return the input bitmap itself when no resize is needed, and the input
        // must not be recycled here.
        if (scaled !== bitmap) scaled.recycle()

        worker.execute {
            val encoded = CrossPacket.encode(pixels, targetW, targetH) ?: return@execute
            main.post {
                if (!isShowing || revision != currentRevision || !BleLink.crossSupported) return@post
                crossId = (crossId + 1) and 0xFF
                BleLink.sendBulk(CrossPacket.TYPE_CROSS, crossId, encoded.wireBytes)
                BleLink.send("#X,1")
            }
        }
    }

    fun hideCross() {
        revision++
        isShowing = false
        BleLink.cancelBulk(CrossPacket.TYPE_CROSS)
        if (BleLink.crossSupported) BleLink.send("#X,0")
    }
}

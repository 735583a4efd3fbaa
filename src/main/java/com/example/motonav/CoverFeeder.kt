/*
 * Turns a cover bitmap into a 180x180 centre-cropped image, encodes it on a background thread and
 * sends it as bulk channel 6 over BleLink. The last key and its encoded bytes are cached so the
 * same cover is not encoded again. A revision counter lets clearCover or a newer cover discard an
 * encode still in flight.
 */
package com.example.motonav

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.Executors

/** 封面图居中裁成正方形、缩放编码后经 BleLink 分包发送。 */
object CoverFeeder {
    private const val TARGET_SIZE = 180

    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var lastKey = ""
    private var lastWireBytes: ByteArray? = null
    private var coverId = 0
    private var revision = 0L

    fun needsCover(key: String): Boolean {
        // A blank key always asks for a cover. A known key still asks while its bytes are not
        // cached, such as during a pending or failed encode.
        return BleLink.coverSupported && (key.isBlank() || key != lastKey || lastWireBytes == null)
    }

    fun feedCover(bitmap: Bitmap?, key: String, force: Boolean = false) {
        if (!BleLink.coverSupported || (bitmap != null && bitmap.isRecycled)) return
        if (bitmap == null) {
            clearCover()
            return
        }
        if (key.isNotBlank() && key == lastKey) {
            val wire = lastWireBytes
            if (force && wire != null) {
                // Ids wrap within 0..255, so a resend of the cached bytes goes out under a fresh
                // id.
                coverId = (coverId + 1) and 0xFF
                BleLink.sendBulk(CoverPacket.TYPE_COVER, coverId, wire)
            }
            // 同一封面仅在强制发送且尚无缓存时重新编码
            if (!force || wire != null) return
        }

        val sourceWidth = bitmap.width
        val sourceHeight = bitmap.height
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            clearCover()
            return
        }

        lastKey = key
        lastWireBytes = null
        val currentKey = key
        val currentRevision = ++revision

        // Centre square crop: a 300x200 source gives inSize 200, srcX 50 and srcY 0, and the crop
        // is then scaled to 180x180.
        val inSize = minOf(sourceWidth, sourceHeight)
        val srcX = (sourceWidth - inSize) / 2
        val srcY = (sourceHeight - inSize) / 2
        val srcRect = Rect(srcX, srcY, srcX + inSize, srcY + inSize)
        val dstRect = Rect(0, 0, TARGET_SIZE, TARGET_SIZE)

        val scaled = Bitmap.createBitmap(TARGET_SIZE, TARGET_SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(scaled)
        canvas.drawBitmap(bitmap, srcRect, dstRect, Paint(Paint.FILTER_BITMAP_FLAG))

        val pixels = IntArray(TARGET_SIZE * TARGET_SIZE)
        scaled.getPixels(pixels, 0, TARGET_SIZE, 0, 0, TARGET_SIZE, TARGET_SIZE)
        scaled.recycle()

        worker.execute {
            val encoded = CoverPacket.encode(pixels, TARGET_SIZE, TARGET_SIZE) ?: return@execute
            main.post {
                // Drops the result if the key changed, if another feed or clear bumped the
                // revision, or if cover support went away in the meantime.
                if (lastKey != currentKey || revision != currentRevision || !BleLink.coverSupported) return@post
                lastWireBytes = encoded.wireBytes
                coverId = (coverId + 1) and 0xFF
                Log.i("CoverFeeder", "Sending cover bulk: id=$coverId, size=${encoded.wireBytes.size}")
                BleLink.sendBulk(CoverPacket.TYPE_COVER, coverId, encoded.wireBytes)
            }
        }
    }

    fun clearCover() {
        // Bumped before the early return so pending encodes are discarded even when nothing is
        // cached.
        revision++
        if (lastKey.isEmpty() && lastWireBytes == null) return
        lastKey = ""
        lastWireBytes = null
        BleLink.cancelBulk(CoverPacket.TYPE_COVER)
        if (BleLink.coverSupported) {
            BleLink.send("#ZCOV,0")
        }
    }
}

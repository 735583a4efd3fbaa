/*
 * Hosts an off-screen 256x256 Presentation whose rendered frames land in an ImageReader and are
 * thrown away. The constructor builds the reader, then a virtual display on its surface, then the
 * Presentation, in that order. viewContext and decor expose the Presentation to callers, and
 * close() releases everything in reverse.
 */
package com.example.motonav

import android.app.Presentation
import android.content.Context
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout

internal class MapCaptureDisplay(
    context: Context,
) : AutoCloseable {
    private val thread = HandlerThread("map-display-surface").also { it.start() }
    private val reader = ImageReader.newInstance(256, 256, PixelFormat.RGBA_8888, 2)
    private var display: VirtualDisplay? = null
    private var presentation: Presentation? = null

    init {
        try {
            reader.setOnImageAvailableListener(
                {
                    // Each new frame is acquired and closed at once, because leaving frames unread
                    // would let the reader's two buffers fill.
                    try {
                        it.acquireLatestImage()?.close()
                    } catch (_: IllegalStateException) {
                        // 读取器可能已关闭，丢弃该帧即可。
                    }
                },
                Handler(thread.looper),
            )
            val manager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            // Size and 160 dpi match the reader. The presentation flag lets a Presentation attach,
            // and own-content-only keeps other screens from being mirrored here.
            display = manager.createVirtualDisplay(
                "MotoNav-map",
                256,
                256,
                160,
                reader.surface,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION or
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
            ) ?: error("后台地图画面创建失败")
            // The window never takes focus or touches, and it is sized to the whole display after
            // show().
            presentation = Presentation(context, display!!.display).apply {
                window?.addFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                )
                setContentView(FrameLayout(this.context))
                show()
                window?.setLayout(256, 256)
            }
        } catch (t: Throwable) {
            // A partly built setup is torn down before the exception propagates.
            close()
            throw t
        }
    }

    /**
     * Throws once close() has cleared presentation.
     */
    val viewContext: Context
        get() = presentation!!.context

    val decor: ViewGroup
        get() = presentation!!.window!!.decorView as ViewGroup

    val showing: Boolean
        get() = presentation?.isShowing == true

    override fun close() {
        try {
            presentation?.dismiss()
        } catch (_: Exception) {
        }
        presentation = null
        try {
            display?.release()
        } catch (_: Exception) {
        }
        display = null
        reader.setOnImageAvailableListener(null, null)
        reader.close()
        thread.quitSafely()
    }
}

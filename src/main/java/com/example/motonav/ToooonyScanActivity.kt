/*
 * Replaces the capture screen's layout with a full-screen barcode view and a bottom-centred button
 * that restarts the camera in single autofocus mode. The capture base class decodes through the
 * view returned by initializeContent. onCreate then switches that same view to continuous focus
 * with metering.
 */
package com.example.motonav

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout

import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView

// 二维码扫描页面
class ToooonyScanActivity : CaptureActivity() {

    private lateinit var scannerView: DecoratedBarcodeView

    /**
     * The base class calls this during super.onCreate, so scannerView is assigned here before
     * onCreate's own body reads it.
     */
    override fun initializeContent(): DecoratedBarcodeView {
        val root = FrameLayout(this)
        scannerView = DecoratedBarcodeView(this)
        root.addView(scannerView, FrameLayout.LayoutParams(-1, -1))

        val retry = Button(this).apply {
            text = "重新对焦"
            textSize = 18f
            isAllCaps = false
            setTextColor(0xFF211B0D.toInt())
            backgroundTintList = ColorStateList.valueOf(0xFFFFDF83.toInt())

            setOnClickListener {
                scannerView.pause()
                // The settings are changed between pause and resume so the camera reopens with
                // them. Turning continuous focus off leaves only a single autofocus pass.
                scannerView.cameraSettings =
                    scannerView.cameraSettings.apply {
                        isAutoFocusEnabled = true
                        isContinuousFocusEnabled = false
                    }
                scannerView.resume()
                scannerView.setStatusText("正在自动对焦，请将二维码放入框内")
            }
        }

        // Sizes are given in dp and converted to pixels. At density 2.0 the button is 360 by 108
        // px, with a 96 px bottom margin.
        val density = resources.displayMetrics.density
        root.addView(
            retry,
            FrameLayout.LayoutParams(
                (180 * density).toInt(),
                (54 * density).toInt(),
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
            ).apply { bottomMargin = (48 * density).toInt() },
        )

        setContentView(root)
        return scannerView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This runs after super.onCreate has built the view, so it overrides the default camera
        // settings for the first camera start.
        scannerView.cameraSettings =
            scannerView.cameraSettings.apply {
                isAutoFocusEnabled = true
                isContinuousFocusEnabled = true
                isMeteringEnabled = true
            }
    }
}

/*
 * The map capturer AmapSdkRaster builds the screen's map squares from. While NavService runs it
 * gives AmapSdkRaster a background provider, a Capturer that draws the AMap 3D map off screen in a
 * MapCaptureDisplay, and it clears the provider when the service stops. A capture moves the camera
 * to the requested box (2 m a sample, 3.5 m for satellite), waits until the tiles have been drawn,
 * takes a screenshot and hands back the box's rectangle on it; the style picks the map's look
 * (night for 12, satellite when asked, and for the drawn styles roads on the grey ground without
 * labels, which AmapSdkRaster classifies). A 600-sample building tile is taken twice, with and
 * without buildings. Everything runs on the main thread, and done is called once per capture.
 */
package com.example.motonav

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds

object AmapCaptureHost {
    private var app: Context? = null
    private var capturer: Capturer? = null

    fun install(app: Application) { this.app = app }

    fun serviceStarted(ctx: Context) {
        if (app == null) app = ctx.applicationContext
        AmapSdkRaster.setBackgroundProvider { capturer ?: app?.let { c -> runCatching { Capturer(c) }.getOrNull() }.also { capturer = it } }
    }

    fun serviceStopped(ctx: Context) {
        AmapSdkRaster.setBackgroundProvider(null)
        capturer?.close(); capturer = null
    }

    internal class Capturer(context: Context) : AmapSdkRaster.Host, AutoCloseable {
        private val main = Handler(Looper.getMainLooper())
        private val display = MapCaptureDisplay(context)
        private val view = TextureMapView(display.viewContext)
        private val map: AMap
        private var job: Job? = null

        init {
            display.decor.addView(view, FrameLayout.LayoutParams(256, 256))
            view.onCreate(null); view.onResume()
            map = view.map
            map.uiSettings.isZoomControlsEnabled = false
            map.uiSettings.isScaleControlsEnabled = false
        }

        /** One capture; finish calls done at most once. */
        private inner class Job(val done: (AmapSdkRaster.Shot?, String?) -> Unit) {
            var finished = false
            fun finish(shot: AmapSdkRaster.Shot?, error: String?) {
                if (finished) return
                finished = true
                if (job === this) job = null
                main.removeCallbacksAndMessages(this)
                done(shot, error)
            }
        }

        override fun capture(f: MapGeo.Frame, x0: Int, y0: Int, size: Int, satellite: Boolean,
                             style: Int, done: (AmapSdkRaster.Shot?, String?) -> Unit) {
            cancelCapture()
            val current = Job(done).also { job = it }
            val spacing = if (satellite) 3.5 else 2.0
            val box = LatLngBounds(LatLng(f.lat(y0 - size * spacing), f.lng(x0.toDouble())),
                LatLng(f.lat(y0.toDouble()), f.lng(x0 + size * spacing)))
            map.mapType = when {
                satellite -> AMap.MAP_TYPE_SATELLITE
                style == MapStylePolicy.ORIGINAL_NIGHT -> AMap.MAP_TYPE_NIGHT
                else -> AMap.MAP_TYPE_NORMAL
            }
            map.showMapText(MapStylePolicy.isOriginal(style))
            // One screen pixel a sample, so the shot holds the whole box at full detail.
            view.layoutParams = FrameLayout.LayoutParams(size, size)
            val tile = size == 600
            map.showBuildings(tile)
            main.postAtTime({ current.finish(null, "高德地图加载超时，保留当前地图等待重试") }, current,
                android.os.SystemClock.uptimeMillis() + 20_000)
            main.postAtTime({
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(box, 0))
                shoot(current, box) { withBuildings ->
                    if (!tile) return@shoot current.finish(withBuildings, null)
                    map.showBuildings(false)
                    shoot(current, box) { plain ->
                        current.finish(AmapSdkRaster.Shot(withBuildings.pixels, withBuildings.width, withBuildings.height,
                            withBuildings.left, withBuildings.top, withBuildings.right, withBuildings.bottom, plain.pixels), null)
                    }
                }
            }, current, android.os.SystemClock.uptimeMillis() + 100)
        }

        /** Screenshots once the map reports its tiles drawn, retrying every 500 ms until then. */
        private fun shoot(current: Job, box: LatLngBounds, next: (AmapSdkRaster.Shot) -> Unit) {
            main.postAtTime({
                if (current.finished) return@postAtTime
                map.getMapScreenShot(object : AMap.OnMapScreenShotListener {
                    override fun onMapScreenShot(bitmap: Bitmap?) = Unit
                    override fun onMapScreenShot(bitmap: Bitmap?, status: Int) {
                        main.post {
                            if (current.finished) return@post
                            if (bitmap == null || status == 0) return@post shoot(current, box, next)
                            val w = bitmap.width; val h = bitmap.height
                            val pixels = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
                            val nw = map.projection.toScreenLocation(box.northeast.let { LatLng(it.latitude, box.southwest.longitude) })
                            val se = map.projection.toScreenLocation(box.southwest.let { LatLng(it.latitude, box.northeast.longitude) })
                            next(AmapSdkRaster.Shot(pixels, w, h, nw.x.toDouble(), nw.y.toDouble(), se.x.toDouble(), se.y.toDouble()))
                        }
                    }
                })
            }, current, android.os.SystemClock.uptimeMillis() + 500)
        }

        override fun cancelCapture() { job?.finish(null, "取图已取消") }

        override fun close() {
            cancelCapture()
            runCatching { view.onDestroy() }
            (view.parent as? ViewGroup)?.removeView(view)
            display.close()
        }
    }
}

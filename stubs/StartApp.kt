/*
 * Stand-in for the Android device: Robolectric is the app's host on this machine. This boots
 * MotoNavApp, launches MainActivity on a phone-sized screen, prints the texts the screen shows and
 * writes a PNG of it to target/motonav-home.png. The device it stands in for has location granted
 * and a GPS fix at -Dstart.location (lat,lng). With -Dtoooony.code=<the stand-in's pairing code>
 * (and -Dtoooony.endpoint, default ws://127.0.0.1:8328/nav-link) it first pairs with the
 * round-screen stand-in (stubs/RoundScreen.kt); with -Dqweather.key=<32 hex digits> it saves the
 * QWeather stand-in's host and key, and it asks for the weather. Run it with the README's start
 * command.
 */
package stubs

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.motonav.MainActivity
import com.example.motonav.ToooonyLink
import com.example.motonav.Weather
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private fun run(seconds: Long, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!until() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20)
        }
    }

    private fun texts(v: View, out: MutableList<String>) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) out += v.text.toString().replace("\n", " / ")
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
    }

    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        val (lat, lng) = System.getProperty("start.location", "30.2741,120.1551").split(',').map { it.trim().toDouble() }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis(); accuracy = 10f
        })
        System.getProperty("toooony.code")?.let { code ->
            ToooonyLink.connect(System.getProperty("toooony.endpoint", "ws://127.0.0.1:8328/nav-link"), code, false)
            run(15) { ToooonyLink.isConnected }
        }
        System.getProperty("qweather.key")?.let { Weather.init(app); Weather.save("motonav.qweatherapi.com", it) }
        if (ToooonyLink.isConnected || System.getProperty("qweather.key") != null) {
            Weather.request()
            run(25) { Weather.info.contains("°") || Weather.info.contains("失败") }
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        run(2)
        val content = (activity.window.decorView.findViewById<ViewGroup>(android.R.id.content))!!.getChildAt(0) as ViewGroup
        val page = content.getChildAt(0)
        val out = ArrayList<String>()
        texts(page, out)
        println("—— MotoNav 首页 ——")
        out.forEach(::println)
        // The whole scrolling page, not only the part that fits the screen.
        page.measure(View.MeasureSpec.makeMeasureSpec(content.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        page.layout(0, 0, page.measuredWidth, page.measuredHeight)
        val bitmap = Bitmap.createBitmap(page.measuredWidth, page.measuredHeight, Bitmap.Config.ARGB_8888)
        page.draw(Canvas(bitmap))
        val png = File("target/motonav-home.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("截图：${png.absolutePath}")
    }
}

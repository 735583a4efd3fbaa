/*
 * Drives guidance all the way to a paired RoundScreen stub and checks what it received: a
 * simulated web motorcycle ride, MapFeeder route retries, map squares built through a fake
 * AmapSdkRaster.Host, building-cache seeding, and screen touches and junction images. ToooonyLink,
 * MapFeeder, WebMotorGuide and the attached raster host are singletons, so close resets them after
 * every test. Assertions match the text the stub printed for each packet, such as "bulk
 * channel=8".
 */
package com.example.motonav

import android.graphics.Bitmap
import android.os.Looper
import com.amap.api.navi.AMapNaviListener
import com.amap.api.navi.model.AMapNaviCross
import java.io.IOException
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.RoundScreen

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GuidanceFeedTest {
    private val app = RuntimeEnvironment.getApplication()
    private var screen: RoundScreen? = null

    @After fun close() {
        WebMotorGuide.stop(false); MapFeeder.onNaviStart(); ToooonyLink.disconnect(); screen?.stop()
    }

    /** A web motorcycle reply: a line north from (30, 120) of the given length, in two steps. */
    private fun motorReply(meters: Int): String {
        // 110,574 m is about one degree of latitude; 200 m gives an end near 30.0018087, close to
        // the request's destination at 30.0018.
        val end = 30.0 + meters / 110_574.0
        val mid = (30.0 + end) / 2
        // Each step covers half the distance, and its polyline has three "lng,lat" points running
        // north.
        fun step(action: String, from: Double, to: Double, road: String) = JSONObject()
            .put("instruction", "沿$road").put("road_name", road).put("navi", JSONObject().put("action", action))
            .put("step_distance", meters / 2).put("cost", JSONObject().put("duration", 10).put("traffic_lights", 1))
            .put("polyline", "120.0,$from;120.0,${(from + to) / 2};120.0,$to")
        val route = JSONObject().put("distance", meters)
            .put("cost", JSONObject().put("duration", 20).put("traffic_lights", 2))
            .put("steps", JSONArray().put(step("直行", 30.0, mid, "中山路")).put(step("右转", mid, end, "解放路")))
        // WebMotorRoutes.parse must turn this reply into exactly one route, as single() requires
        // below.
        return JSONObject().put("code", 1).put("data", JSONArray().put(route)).toString()
    }

    @Test fun aSimulatedWebRideSendsGuidanceRouteAndArrival() {
        val s = pairedScreen().also { screen = it }
        val request = MotorRequest(MotorPoint(30.0, 120.0, "起点"), MotorPoint(30.0018, 120.0, "公司"))
        val route = WebMotorRoutes.parse(motorReply(200), request).single()
        // At 100 km/h (about 27.8 m/s) the 200 m take about 7 s of simulated time, well inside the
        // 40 one-second steps.
        WebMotorGuide.simulationKmh = 100
        WebMotorGuide.start(app, route, true)
        repeat(40) { if (!WebMotorGuide.arrived) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        assertTrue(WebMotorGuide.arrived)
        // Arrival is checked both through the line the screen printed and through the nav-end
        // packet.
        waitFor("arrival") { s.saw("line #O") && s.saw("nav-end") }
        assertTrue(s.saw("nav-begin") && s.saw("nav-guidance") && s.saw("bulk channel=7"))
        assertTrue(s.printed.first { it.startsWith("nav-end") }.contains("\"arrived\":true"))
    }

    @Test fun routeIsRetriedUntilTheScreenTakesItAndFramesFollowTheFirstFix() {
        MapFeeder.onNaviStart()
        val line = listOf(doubleArrayOf(30.0, 120.0), doubleArrayOf(30.01, 120.0))
        // No screen is paired yet, so the route is not taken and onRoute reports false so that it
        // can be offered again.
        assertFalse(MapFeeder.onRoute("r", line))
        assertNull(MapFeeder.toFrame(30.0, 120.0))
        MapFeeder.onLocation(30.0, 120.0, 0f, 0)
        // The first fix sets the frame origin: 0.01° north is 0.01 × 110,574 ≈ 1106 m, and the
        // point is 0 m east.
        assertEquals(listOf(0, 1106), MapFeeder.toFrame(30.01, 120.0)!!.toList())
        val s = pairedScreen().also { screen = it }
        // Once a screen is paired the same route is accepted, and it goes out on bulk channel 7
        // under the current frame id.
        assertTrue(MapFeeder.onRoute("r", line))
        waitFor("route") { s.saw("bulk channel=7 id=${MapFeeder.frameId()}") }
    }

    /** Answers every capture with a grey ground crossed by a white road, or with noise. */
    private class Host(val noise: Boolean) : AmapSdkRaster.Host {
        /** Squares asked for; building tiles (600 samples) come on top. */
        var captures = 0
        /**
         * Answers synchronously on the caller's thread with a square of size × size samples.
         */
        override fun capture(f: MapGeo.Frame, x0: Int, y0: Int, size: Int, satellite: Boolean, style: Int,
                             done: (AmapSdkRaster.Shot?, String?) -> Unit) {
            // Only 1200-sample squares are counted; 600-sample building tiles are left out of the
            // count.
            if (size == 1200) captures++
            val random = java.util.Random(1)
            // i % size is the column; columns within 6 of the middle (594..606 for 1200) are white
            // (-1), forming a 13-pixel vertical road on grey.
            val px = IntArray(size * size) { i ->
                if (noise) random.nextInt() or 0xff000000.toInt()
                else if (i % size in size / 2 - 6..size / 2 + 6) -1 else 0xff808080.toInt()
            }
            done(AmapSdkRaster.Shot(px, size, size, 0.0, 0.0, size.toDouble(), size.toDouble()), null)
        }
        override fun cancelCapture() {}
    }

    private fun mapWith(style: Int, noise: Boolean): Pair<RoundScreen, Host> {
        // commit writes synchronously, so MapFeeder.load reads the new style.
        app.getSharedPreferences("motonav", 0).edit().putInt("map_style", style).commit()
        MapFeeder.load(app)
        val s = pairedScreen().also { screen = it }
        val host = Host(noise)
        // The fake host is attached before navigation starts, so the first square is built through
        // it.
        AmapSdkRaster.attach(host)
        MapFeeder.onNaviStart()
        return s to host
    }

    @Test fun theSquareIsRenewedWhenTheRiderNearsItsEdge() {
        val (s, host) = mapWith(MapStylePolicy.VICE_CITY, false) // the default: buildings, then the Vice extension
        MapFeeder.onLocation(30.0, 120.0, 90f, 0)
        waitFor("first square", 30) { s.saw("bulk channel=8") && MapFeeder.screenMapStatus() == "圆屏地图已就绪" }
        // 0.001° of longitude at 30° latitude is about 111,320 × cos 30° × 0.001 ≈ 96 m.
        MapFeeder.onLocation(30.0, 120.001, 90f, 0) // about 96 m east
        shadowOf(Looper.getMainLooper()).idle()
        // A 96 m move does not trigger a new capture.
        assertEquals(1, host.captures)
        // 0.006° of longitude is about 578 m, near enough to the square's edge to make a second
        // capture.
        MapFeeder.onLocation(30.0, 120.006, 90f, 0) // about 578 m east: near the edge
        waitFor("second capture", 30) { host.captures == 2 }
    }

    @Test fun aSquareThatFailsTheScreensCheckIsNotSent() {
        // Noise barely compresses, so the encoded square is far over the packet limit and must
        // fail before any bulk is sent.
        val (s, host) = mapWith(MapStylePolicy.ORIGINAL, true) // noise: far over the 480,000-byte packet limit
        MapFeeder.onLocation(30.0, 120.0, 0f, 0)
        waitFor("failure", 30) { MapFeeder.screenMapStatus().contains("失败") }
        assertEquals(1, host.captures)
        assertFalse(s.saw("bulk channel=8"))
    }

    @Test fun aBuildingCacheSeedsThePlainBaseOnlyInItsOwnStyle() {
        val f = MapGeo.Frame(30.0, 120.0, 7)
        val plan = RouteMapPlan(doubleArrayOf(900.0, -300.0, 900.0, -200.0))
        val node = plan.nodes[0] // its square starts at (-300, 900)
        val plain = rasterFrame(0x07d0, 2)
        for (style in listOf(MapStylePolicy.TOOOONY_BABY, MapStylePolicy.VICE_CITY)) {
            val maps = RouteOfflineMaps(app, f, plan, { true }, buildings = true, style = style)
            // With buildings on, a square without buildings is refused in every style.
            assertThrows(IOException::class.java) { maps.store(node, plain) } // a plain square, not a building one
            // A reader opened with the default style finds a base only in the VICE_CITY pass of
            // the loop.
            val base = RouteOfflineMaps(app, f, plan, { true }, buildings = true).readBase(node)
            assertEquals(style == MapStylePolicy.VICE_CITY, base != null)
            maps.close()
        }
    }

    @Test fun screenTouchesAndJunctionImagesReachTheirHandlers() {
        val s = pairedScreen().also { screen = it }
        // Configures the weather service so that a refresh can change Weather.info.
        Weather.init(app); Weather.save("motonav.qweatherapi.com", "0123456789abcdef0123456789abcdef")
        val saved = Weather.info
        // The touch line from the screen must reach the weather handler, which shows up as a
        // change in Weather.info.
        s.sendLine("e,W,0,0")
        waitFor("weather") { Weather.info != saved }

        NaviBridge.initPrivacy(app)
        assertTrue(NaviBridge.attach(app) != null)
        // Reflection reads NaviBridge's private static listener so that SDK callbacks can be
        // invoked directly.
        val listener = NaviBridge::class.java.getDeclaredField("listener").apply { isAccessible = true }.get(null) as AMapNaviListener
        val bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(0xff2060c0.toInt()) }
        // Overriding getBitmap supplies a 300×200 solid-colour junction image without real SDK
        // data.
        listener.showCross(object : AMapNaviCross(0, ByteArray(0), ByteArray(0)) { override fun getBitmap() = bitmap })
        // Showing the image sends it on bulk channel 5 together with "#X,1", and hiding it sends
        // "#X,0".
        waitFor("junction image") { s.saw("bulk channel=5") && s.saw("line #X,1") }
        listener.hideCross()
        waitFor("junction hidden") { s.saw("line #X,0") }
    }
}

package com.example.motonav

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.AmapShareStandIn
import stubs.RoundScreen

/** Weather, share links and web motorcycle routes through the app's own code, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WebServicesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val key = "0123456789abcdef0123456789abcdef"
    /**
     * Set only by a test that pairs, so close stops it only then.
     */
    private var screen: RoundScreen? = null

    @Before fun services() {
        webStandIns()
        Weather.init(app)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 30.27; longitude = 120.15; time = System.currentTimeMillis(); accuracy = 10f
        })
    }

    @After fun close() { ToooonyLink.disconnect(); screen?.stop() }

    @Test fun weatherReachesTheScreen() {
        val s = pairedScreen().also { screen = it }
        // Saved here as a bare host. The refusal test saves a full https URL without error, so
        // both forms pass save.
        Weather.save("motonav.qweatherapi.com", key)
        Weather.request()
        // Polls up to 30 s until both the #W and #WX lines have reached the screen.
        waitFor("weather lines", 30) { s.saw("line #W,") && s.saw("line #WX,") }
        assertTrue(s.saw("image slot=3") && s.saw("image slot=7"))
        assertTrue(Weather.detailText().contains("°"))
    }

    @Test fun aBadKeyOrAForeignHostGivesItsMessage() {
        Weather.save("https://motonav.qweatherapi.com/", "bad-key")
        Weather.request()
        // Waits for the failure prefix, then requires the HTTP status to appear in the same
        // message.
        waitFor("refusal", 30) { Weather.info.startsWith("和风天气查询失败") }
        assertTrue(Weather.info, Weather.info.contains("HTTP 401"))
        // A host outside qweatherapi.com is rejected by save itself, before any request is made,
        // and the message names the allowed domain.
        val e = assertThrows(IllegalArgumentException::class.java) { Weather.save("api.example.com", key) }
        assertTrue(e.message!!.contains("qweatherapi.com"))
    }

    @Test fun aShareLinkImportsItsEndpointsAndRoute() {
        // The link sits inside surrounding share text, so load has to find it there.
        val r = AmapShare.load("分享路线 " + AmapShareStandIn.link("motor", 30.2741, 120.1551, "武林广场", 30.2592, 120.2190, "钱江新城") + " 复制打开")
        assertEquals("摩托车", r.kind)
        assertEquals("钱江新城", r.endName)
        assertEquals(30.2592, r.endLat, 1e-9)
        // RouteLine places a point every 100 m. Its first stretch runs east–west about 6.1 km and
        // then north–south about 1.6 km, giving about 78 points and exactly two roads.
        assertTrue(r.pts.size > 50 && r.roads.size == 2)
        // The length summed from the points must match the reported distance within 5 m.
        assertEquals(r.distance.toDouble(), r.total, 5.0)
    }

    @Test fun webMotorcycleRoutesArePlannedAndAFailedPlanIsRefused() {
        val request = MotorRequest(MotorPoint(30.2741, 120.1551, "起点"), MotorPoint(30.2592, 120.2190, "终点"),
            listOf(MotorPoint(30.27, 120.19, "途经")))
        val routes = WebMotorRoutes.load(request)
        assertEquals(2, routes.size)
        assertTrue(routes[0].steps.any { it.dir == "R" || it.dir == "L" })
        assertEquals(routes[0].distance.toDouble(), routes[0].tracker().total, routes[0].distance * 0.01)
        val e = assertThrows(IllegalArgumentException::class.java) { WebMotorRoutes.load(request.copy(end = request.start, vias = emptyList())) }
        assertTrue(e.message!!.startsWith("摩托车算路失败"))
    }
}

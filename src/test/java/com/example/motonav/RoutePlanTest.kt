/*
 * Builds RoutePlanActivity under Robolectric, either empty or from a favourite's extras, and
 * drives it by tapping controls found by label, running the main looper after each tap. Web routes
 * are read by loading a MotorRequest page URL into the screen's WebView and tapping the read
 * button. Share links are typed into the screen's text field, and those tests call webStandIns
 * first. After the taps, the shared objects the screen reaches (WebMotorGuide, ShareGuide,
 * NaviBridge, NavHistory and FavoritePlaces) are checked directly.
 */
package com.example.motonav

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.AmapShareStandIn

/** The route planning screen's flows, through the controls a person taps, on MotoNavApp. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RoutePlanTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Defaults to a plain intent that carries no destination extras.
     */
    private fun plan(intent: Intent = Intent(app, RoutePlanActivity::class.java)) =
        Robolectric.buildActivity(RoutePlanActivity::class.java, intent).setup().get()
    private fun Activity.tap(text: String) { window.decorView.byText(text).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    private fun Activity.shows(text: String) = window.decorView.first { it is android.widget.TextView && it.text.contains(text) } != null

    @Test fun aFavouriteOpensWithItsDestinationAndIsSavedAgain() {
        FavoritePlaces.save(app, "公司", "科技路 1 号", 30.0, 120.0)
        val a = plan(Intent(app, RoutePlanActivity::class.java).putExtra("name", "公司").putExtra("addr", "科技路 1 号")
            .putExtra("lat", 30.0).putExtra("lng", 120.0))
        // The name and address are shown joined by a newline.
        assertTrue(a.shows("公司\n科技路 1 号"))
        a.tap("收藏到常用目的地")
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        (d.window!!.decorView.first { it is EditText } as EditText).setText("新公司")
        d.getButton(Dialog.BUTTON_POSITIVE).performClick()
        // Only the new name remains, so saving the same place again replaces its entry instead of
        // adding a second one.
        assertEquals(listOf("新公司"), FavoritePlaces.load(app).map { it.name })
    }

    @Test fun aWebRouteFromThePageIsSimulatedAndRemembered() {
        webStandIns()
        val a = plan()
        val page = MotorRequest(MotorPoint(30.2741, 120.1551, "武林广场"), MotorPoint(30.2592, 120.2190, "钱江新城")).pageUrl()
        (a.window.decorView.first { it is WebView } as WebView).loadUrl(page)
        a.tap("读取")
        // Reading the page finishes asynchronously, so the wait is given a longer limit for both
        // routes to appear.
        waitFor("web routes", 20) { a.shows("找到 2 条摩托车路线") }
        a.tap("模拟导航")
        // Simulation starts the shared guide, records the destination as the newest history entry
        // and opens a screen with show_guidance set.
        assertTrue(WebMotorGuide.active && WebMotorGuide.simulation)
        assertEquals("钱江新城", NavHistory.load(app).first().name)
        assertTrue(shadowOf(a).nextStartedActivity.getBooleanExtra("show_guidance", false))
        // WebMotorGuide is a shared object, so it is stopped here to keep its state out of other
        // tests.
        WebMotorGuide.stop()
    }

    @Test fun aShareLinkImportsAndOnlyALinkEnablesImport() {
        webStandIns()
        val a = plan()
        val text = a.window.decorView.first { it is EditText } as EditText
        val import = a.window.decorView.byText("导入分享路线")
        // Empty text, blanks and an ordinary URL that is not a share link all leave import
        // disabled.
        for (t in listOf("", "  ", "https://example.com/route?x=1")) { text.setText(t); assertFalse(import.isEnabled) }
        // A share link inside surrounding words is enough to enable import.
        text.setText("看看这条路线 " + AmapShareStandIn.link("car", 30.2741, 120.1551, "武林广场", 30.2592, 120.2190, "钱江新城"))
        assertTrue(import.isEnabled)
        a.tap("导入分享路线")
        waitFor("import", 20) { a.shows("驾车路线：武林广场 → 钱江新城") }
        // The destination line also shows where the shared route starts.
        assertTrue(a.shows("钱江新城\n从 武林广场 出发"))
    }

    @Test fun readingThePageDropsTheShareRouteAndTheClosedScreenStopsPlanning() {
        webStandIns()
        val screen = Robolectric.buildActivity(RoutePlanActivity::class.java, Intent(app, RoutePlanActivity::class.java)).setup()
        val a = screen.get()
        (a.window.decorView.first { it is EditText } as EditText).setText(AmapShareStandIn.link("car", 30.2741, 120.1551, "武林广场", 30.2592, 120.2190, "钱江新城"))
        a.tap("导入分享路线")
        waitFor("import", 20) { a.shows("驾车路线：武林广场 → 钱江新城") }
        (a.window.decorView.first { it is WebView } as WebView).loadUrl(MotorRequest(MotorPoint(30.2741, 120.1551, "武林广场"), MotorPoint(30.2500, 120.1600, "南山路")).pageUrl())
        a.tap("读取")
        // Reading the page drops the imported route and takes the page's destination instead.
        assertTrue(a.shows("还未导入分享路线") && a.shows("南山路"))
        a.tap("用高德 SDK 规划")
        // Planning with the SDK clears the share guide's info and turns real waypoints off.
        assertTrue(ShareGuide.info.isEmpty() && !NaviBridge.realWaypoints)
        // AMap's navigation cannot start here; the screen is closed as after 开始导航.
        RoutePlanActivity::class.java.getDeclaredField("guiding").apply { isAccessible = true }.setBoolean(a, true)
        screen.destroy()
        // After that destroy, no route callback is left registered with NaviBridge.
        assertNull(NaviBridge.routeCallback)
    }

    @Test fun aFailedSdkPlanShowsItsMessage() {
        val a = plan(Intent(app, RoutePlanActivity::class.java).putExtra("name", "公司").putExtra("lat", 30.0).putExtra("lng", 120.0))
        a.tap("用高德 SDK 规划")
        // AMap's cloud cannot be reached here: the SDK refuses the request or reports the failure.
        waitFor("plan result", 20) { a.shows("算路失败") || a.shows("高德 SDK 拒绝了这次规划") }
    }
}

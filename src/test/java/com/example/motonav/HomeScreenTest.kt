/*
 * Drives the home screen, the ride history screen and the pairing screen as Robolectric-built
 * activities. Each step finds a control by its visible text, clicks it and runs the main looper,
 * so the work that click posted has run before the next lookup. Dialogs are reached through the
 * newest dialog Robolectric recorded. Started activities and services are read back from the
 * shadow application instead of being launched. Virtual time is moved with idleFor, so the
 * simulation and the screen's delayed refreshes advance without real waiting. Tests that pair the
 * shared ToooonyLink disconnect it and stop the local screen in finally blocks, so a failed
 * assertion does not leave the link open.
 */
package com.example.motonav

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.ListView
import android.widget.Switch
import androidx.appcompat.app.AlertDialog
import com.amap.api.navi.AMapNaviListener
import com.amap.api.navi.model.AMapLaneInfo
import com.amap.api.navi.model.AMapNaviCameraInfo
import com.amap.api.navi.model.AMapNaviLocation
import com.amap.api.navi.model.NaviInfo
import java.time.Duration
import java.io.File
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The home screen's jobs through the controls a person taps, on MotoNavApp. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun home() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Idling after the click lets handlers and dialogs posted by that click run before the test
     * looks for anything.
     */
    private fun Activity.tap(text: String) { window.decorView.byText(text).performClick(); shadowOf(android.os.Looper.getMainLooper()).idle() }
    /**
     * Only valid right after a step that opened an AlertDialog; the cast fails if the newest
     * dialog is of another kind.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun Activity.shows(text: String) = window.decorView.first { it is android.widget.TextView && it.text.contains(text) } != null
    /**
     * Advances the main looper's clock by s seconds and runs every task that falls due in that
     * span.
     */
    private fun seconds(s: Long) = shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))

    @Test fun favouritesListASavedPlaceAndPlanToIt() {
        FavoritePlaces.save(app, "公司", "科技路 1 号", 30.0, 120.0)
        val a = home()
        a.tap("常用目的地")
        // The favourites dialog lists saved places, so the one place saved above is row 0.
        val list = dialog().listView
        assertEquals("公司", list.adapter.getItem(0))
        // Picking the place opens a second dialog of actions for it, whose first row starts route
        // planning.
        list.performItemClick(list, 0, 0)
        dialog().listView.let { it.performItemClick(it, 0, 0) } // 规划路线
        val next = shadowOf(a).nextStartedActivity
        assertEquals(RoutePlanActivity::class.java.name, next.component!!.className)
        // The place's name travels to the planning screen as the "name" extra.
        assertEquals("公司", next.getStringExtra("name"))
    }

    @Test fun savingAKeyShowsWhatWasApplied() {
        val a = home()
        a.tap("地图 Key 与天气 Key")
        val form = dialog()
        (form.window!!.decorView.first { it is EditText && it.hint.startsWith("高德 Key") } as EditText).setText("0123456789abcdef0123456789abcdef")
        // The positive button saves the field. The key is then read back through Keys, and the
        // dialog that follows shows Keys.applyInfo as its message.
        form.getButton(Dialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("0123456789abcdef0123456789abcdef", Keys.userAmap(app))
        assertEquals(Keys.applyInfo, dialog().findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        assertTrue(Keys.applyInfo.isNotBlank())
    }

    @Test fun permissionsThenTheBackgroundServiceRuns() {
        val a = home()
        // Permissions are granted before the tap, so the button's flow has nothing left to ask for
        // and goes on to start the service.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.CAMERA, android.Manifest.permission.POST_NOTIFICATIONS, *CallWatcher.PERMS)
        a.tap("1. 授予权限")
        // Robolectric records the start request instead of running the service, so the test builds
        // NavService from that intent itself.
        val service = shadowOf(app).nextStartedService
        assertEquals(NavService::class.java.name, service.component!!.className)
        val started = Robolectric.buildService(NavService::class.java, service).create()
        assertTrue(NavService.running)
        a.tap("停止后台服务")
        assertEquals(NavService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        started.destroy() // what the system does with a stopped service
        assertFalse(NavService.running)
    }

    @Test fun callsReachTheScreenOnceThePhonePermissionIsGrantedLater() {
        val s = pairedScreen()
        try {
            // Starts from a stopped watcher and a service created without the phone permission,
            // which is the state before caller display is switched on.
            CallWatcher.stop()
            Robolectric.buildService(NavService::class.java).create() // no phone permission yet
            CallWatcher.setEnabled(app, false)
            val a = home()
            shadowOf(app).grantPermissions(*CallWatcher.PERMS)
            (a.window.decorView.first { it is Switch && it.text == "来电显示" } as Switch).isChecked = true; seconds(1)
            // A ringing broadcast with a number is expected to reach the paired screen as a line
            // carrying that number.
            app.sendBroadcast(Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "10086"))
            waitFor("call") { s.saw("line #i,1,10086") }
        } finally { ToooonyLink.disconnect(); s.stop() }
    }

    @Test fun theDataPageShowsGuidanceAndRunsTheSimulation() {
        val a = home()
        a.tap("数据页")
        NaviBridge.initPrivacy(app); NaviBridge.attach(app); NaviBridge.beginNavigation(false)
        // Reads NaviBridge's private static listener by reflection, so the test can play the AMap
        // SDK's callbacks directly.
        val sdk = NaviBridge::class.java.getDeclaredField("listener").apply { isAccessible = true }.get(null) as AMapNaviListener
        sdk.onLocationChange(AMapNaviLocation().apply { speed = 36f })
        // These values must come out as the data page lines checked below; the location speed of
        // 36 shows as 36 km/h.
        sdk.onNaviInfoUpdate(NaviInfo().apply { iconType = 2; curStepRetainDistance = 300; pathRetainDistance = 5000; routeRemainLightCount = 3 })
        sdk.updateCameraInfo(arrayOf(object : AMapNaviCameraInfo() { override fun getCameraSpeed() = 60; override fun getCameraDistance() = 250 }))
        sdk.showLaneInfo(AMapLaneInfo().apply { backgroundLane = intArrayOf(1, 1, 3); frontLane = intArrayOf(255, 1, 255); laneCount = 3 })
        seconds(1)
        for (t in listOf("车速 36 km/h", "红绿灯 3 个", "测速 60 km/h · 250米", "车道 □ ■ □")) assertTrue(t, a.shows(t))
        // Arrival puts up the arrival line and removes the camera line.
        sdk.onArriveDestination(); seconds(1)
        assertTrue(a.shows("已到达目的地") && !a.shows("测速"))

        webStandIns()
        // The route runs 0.01 degree north, about 1.1 km.
        val north = WebMotorRoutes.load(MotorRequest(MotorPoint(30.0, 120.0, "起点"), MotorPoint(30.01, 120.0, "终点"))).first()
        WebMotorGuide.simulationKmh = 60; WebMotorGuide.start(app, north, true)
        seconds(3)
        a.tap("暂停模拟"); seconds(1)
        // While paused, three more seconds must leave the remaining distance unchanged.
        val paused = WebMotorGuide.remaining
        seconds(3)
        assertEquals(paused, WebMotorGuide.remaining)
        // One tap on the speed button raises the simulation from 60 to 90 km/h, as the label
        // checked below confirms.
        a.tap("继续模拟"); a.tap("模拟速度：60 km/h"); seconds(2)
        val before = WebMotorGuide.remaining
        seconds(10)
        assertTrue(a.shows("网页摩托车模拟 · 90 km/h"))
        assertEquals(250.0, (before - WebMotorGuide.remaining).toDouble(), 30.0) // 90 km/h: 25 m a second
        // Sixty more seconds at 25 m/s cover about 1.5 km, more than the whole route, so the guide
        // must have arrived.
        seconds(60)
        assertTrue(WebMotorGuide.arrived)
        a.tap("退出导航"); seconds(1)
        assertTrue(!WebMotorGuide.arrived && a.shows("--")) // no guidance left on the page
    }

    @Test fun rideHistoryListsPreviewsExportsAndDeletes() {
        RideRecorder.start("导航", "回家")
        val now = System.currentTimeMillis()
        for (i in 0..3) RideRecorder.onFix(30.0 + i * 0.0005, 120.0, now - 30_000 + i * 5_000L, now, 5.0, 20.0)
        RideRecorder.stop()
        val a = Robolectric.buildActivity(RideHistoryActivity::class.java).setup().get()
        // The preview view is found by class name and its points are read through getPoints by
        // reflection; four points means all four fixes were kept.
        waitFor("history and preview") {
            (a.window.decorView.first { it.javaClass.simpleName == "RidePreview" }?.let { it.javaClass.getMethod("getPoints").invoke(it) as List<*> })?.size == 4
        }
        a.tap("导出 GPX")
        // Export asks for a save location with a create-document intent, and the test answers it
        // with a cache-file URI as a picker would.
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.action)
        val gpx = File(app.cacheDir, "home.gpx")
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(gpx)))
        waitFor("export") { gpx.exists() && gpx.readText().contains("</gpx>") }
        // There is one trkpt element for each recorded fix.
        assertEquals(4, Regex("<trkpt ").findAll(gpx.readText()).count())
        a.tap("删除")
        dialog().getButton(Dialog.BUTTON_POSITIVE).performClick()
        // The lookup by text fails until the empty-history label appears, so success means the
        // only ride is gone.
        waitFor("deleted") { runCatching { a.window.decorView.byText("还没有骑行轨迹") }.isSuccess }
    }

    @Test fun pairingRefusesASevenDigitCodeAndPairsWithAGoodOne() {
        // Port 0 lets the system pick a free port, which is read back later as screen.port.
        val screen = stubs.RoundScreen(port = 0, out = {}).awaitStart()
        try {
            ToooonyLink.disconnect()
            val a = Robolectric.buildActivity(ToooonyActivity::class.java).setup().get()
            val root = a.window.decorView
            a.tap("使用完整地址（高级）")
            val endpoint = root.first { it is EditText && it.hint.startsWith("例如") } as EditText
            // The advanced field takes a full WebSocket address that points at the local
            // RoundScreen.
            endpoint.setText("ws://127.0.0.1:${screen.port}/nav-link")
            (root.first { it is Switch } as Switch).isChecked = false
            val code = root.first { it is EditText && it.hint.startsWith("输入表盘") } as EditText
            code.setText("1234567")
            a.tap("连接表盘")
            // Seven digits are refused with an error on the field, and the link stays
            // disconnected.
            assertEquals("请输入完整的 8 位配对码", code.error)
            assertTrue(!ToooonyLink.isConnected)
            code.setText(screen.code)
            a.tap("连接表盘")
            waitFor("pairing") { ToooonyLink.isConnected }
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)) // the screen's 500 ms refresh
            // Once pairing succeeds, the pairing screen starts an activity with toooony_show_home
            // set.
            assertTrue(shadowOf(a).nextStartedActivity.getBooleanExtra("toooony_show_home", false))
        } finally { ToooonyLink.disconnect(); screen.stop() }
    }
}

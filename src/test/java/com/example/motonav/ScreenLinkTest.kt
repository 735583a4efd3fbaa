/*
 * Runs ToooonyLink and BleLink against a RoundScreen on a local socket. Before each test a freshly
 * paired screen is made, and after each test the link is disconnected and the screen stopped, even
 * on failure. The tests send through the link, then wait until the screen's printed log holds the
 * expected record. The assertions are therefore about what the screen received, not what the phone
 * meant to send.
 */
package com.example.motonav

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.RoundScreen

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ScreenLinkTest {
    private lateinit var screen: RoundScreen

    @Before fun pair() { screen = pairedScreen() }
    @After fun close() { ToooonyLink.disconnect(); screen.stop() }

    @Test fun pairsSendsGuidanceAndLinesThenResumesByToken() {
        // Status and diagnostics both report the paired state in words.
        assertTrue(ToooonyLink.status.startsWith("已配对"))
        assertTrue(ToooonyLink.diagnostics().contains("已配对"))
        // A clock line reaches the screen after pairing without being asked for.
        waitFor("clock line") { screen.saw("line #TIME,") }
        ToooonyLink.begin("web", "公司", true)
        ToooonyLink.guidance("web", "R", "中山路", 120, 900, 300, 30, true, false, 1L)
        // Raw lines sent through BleLink reach the screen as "line" records, alongside the
        // guidance message.
        BleLink.send("#v,30")
        waitFor("guidance") { screen.saw("nav-guidance") && screen.saw("line #v,30") }
        assertTrue(screen.printed.first { it.startsWith("nav-guidance") }.contains("中山路"))

        ToooonyLink.disconnect()
        // Disconnecting also clears coverSupported, which holds only while the screen is linked.
        assertFalse(ToooonyLink.isConnected || BleLink.coverSupported)
        // An empty code resumes with the token kept from pairing, as the screen's log confirms.
        ToooonyLink.connect("ws://127.0.0.1:${screen.port}/nav-link", "", false)
        waitFor("resume") { ToooonyLink.isConnected }
        assertTrue(screen.saw("paired by token"))
    }

    @Test fun aWrongCodeIsRefusedWithAMessage() {
        ToooonyLink.disconnect()
        ToooonyLink.connect("ws://127.0.0.1:${screen.port}/nav-link", "00000000", false)
        // A wrong code ends in a failure status, not an exception.
        waitFor("refusal") { ToooonyLink.status.startsWith("配对失败") }
        assertFalse(ToooonyLink.isConnected)
        ToooonyLink.forgetPairing()
        // Once the token is forgotten, an empty code has nothing to resume with, and connect
        // throws at once.
        try { ToooonyLink.connect("ws://127.0.0.1:${screen.port}/nav-link", "", false); error("resumed without a token") }
        catch (e: IllegalArgumentException) { assertTrue(e.message!!.contains("配对码")) }
    }

    @Test fun endingOneSourceLeavesTheOthersSession() {
        ToooonyLink.begin("web", "公司", false)
        // Ending the "sdk" source leaves the web session untouched.
        ToooonyLink.end("sdk", false)
        ToooonyLink.end("web", true)
        waitFor("nav-end") { screen.saw("nav-end") }
        // There is exactly one end message, and it names the web source.
        assertEquals(1, screen.printed.count { it.startsWith("nav-end") })
        assertTrue(screen.printed.first { it.startsWith("nav-end") }.contains("\"source\":\"web\""))
    }

    @Test fun bulkGoesInChunksAndStopsOnCancel() {
        BleLink.sendBulk(5, 1, ByteArray(50_000) { it.toByte() })
        // All 50 000 bytes reach the screen as one complete transfer.
        waitFor("bulk") { screen.saw("bulk channel=5 id=1 bytes=50000") }
        BleLink.sendBulk(6, 2, ByteArray(2_000_000))
        // Cancelling straight after a 2 MB send stops it before it completes.
        BleLink.cancelBulk(6)
        waitFor("cancel") { screen.saw("bulk-cancel channel=6") }
        // The short sleep gives chunks still in flight time to arrive before checking that none
        // completed the transfer.
        Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle()
        assertFalse(screen.saw("bulk channel=6"))
    }

    @Test fun screenLinesReachTheirHandlers() {
        assertTrue(BleLink.coverSupported)
        screen.sendLine("Z,N")
        // A line from the screen reaches its handler, which answers the screen and updates
        // MusicBridge.info.
        waitFor("music acknowledgement") { screen.saw("line #ZACK,5") }
        assertTrue(MusicBridge.info.contains("收到 N"))
    }
}

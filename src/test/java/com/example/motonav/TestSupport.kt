package com.example.motonav

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.ByteArrayOutputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.RoundScreen

/**
 * A 1200x1200 raster packet of frame 7 at (-300, 900) in one colour index: 1,440,000 pixels as
 * 5,313 runs of 271 (0xF? + 255) and one of 177 (0xF? + 161).
 */
fun rasterFrame(type: Int, index: Int): ByteArray {
    val o = ByteArrayOutputStream()
    fun u16(v: Int) { o.write(v and 0xff); o.write(v shr 8 and 0xff) }
    u16(7); u16(-300 and 0xffff); u16(-1 and 0xffff); u16(900); u16(0); u16(1200); u16(1200); u16(type)
    repeat(5_313) { o.write(0xf0 or index); o.write(255) }
    o.write(0xf0 or index); o.write(161)
    return o.toByteArray()
}

/** Drives the main looper until the condition holds (the link hands inbound packets to it). */
fun waitFor(what: String, seconds: Int = 20, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
    }
}

/** Starts the round-screen stand-in on a free port of this machine and pairs ToooonyLink with it. */
fun pairedScreen(): RoundScreen {
    val screen = RoundScreen(port = 0, out = {}).awaitStart()
    ToooonyLink.initialize(RuntimeEnvironment.getApplication())
    ToooonyLink.connect("ws://127.0.0.1:${screen.port}/nav-link", screen.code, false)
    waitFor("pairing") { ToooonyLink.isConnected && BleLink.crossSupported }
    return screen
}

fun RoundScreen.saw(prefix: String) = printed.any { it.startsWith(prefix) }

/** The first view under this one, itself included, that matches. */
fun View.first(match: (View) -> Boolean): View? {
    if (match(this)) return this
    if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).first(match)?.let { return it }
    return null
}

/** The view under this one showing exactly this text. */
fun View.byText(text: String): View = first { it is TextView && it.text.toString() == text } ?: error("no view shows \"$text\"")

/** The web stand-ins on this machine's port 443, started once for the test JVM. */
fun webStandIns() {
    try { stubs.WebStandIns.start() } catch (_: java.net.BindException) { /* already serving */ }
}

package com.example.motonav

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.RoundScreen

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

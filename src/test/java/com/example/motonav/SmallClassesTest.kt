/*
 * Tests for small helpers, each checked only through its visible results. Refl is driven against
 * the local Sdk class, and TextImage renders text into a packed bitmap. ToooonyEndpoint parses and
 * classifies screen addresses. A synthetic raster is encoded with the speed palette, and the
 * packet checker must accept it.
 */
package com.example.motonav

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SmallClassesTest {
    /**
     * Sdk is the target for Refl. select records its argument so the test can see the call went
     * through, fail always throws, and name returns a String so that callInt has a non-Int result
     * to reject.
     */
    class Sdk {
        var picked = ""
        fun select(id: Int): Boolean { picked = "int $id"; return true }
        fun fail(): Int = throw IllegalStateException()
        fun length(): Int = 42
        fun name(): String = "x"
        fun take(o: Any?): Any? = o
    }

    @Test fun reflMatchesExactlyAndNeverThrows() {
        val s = Sdk()
        assertEquals(false to null, Refl.call(s, "select", 7L)) // a Long is not narrowed
        assertEquals(true to true, Refl.call(s, "select", 7))
        assertEquals("int 7", s.picked)
        // A thrown exception, a null receiver and an unknown method name all come back as (false,
        // null) instead of propagating.
        assertEquals(false to null, Refl.call(s, "fail"))
        assertEquals(false to null, Refl.call(null, "length"))
        assertEquals(false to null, Refl.call(s, "missing"))
        // A null argument still succeeds and gives (true, null), because take returns it. Success
        // therefore shows only in the first element of the pair.
        assertEquals(true to null, Refl.call(s, "take", null))
        assertEquals(42, Refl.callInt(s, "length"))
        assertNull(Refl.callInt(s, "name"))
    }

    @Test fun textImageShrinksToFitAndDropsBlankText() {
        assertNull(TextImage.render("  \n ", 300, 30f, 18f))
        val wide = TextImage.render("下一路口右转进入中山路", 400, 40f, 18f)!!
        val narrow = TextImage.render("下一路口右转进入中山路", 160, 40f, 12f)!!
        // The narrow render must fit its 160-pixel limit and come out shorter than the wide one,
        // so the text is scaled down rather than clipped.
        assertTrue(narrow.w <= 160 && narrow.h < wide.h)
        // Rows are packed eight pixels per byte and rounded up. For example, w = 150 gives
        // (150+7)/8 = 19 bytes per row, times h.
        assertEquals((narrow.w + 7) / 8 * narrow.h, narrow.data.size)
        assertTrue(narrow.data.any { it.toInt() != 0 })
        // Even a very long road name at width 100 must not come out wider than 100.
        assertTrue(TextImage.render("很长很长很长很长很长很长很长很长的路名", 100, 24f, 20f)!!.w <= 100)
    }

    @Test fun endpointNormalizesIpsAndKeepsFullAddresses() {
        assertEquals("ws://10.31.0.221:8328/nav-link", ToooonyEndpoint.normalize(" 10.31.0.221 "))
        assertEquals("wss://watch.local:9000/x", ToooonyEndpoint.normalize("wss://watch.local:9000/x"))
        // The rejected inputs are: empty, only three octets, an octet over 255, an http scheme,
        // and a scheme with no host.
        for (bad in listOf("", "10.31.0", "300.1.1.1", "http://10.0.0.2/", "ws://"))
            assertThrows(IllegalArgumentException::class.java) { ToooonyEndpoint.normalize(bad) }
        assertTrue(ToooonyEndpoint.isLocal("192.168.4.1") && ToooonyEndpoint.isLocal("172.20.0.9"))
        assertFalse(ToooonyEndpoint.isLocal("8.8.8.8") || ToooonyEndpoint.isLocal("172.32.0.1"))
        assertTrue(ToooonyEndpoint.isLoopback("ws://127.0.0.1:8328/nav-link"))
        assertFalse(ToooonyEndpoint.isLoopback("ws://10.0.0.2:8328/nav-link"))
    }

    @Test fun speedStylePacketsPassTheScreensCheck() {
        val n = 1200
        // The raster is dark grey with a white (-1) band at columns 500..520, 21 pixels wide, in
        // every row.
        val raw = IntArray(n * n) { if (it % n in 500..520) -1 else 0xff202020.toInt() }
        // The packet checker is given the same first three values the encoder was given, so they
        // must round-trip through the packet.
        val packet = MapGeo.encodeRaster(3, -1200, 1200, n, n, 2000,
            MinimalRoadRaster.coverageIndices(raw, n), SpeedMapTint.palette())
        assertTrue(RasterPacket.valid(packet, 3, -1200, 1200))
        val p = SpeedMapTint.palette()
        // Index 0 maps to 0, and from index 1 to 15 each entry must differ from the one before it.
        assertEquals(0, p[0])
        assertTrue((2..15).all { p[it] != p[it - 1] })
    }
}

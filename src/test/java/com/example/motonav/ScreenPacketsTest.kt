/*
 * Checks the byte formats sent to the round screen, without Android. Palette packets are decoded
 * back into pixels with a local inflater and run-length reader. Raster frames are checked for
 * exact size, and a ViceRaster edge code is read from its bit fields. The clock line and map
 * refresh rules are checked against fixed inputs. Multi-byte fields are read little-endian through
 * u16.
 */
package com.example.motonav

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.zip.Inflater

/** The encoders and validators of what goes to the round screen. */
class ScreenPacketsTest {
    /**
     * Low byte first, so bytes 0x28, 0x00 read as 40.
     */
    private fun u16(b: ByteArray, p: Int) = (b[p].toInt() and 0xff) or ((b[p + 1].toInt() and 0xff) shl 8)

    /** Inflates and run-length decodes a 42-byte-header palette packet into palette indices. */
    private fun indices(b: ByteArray): IntArray {
        // The compressed body starts right after the 42-byte header.
        val inf = Inflater().apply { setInput(b, 42, b.size - 42) }
        // Bytes 38 to 41 hold the decoded length, low 16 bits first.
        val rle = ByteArray(u16(b, 38) or (u16(b, 40) shl 16)).also { inf.inflate(it) }
        val out = ArrayList<Int>()
        var p = 0
        while (p < rle.size) {
            val t = rle[p++].toInt() and 0xff
            // A high nibble of 15 means a long run of 16 plus the next byte; otherwise the run is
            // the nibble plus 1. For example, 0x3A gives four pixels of index 10, and 0xF2 0x05
            // gives 21 of index 2.
            val run = if (t shr 4 == 15) 16 + (rle[p++].toInt() and 0xff) else (t shr 4) + 1
            repeat(run) { out += t and 15 }
        }
        return out.toIntArray()
    }

    @Test fun palettePacketsRoundTripTheirPixels() {
        val w = 40; val h = 10
        // Every row has 25 red columns followed by 15 blue ones.
        val px = IntArray(w * h) { if (it % w < 25) 0xffff0000.toInt() else 0xff0000ff.toInt() }
        for (enc in listOf(CrossPacket.encode(px, w, h)!!.wireBytes, CoverPacket.encode(px, w, h)!!.wireBytes)) {
            assertEquals(w, u16(enc, 0)); assertEquals(h, u16(enc, 2))
            val idx = indices(enc)
            assertEquals(w * h, idx.size)
            // Palette entries are 16-bit colours starting at byte 6, two bytes per index.
            val red = u16(enc, 6 + 2 * idx[0]); val blue = u16(enc, 6 + 2 * idx[w - 1])
            // These are pure red and pure blue in RGB565.
            assertEquals(0xf800, red); assertEquals(0x001f, blue)
            assertTrue(idx.indices.all { idx[it] == if (it % w < 25) idx[0] else idx[w - 1] })
        }
        // A pixel array shorter than width times height gives null.
        assertNull(CrossPacket.encode(IntArray(3), 2, 2))
    }

    @Test fun rasterPacketsMustCoverTheSquareExactly() {
        val building = rasterFrame(0x47d0, 6)
        assertTrue(RasterPacket.valid(building, 7, -300, 900))
        assertFalse(RasterPacket.valid(building, 8, -300, 900))
        // One extra byte makes the frame invalid, because the size must match exactly.
        assertFalse(RasterPacket.valid(building + byteArrayOf(0), 7, -300, 900))
        assertFalse(RasterPacket.valid(rasterFrame(0x07d0, 6), 7, -300, 900)) // index 6 needs buildings
        val legacy = RasterPacket.forLegacy(building)
        assertTrue(RasterPacket.valid(legacy, 7, -300, 900))
        assertEquals(0xf2, legacy[16].toInt() and 0xff)
        assertEquals(255, legacy[17].toInt() and 0xff)
    }

    @Test fun anEdgeBetweenMaterials0And1SitsOnTheCellBorder() {
        // A 3x3 window whose right column is material 1: the edge lies half a cell right of the centre.
        val clean = byteArrayOf(0, 0, 1, 0, 0, 1, 0, 0, 1)
        val out = ViceRaster.append(ByteArray(0), clean, 3, 3, clean)
        // The codes follow a 12-byte header.
        val codes = ByteArray(512).also { Inflater().apply { setInput(out, 12, out.size - 12) }.inflate(it) }
        // The centre cell's code holds the material pair in bits 11 to 13 and the edge offset in
        // bits 6 to 10.
        val centre = u16(codes, 34)
        assertEquals(1, centre shr 11 and 7) // pair 0/1
        assertEquals(16 or 8, centre shr 6 and 0x1f) // offset -0.5
    }

    @Test fun clockLineCarriesSecondsAndOffset() {
        // Milliseconds are dropped: 1 700 000 000 999 ms becomes 1 700 000 000 s.
        assertEquals("#TIME,1700000000,28800", PhoneClockWire.encode(1_700_000_000_999L, 28_800))
        // A time just after the epoch is refused, and so is an offset of 60 000 s.
        assertNull(PhoneClockWire.encode(1_000L, 0))
        assertNull(PhoneClockWire.encode(1_700_000_000_000L, 60_000))
    }

    @Test fun mapRefreshesNearTheSquaresEdgeOrAheadOfIt() {
        assertFalse(MapCoveragePolicy.shouldRefresh(0.0, 0.0, 0f, 0, true, 10.0))
        // The centre needs no refresh, but a position 260 off on the first axis does.
        assertTrue(MapCoveragePolicy.shouldRefresh(260.0, 0.0, 0f, 0, true, 10.0))
        // At 160 on the second axis, a refresh happens only with heading 0, not with heading 180.
        assertFalse(MapCoveragePolicy.shouldRefresh(0.0, 160.0, 180f, 36, true, 10.0))
        assertTrue(MapCoveragePolicy.shouldRefresh(0.0, 160.0, 0f, 36, true, 10.0)) // heading north
        assertTrue(MapCoveragePolicy.shouldRefresh(520.0, 0.0, 0f, 0, false, 10.0))
        // The view radius grows with its argument, from about 401.7 at 0 to 634.2 at 200.
        assertArrayEquals(doubleArrayOf(401.7, 634.2), doubleArrayOf(MapCoveragePolicy.viewRadius(0), MapCoveragePolicy.viewRadius(200)), 0.1)
    }
}

/*
 * Checks that a byte packet is a complete run-length frame for the expected frame number and
 * position, and converts building frames to the plain header with colour indices 0..3.
 */
package com.example.motonav;

/** Validator for the device's 1200x1200 RLE raster packets. */
public final class RasterPacket {
    private static int u16(byte[] b, int p) { return (b[p] & 0xff) | ((b[p + 1] & 0xff) << 8); }
    private static int i32(byte[] b, int p) { return u16(b, p) | (u16(b, p + 2) << 16); }

    public static boolean valid(byte[] b, int frame, int x, int y) {
        // The header is little-endian: frame at 0, x and y as 32-bit values at 2 and 6, width and
        // height 1200 at 10 and 12, and a type word at 14 that must be one of three values.
        if (b.length < 17 || b.length > 480_000 || u16(b, 0) != frame
                || i32(b, 2) != x || i32(b, 6) != y
                || u16(b, 10) != 1200 || u16(b, 12) != 1200
                || !(u16(b, 14) == 0x07d0 || u16(b, 14) == 0x47d0 || u16(b, 14) == 0x87d0)
                || ((u16(b, 14) & 0x8000) != 0 && !hasPalette(b))) return false;
        int p = hasPalette(b) ? 48 : 16, pixels = 0;
        while (p < b.length && pixels < 1_440_000) {
            int token = b[p++] & 0xff;
            if ((token & 0x0f) > (hasPalette(b) ? 15 : (isBuilding(b) ? 7 : 3))) return false;
            // High nibble 0..14 gives a run of 1..15; nibble 15 reads the next byte for 16..271.
            // The low nibble is the colour index.
            int run = (token >> 4) + 1;
            if ((token >> 4) == 15) {
                if (p == b.length) return false;
                run = 16 + (b[p++] & 0xff);
            }
            if (run > 1_440_000 - pixels) return false;
            pixels += run;
        }
        // Needs exactly 1200 × 1200 pixels and no trailing bytes.
        return pixels == 1_440_000 && p == b.length;
    }

    public static boolean hasPalette(byte[] b) {
        return b.length >= 48 && (u16(b, 14) & 0x8000) != 0;
    }

    /** Building frames carry header 0x47d0 and no palette. */
    public static boolean isBuilding(byte[] b) {
        return b.length >= 16 && u16(b, 14) == 0x47d0;
    }

    /** Rewrites a building frame with the plain header and color indices limited to 0..3. */
    public static byte[] forLegacy(byte[] b) {
        if (!isBuilding(b)) return b;
        byte[] out = b.clone();
        out[14] = (byte) 0xd0; out[15] = 0x07; // plain header 0x07d0
        for (int p = 16; p < out.length;) {
            int token = out[p] & 0xff;
            // Indices above 3 keep only bit 1, so 6 becomes 2 and 5 becomes 0.
            if ((token & 0x0f) > 3) out[p] = (byte) ((token & 0xf0) | (token & 2));
            p += (token >>> 4) == 15 ? 2 : 1;
        }
        return out;
    }
}

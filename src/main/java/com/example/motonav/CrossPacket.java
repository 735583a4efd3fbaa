/*
 * Encodes an ARGB image into a compact palette packet. It builds a 16-colour palette from a coarse
 * colour histogram, maps every pixel to its nearest palette entry, run-length encodes the 4-bit
 * indices and deflates the result. The output starts with a 42-byte little-endian header: width,
 * height, flags, sixteen RGB565 palette entries and the uncompressed RLE length. The deflated
 * stream follows the header.
 */
package com.example.motonav;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.Deflater;

public final class CrossPacket {
    public static final int TYPE_CROSS = 5;
    public static final int FLAG_PALETTE = 0x8000;
    public static final int FLAG_DEFLATE = 0x2000;

    /**
     * Holds the packet dimensions next to the finished bytes. The array reference is stored as
     * passed.
     */
    public static final class Encoded {
        public final int width, height;
        public final byte[] wireBytes;
        public Encoded(int w, int h, byte[] d) { width = w; height = h; wireBytes = d; }
    }

    public static Encoded encode(int[] argbPixels, int width, int height) {
        // Returns null for null input or a non-positive size. An array shorter than width*height
        // is also rejected. Pixels beyond width*height are ignored.
        if (argbPixels == null || width <= 0 || height <= 0 || argbPixels.length < width * height) {
            return null;
        }

        int numPixels = width * height;

        // 1. 选 16 色调色板（用 RGB 像素直方图）
        int[] palette = selectPalette16(argbPixels, numPixels);

        // 2. Convert palette to RGB565 for wire.
        int[] p565 = new int[16];
        // The palette stays in 0xRRGGBB form for matching. Only the 565 copy goes into the header.
        for (int i = 0; i < 16; i++) {
            p565[i] = rgb888To565(palette[i]);
        }

        // 3. 逐像素找最近调色板色
        byte[] indices = new byte[numPixels];
        // Each index is 0..15, so it fits in the low nibble that the RLE step reads back with &
        // 0xF.
        for (int i = 0; i < numPixels; i++) {
            indices[i] = (byte) findNearestColor(argbPixels[i], palette);
        }

        // 4. RLE 编码
        ByteArrayOutputStream rleOut = new ByteArrayOutputStream(numPixels / 4 + 64);
        {
            // A run of 1..15 uses one byte, with run-1 in the high nibble and the index in the low
            // one. A run of 5 of index 3 gives 0x43. Longer runs write 0xF in the high nibble plus
            // a byte of run-16. A run of 20 of index 3 gives 0xF3, 0x04. A short run's high nibble
            // is at most 0xE, which keeps the two forms distinct. The 271 cap is 16+255, the
            // largest run the extra byte holds.
            int i = 0;
            while (i < numPixels) {
                int idx = indices[i] & 0xF;
                int run = 1;
                while (i + run < numPixels && run < 271 && (indices[i + run] & 0xF) == idx) run++;
                if (run <= 15) {
                    rleOut.write((((run - 1) & 0xF) << 4) | idx);
                } else {
                    rleOut.write(0xF0 | idx);
                    rleOut.write((run - 16) & 0xFF);
                }
                i += run;
            }
        }
        byte[] rleBytes = rleOut.toByteArray();

        // 5. Deflate 压缩 RLE 数据
        Deflater def = new Deflater(Deflater.BEST_COMPRESSION);
        // finish() must come before the loop so deflate() flushes everything and finished()
        // eventually turns true. The loop also stops if deflate() returns 0, so it cannot spin.
        // end() frees the native zlib state.
        def.setInput(rleBytes);
        def.finish();
        ByteArrayOutputStream defOut = new ByteArrayOutputStream(rleBytes.length);
        byte[] buf = new byte[1024];
        while (!def.finished()) {
            int n = def.deflate(buf);
            if (n > 0) defOut.write(buf, 0, n);
            else break;
        }
        def.end();
        byte[] deflated = defOut.toByteArray();

        // 6. 组装二进制
        ByteArrayOutputStream out = new ByteArrayOutputStream(deflated.length + 42);
        // Header size is 3*2 + 16*2 + 4 = 42 bytes, which is why the buffer is sized at
        // deflated.length + 42.
        writeU16(out, width);
        writeU16(out, height);
        writeU16(out, FLAG_PALETTE | FLAG_DEFLATE);
        for (int i = 0; i < 16; i++) writeU16(out, p565[i]);
        // The pre-deflate length tells a reader how large an output buffer to inflate into.
        writeI32(out, rleBytes.length);
        out.write(deflated, 0, deflated.length);

        return new Encoded(width, height, out.toByteArray());
    }

    // ---- helpers ----

    private static int rgb888To565(int argb) {
        // The channels are truncated, not rounded. For 0xFF8040, r 255>>3=31, g 128>>2=32 and b
        // 64>>3=8 give 31<<11 | 32<<5 | 8 = 0xFC08.
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        return (((r >> 3) & 0x1F) << 11) | (((g >> 2) & 0x3F) << 5) | ((b >> 3) & 0x1F);
    }

    /**
     * Alpha is ignored. The distance weights squared differences 2:4:3 for R:G:B. The maximum,
     * 9*255², fits in an int. The strict < keeps the lowest index on ties, which matters when
     * palette entries repeat.
     */
    private static int findNearestColor(int a, int[] ps) {
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int bestIdx = 0, bestD = Integer.MAX_VALUE;
        for (int i = 0; i < ps.length; i++) {
            int pr = (ps[i] >> 16) & 0xFF, pg = (ps[i] >> 8) & 0xFF, pb = ps[i] & 0xFF;
            int dr = ar - pr, dg = ag - pg, db = ab - pb;
            int d = 2 * dr * dr + 4 * dg * dg + 3 * db * db; // 视觉加权
            if (d < bestD) { bestD = d; bestIdx = i; }
        }
        return bestIdx;
    }

    private static int[] selectPalette16(int[] pixels, int n) {
        // 用 RGB 像素前 4 位做直方图
        int[] hist = new int[4096];
        // The step keeps the sample count between about 5000 and 9999 once n passes 5000; smaller
        // images are scanned in full. For n = 100000 the step is 20.
        int sampleStep = Math.max(1, n / 5000);
        for (int i = 0; i < n; i += sampleStep) {
            int p = pixels[i];
            // The top nibble of each channel (bits 20-23, 12-15, 4-7) forms a 12-bit bucket key,
            // hence 4096 buckets.
            int r = (p >> 20) & 0xF, g = (p >> 12) & 0xF, b = (p >> 4) & 0xF;
            hist[(r << 8) | (g << 4) | b]++;
        }
        // 取 top 16
        int[] topKeys = new int[16], topCounts = new int[16];
        Arrays.fill(topKeys, -1);
        // This is an insertion into a list sorted by count, largest first. The strict > keeps an
        // earlier key ahead on equal counts, and the shift drops the 16th entry.
        for (int k = 0; k < 4096; k++) {
            if (hist[k] == 0) continue;
            for (int i = 0; i < 16; i++) {
                if (hist[k] > topCounts[i]) {
                    for (int j = 15; j > i; j--) { topCounts[j] = topCounts[j - 1]; topKeys[j] = topKeys[j - 1]; }
                    topCounts[i] = hist[k]; topKeys[i] = k;
                    break;
                }
            }
        }
        int[] palette = new int[16];
        for (int i = 0; i < 16; i++) {
            if (topKeys[i] >= 0) {
                int k = topKeys[i];
                // Multiplying a nibble by 17 spreads 0..15 over 0..255, so 0xF becomes 255.
                int r = ((k >> 8) & 0xF) * 17, g = ((k >> 4) & 0xF) * 17, b = (k & 0xF) * 17;
                palette[i] = (r << 16) | (g << 8) | b;
            } else {
                // Unused slots become grey levels i*17; i=2 gives 0x222222. These can duplicate
                // histogram colours, and findNearestColor then prefers the lower index.
                palette[i] = i * 17 << 16 | i * 17 << 8 | i * 17; // 灰度填充
            }
        }
        return palette;
    }

    /**
     * Little-endian. Only the low 16 bits of v are written.
     */
    private static void writeU16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write((v >>> 8) & 0xFF);
    }

    private static void writeI32(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write((v >>> 8) & 0xFF);
        out.write((v >>> 16) & 0xFF);
        out.write((v >>> 24) & 0xFF);
    }

    private CrossPacket() {}
}

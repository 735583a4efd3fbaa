/*
 * Packs an ARGB image into a 16-colour, run-length coded, Deflate-compressed byte packet. encode
 * builds a palette from the most frequent 4-bit-per-channel colours and maps every pixel to its
 * nearest palette entry. It then run-length codes the indexes, deflates those runs and prefixes a
 * little-endian header of size, flags, RGB565 palette and uncompressed run length. The run format
 * matches the one BuildingContinuity decodes.
 */
package com.example.motonav;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.Deflater;

/** 将封面图像转为 16 色调色板 + RLE + Deflate 的线缆包。 */
public final class CoverPacket {

    public static final int TYPE_COVER = 6;
    public static final int FLAG_DEFLATE = 8192;
    public static final int FLAG_PALETTE = 32768;
    public static final int TARGET_SIZE = 180;

    /** 编码结果：宽高 + 完整 wireBytes（42B 头 + 压缩负载）。 */
    public static final class Encoded {
        public final int width, height;
        public final byte[] wireBytes;
        public Encoded(int w, int h, byte[] b) { width = w; height = h; wireBytes = b; }
    }

    private CoverPacket() {}

    /**
     * 量化为 16 色 → RLE → Deflate，构建完整 42B 帧头 + 负载。
     *
     * @param argb   ARGB 像素数组，行主序
     * @param w      宽度
     * @param h      高度
     * @return Encoded 或 null（数据非法）
     */
    public static Encoded encode(int[] argb, int w, int h) {
        // Null input, non-positive sizes or too few pixels yield null; array elements beyond w*h
        // are ignored.
        if (argb == null || w <= 0 || h <= 0 || argb.length < w * h) return null;

        int n = w * h;

        // ── Step 1: 从图像中选取 16 色调色板 ──
        int[] palRgb888 = selectPalette16(argb, n);
        int[] palRgb565 = new int[16];
        for (int i = 0; i < 16; i++) palRgb565[i] = rgb888To565(palRgb888[i]);

        // ── Step 2: 像素量化为调色板索引 ──
        byte[] idx = new byte[n];
        for (int i = 0; i < n; i++) {
            idx[i] = (byte) findNearestColor(argb[i], palRgb888);
        }

        // ── Step 3: RLE 编码 ──
        ByteArrayOutputStream rleOut = new ByteArrayOutputStream(n / 4 + 64);
        int pos = 0;
        while (pos < n) {
            int c = idx[pos] & 0xF;
            // Runs stop at 271, the longest the two-byte form holds, so longer stretches split
            // into several runs.
            int run = 1;
            while (pos + run < n && (idx[pos + run] & 0xF) == c && run < 255 + 16) run++;
            // Example: a run of 15 writes 0xE0|c, while a run of 20 writes 0xF0|c followed by 4,
            // and a reader adds 16 back.
            if (run <= 15) {
                rleOut.write((run - 1) << 4 | c);
            } else {
                rleOut.write(0xF0 | c);
                rleOut.write(run - 16);
            }
            pos += run;
        }
        byte[] rleBytes = rleOut.toByteArray();

        // ── Step 4: Deflate 压缩 ──
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(rleBytes);
        deflater.finish();
        ByteArrayOutputStream defOut = new ByteArrayOutputStream(rleBytes.length);
        byte[] buf = new byte[1024];
        while (!deflater.finished()) {
            int count = deflater.deflate(buf);
            // Stops if Deflate yields nothing, so the loop cannot spin forever.
            if (count <= 0) break;
            defOut.write(buf, 0, count);
        }
        // Frees the Deflater's native memory.
        deflater.end();
        byte[] compressed = defOut.toByteArray();

        // ── Step 5: 拼装线缆包（42B 帧头 + 负载）──
        ByteArrayOutputStream wire = new ByteArrayOutputStream(compressed.length + 42);
        // width, height
        writeU16(wire, w);
        writeU16(wire, h);
        // code
        writeU16(wire, FLAG_DEFLATE | FLAG_PALETTE);
        // palette (16 × u16 RGB565)
        for (int i = 0; i < 16; i++) writeU16(wire, palRgb565[i]);
        // originalLength (u32)
        writeI32(wire, rleBytes.length);
        // payload
        wire.write(compressed, 0, compressed.length);

        // The header holds 2+2+2 bytes, 32 palette bytes and a 4-byte length, 42 bytes in total,
        // before the compressed data; the length field holds the run-coded byte count, not the
        // pixel count.
        return new Encoded(w, h, wire.toByteArray());
    }

    /** RGB888 → RGB565 转换 */
    private static int rgb888To565(int c) {
        // Keeps the top 5, 6 and 5 bits of red, green and blue; 0xff8040 becomes 31<<11|32<<5|8,
        // which is 0xFC08.
        int r = (c >> 16) & 0xFF;
        int g = (c >> 8) & 0xFF;
        int b = c & 0xFF;
        return (r >> 3) << 11 | (g >> 2) << 5 | (b >> 3);
    }

    /** 在调色板中找到与给定颜色最接近的索引（加权平方距离）。 */
    private static int findNearestColor(int c, int[] palette) {
        // Alpha is ignored and ties keep the lower index; the largest distance, 9×255², fits in an
        // int.
        int r = (c >> 16) & 0xFF;
        int g = (c >> 8) & 0xFF;
        int b = c & 0xFF;
        int bestIdx = 0;
        int bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < palette.length; i++) {
            int pr = (palette[i] >> 16) & 0xFF;
            int pg = (palette[i] >> 8) & 0xFF;
            int pb = palette[i] & 0xFF;
            int dr = r - pr, dg = g - pg, db = b - pb;
            int dist = 2 * dr * dr + 4 * dg * dg + 3 * db * db;  // 人眼感知加权
            if (dist < bestDist) {
                bestDist = dist;
                bestIdx = i;
            }
        }
        return bestIdx;
    }

    /**
     * 从图像中选取 16 个最有代表性的颜色。
     *
     * 策略：4-bit-per-channel 均匀量化颜色桶，统计频率，取前 16 名。
     * 若不足 16 种颜色则用灰阶补齐。
     */
    private static int[] selectPalette16(int[] argb, int n) {
        // 4-bit per channel → 4096 possible colors (0..4095)
        int[] buckets = new int[4096];
        // A 180×180 image of 32400 pixels samples every 6th pixel, 5400 in all.
        int step = Math.max(1, n / 5000);  // 最多约 5000 个采样点
        for (int i = 0; i < n; i += step) {
            int c = argb[i];
            // The shift keeps red's top four bits, and the next two lines do the same for green
            // and blue.
            int r = (c >> 20) & 0xF;   // 4-bit R
            int g = (c >> 12) & 0xF;   // 4-bit G
            int b = (c >> 4) & 0xF;    // 4-bit B
            buckets[r << 8 | g << 4 | b]++;
        }
        // 取前 16 个最大频率的桶
        int[] topIdx = new int[16];
        int[] topVal = new int[16];
        Arrays.fill(topIdx, -1);
        for (int i = 0; i < 4096; i++) {
            if (buckets[i] == 0) continue;
            // Inserts into a list sorted by count; the strict > leaves equal counts in ascending
            // bucket order, and slots without a bucket keep -1.
            for (int j = 0; j < 16; j++) {
                if (buckets[i] > topVal[j]) {
                    for (int k = 15; k > j; k--) {
                        topVal[k] = topVal[k - 1];
                        topIdx[k] = topIdx[k - 1];
                    }
                    topVal[j] = buckets[i];
                    topIdx[j] = i;
                    break;
                }
            }
        }
        int[] palette = new int[16];
        for (int i = 0; i < 16; i++) {
            int key = topIdx[i];
            // Unfilled slots take grey i*17, which may repeat a colour already chosen.
            if (key >= 0) {
                // Multiplying by 17 maps nibble 15 to 255 and nibble 8 to 136.
                int r = ((key >> 8) & 0xF) * 17;        // 0..15 → 0..255
                int g = ((key >> 4) & 0xF) * 17;
                int b = (key & 0xF) * 17;
                palette[i] = r << 16 | g << 8 | b;
            } else {
                // 灰阶补齐
                palette[i] = (i * 17) << 16 | (i * 17) << 8 | (i * 17);
            }
        }
        return palette;
    }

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
}

/*
 * Carries building pixels from a previous raster packet into the current one. Both packets must
 * pass validation, be building packets and share their first header field. Their grids are shifted
 * by half the difference of their origin fields, and old building values fill current pixels that
 * hold 0 or 2. The result is re-encoded and revalidated, and any failure returns the current
 * bytes.
 */
package com.example.motonav;

import java.util.Arrays;

public final class BuildingContinuity {
    public static final class Result {
        public final byte[] bytes;
        public final boolean complete;
        public final int retained;
        Result(byte[] bytes, boolean complete, int retained) {
            this.bytes = bytes; this.complete = complete; this.retained = retained;
        }
    }

    private static final int SIZE = 1200;

    private BuildingContinuity() {}

    private static int readU16(byte[] bytes, int offset) {
        // Reads little-endian; readI32 joins two such halves, with the high half second.
        return (bytes[offset] & 255) | ((bytes[offset + 1] & 255) << 8);
    }

    private static int readI32(byte[] bytes, int offset) {
        return readU16(bytes, offset) | (readU16(bytes, offset + 2) << 16);
    }

    private static boolean valid(byte[] bytes) {
        // The length check requires 16 header bytes plus at least one payload byte.
        return bytes != null && bytes.length >= 17
                && RasterPacket.valid(bytes, readU16(bytes, 0), readI32(bytes, 2), readI32(bytes, 6));
    }

    static byte[] decode(byte[] bytes) {
        byte[] out = new byte[SIZE * SIZE];
        int target = 0;
        for (int source = 16; source < bytes.length; ) {
            int control = bytes[source++] & 255;
            // The high nibble is the run length minus one and the low nibble is the value; nibble
            // 15 adds a following byte, giving runs of 16 to 271. Control 0x35 writes four 5s.
            int count = 1 + (control >>> 4);
            if (count == 16) count += bytes[source++] & 255;
            Arrays.fill(out, target, target + count, (byte) (control & 15));
            target += count;
        }
        return out;
    }

    public static Result merge(byte[] currentBytes, byte[] previousBytes) {
        // complete depends on the current packet alone, even when merging is skipped.
        boolean complete = valid(currentBytes) && RasterPacket.isBuilding(currentBytes);
        Result unchanged = new Result(currentBytes, complete, 0);
        if (!valid(currentBytes) || !valid(previousBytes)
                || !RasterPacket.isBuilding(previousBytes)
                || readU16(currentBytes, 0) != readU16(previousBytes, 0)) return unchanged;
        long deltaX = (long) readI32(currentBytes, 2) - readI32(previousBytes, 2);
        long deltaY = (long) readI32(previousBytes, 6) - readI32(currentBytes, 6);
        // Halving rounds up: delta 3 gives shift 2 and delta -3 gives -1. Y is subtracted in the
        // reverse order from X.
        long shiftX = Math.floorDiv(deltaX + 1, 2), shiftY = Math.floorDiv(deltaY + 1, 2);
        if (shiftX <= -SIZE || shiftX >= SIZE || shiftY <= -SIZE || shiftY >= SIZE) return unchanged;
        byte[] current = decode(currentBytes);
        byte[] previous = decode(previousBytes);

        int retained = 0;
        // These bounds keep x+shiftX inside the grid; with shiftX 5, x runs from 0 to 1194 against
        // old x from 5 to 1199.
        int minX = (int) Math.max(0, -shiftX), maxX = (int) Math.min(SIZE, SIZE - shiftX);
        int minY = (int) Math.max(0, -shiftY), maxY = (int) Math.min(SIZE, SIZE - shiftY);
        for (int y = minY; y < maxY; y++) {
            int index = y * SIZE + minX, oldIndex = (int) ((y + shiftY) * (long) SIZE + minX + shiftX);
            for (int x = minX; x < maxX; x++, index++, oldIndex++) {
                int currentValue = current[index] & 255, oldValue = previous[oldIndex] & 255;
                if ((currentValue == 0 || currentValue == 2)
                        && oldValue >= 4 && oldValue <= 7) {
                    // Keeps the old low bit (the ROOF or OUTLINE choice) and the current pixel's
                    // bit 2, giving a value from 4 to 7.
                    current[index] = (byte) (4 | (oldValue & 1) | (currentValue & 2));
                    retained++;
                }
            }
        }
        // When nothing was copied, re-encoding is skipped.
        if (retained == 0) return unchanged;

        byte[] merged = MapGeo.INSTANCE.encodeRaster(readU16(currentBytes, 0), readI32(currentBytes, 2),
                readI32(currentBytes, 6), SIZE, SIZE, 18384, current, null);
        return valid(merged) ? new Result(merged, complete, retained) : unchanged;
    }
}

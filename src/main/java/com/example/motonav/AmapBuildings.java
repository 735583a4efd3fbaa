/*
 * Finds building footprints in a screenshot by marker colour and stamps them into a copy of a
 * terrain grid. apply flags marked pixels, flood-fills each 4-connected group, and keeps groups
 * whose size and box density fit a building. It then writes each kept pixel as OUTLINE when it
 * touches the image border or a non-building pixel, else ROOF.
 */
package com.example.motonav;

public final class AmapBuildings {
    public static final int FLAG = 16384, ROOF = 4, OUTLINE = 5;
    private AmapBuildings() {}
    public static final class Result {
        public final byte[] pixels; public final int buildings, roofPixels;
        Result(byte[] pixels, int buildings, int roofPixels) { this.pixels = pixels; this.buildings = buildings; this.roofPixels = roofPixels; }
    }
    /**
     * Red and blue must both reach 140 and green must stay under half the smaller of them;
     * 0xffff00ff passes, while 0xfff8f9fa fails on green.
     */
    public static boolean marked(int color) {
        int r = color >>> 16 & 255, g = color >>> 8 & 255, b = color & 255;
        return r >= 140 && b >= 140 && g * 2 < Math.min(r, b);
    }
    public static Result apply(int[] argb, byte[] terrain, int width, int height) {
        if (width <= 0 || height <= 0 || (long) width * height != argb.length || argb.length != terrain.length)
            throw new IllegalArgumentException("楼块图尺寸不一致");
        // State codes: 0 is unmarked, 1 is marked and unvisited, and 2 is queued in the current
        // fill.
        byte[] state = new byte[argb.length]; int total = 0;
        for (int i = 0; i < argb.length; i++) if (marked(argb[i])) { state[i] = 1; total++; }
        // When over half the image is marked, it is rejected before any filling starts.
        if (total > argb.length / 2) throw new IllegalArgumentException("建筑图层覆盖异常，保留当前地图");
        // The queue restarts at 0 for each group, so sizing it to the whole image means it can
        // never overflow.
        int[] queue = new int[argb.length]; int buildings = 0;
        for (int start = 0; start < state.length; start++) {
            if (state[start] != 1) continue;
            int tail = 0, head = 0, minX = start % width, maxX = minX, minY = start / width, maxY = minY;
            queue[tail++] = start; state[start] = 2;
            while (head < tail) {
                int current = queue[head++], x = current % width, y = current / width;
                minX = Math.min(minX, x); maxX = Math.max(maxX, x); minY = Math.min(minY, y); maxY = Math.max(maxY, y);
                if (x > 0 && state[current - 1] == 1) { state[current - 1] = 2; queue[tail++] = current - 1; }
                if (x + 1 < width && state[current + 1] == 1) { state[current + 1] = 2; queue[tail++] = current + 1; }
                if (y > 0 && state[current - width] == 1) { state[current - width] = 2; queue[tail++] = current - width; }
                if (y + 1 < height && state[current + width] == 1) { state[current + width] = 2; queue[tail++] = current + width; }
            }
            int boxWidth = maxX - minX + 1, boxHeight = maxY - minY + 1;
            // Example: a group spanning a 10×10 box needs at least 13 pixels, because tail*8 must
            // reach 100; groups under 6 pixels or over an eighth of the image fail.
            boolean real = tail >= 6 && tail <= argb.length / 8 && boxWidth >= 2 && boxHeight >= 2 && tail * 8L >= (long) boxWidth * boxHeight;
            if (real) buildings++;
            // 3 = accepted building component, 4 = rejected component
            for (int i = 0; i < tail; i++) state[queue[i]] = (byte) (real ? 3 : 4);
        }
        byte[] result = terrain.clone(); int roof = 0;
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            int i = y * width + x; if (state[i] != 3 || terrain[i] != 0 && terrain[i] != 2) continue;
            // Border tests come first, so short-circuiting keeps neighbour indexes inside the
            // array.
            boolean edge = x == 0 || x + 1 == width || y == 0 || y + 1 == height || state[i - 1] != 3 || state[i + 1] != 3 || state[i - width] != 3 || state[i + width] != 3;
            // Keeping terrain bit 2 gives 4 or 5 over terrain 0 and 6 or 7 over terrain 2; roof
            // counts outline and roof pixels alike.
            result[i] = (byte) ((edge ? OUTLINE : ROOF) | terrain[i] & 2);
            roof++;
        }
        return new Result(result, buildings, roof);
    }
}

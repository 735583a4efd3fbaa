/*
 * Turns two same-size captures into a mask, written in place into withBuildings. A pixel whose
 * largest channel difference is 4 or more becomes 0xffff00ff, which AmapBuildings.marked accepts;
 * any other pixel becomes 0xfff8f9fa, which it rejects. A size mismatch or alpha under 250 throws.
 */
package com.example.motonav;

public final class BuildingDifference {
    private BuildingDifference() {}

    public static void mark(int[] withoutBuildings, int[] withBuildings) {
        if (withoutBuildings.length != withBuildings.length)
            throw new IllegalArgumentException("楼块取图尺寸发生变化");
        for (int i = 0; i < withBuildings.length; i++) {
            int before = withoutBuildings[i], after = withBuildings[i];
            if (before >>> 24 < 250 || after >>> 24 < 250)
                throw new IllegalArgumentException("楼块图层仍有透明区域");
            int delta = Math.max(Math.abs((before >>> 16 & 255) - (after >>> 16 & 255)),
                    Math.max(Math.abs((before >>> 8 & 255) - (after >>> 8 & 255)),
                            Math.abs((before & 255) - (after & 255))));
            withBuildings[i] = delta >= 4 ? 0xffff00ff : 0xfff8f9fa;
        }
    }
}

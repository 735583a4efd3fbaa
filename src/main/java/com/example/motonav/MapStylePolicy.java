/*
 * Names the selectable map styles and maps each one to a cache key and to whether it needs a
 * basemap.
 */
package com.example.motonav;

public final class MapStylePolicy {
    public static final int VICE_CITY = 1;
    public static final int DRAGON_RADAR = 11;
    public static final int TOOOONY_BABY = 13;

    public static final int ORIGINAL = 0;
    public static final int ORIGINAL_NIGHT = 12;
    public static final int MINIMAL = 5;

    /**
     * ORIGINAL_NIGHT is not among the valid styles, although isOriginal accepts it.
     */
    public static boolean isValid(int style) {
        return style == ORIGINAL || style == VICE_CITY || style == MINIMAL
                || style == DRAGON_RADAR || style == TOOOONY_BABY;
    }

    public static boolean isOriginal(int style) {
        return style == ORIGINAL || style == ORIGINAL_NIGHT;
    }

    /**
     * Values isValid rejects fall back to VICE_CITY.
     */
    public static int normalize(int style) {
        return isValid(style) ? style : VICE_CITY;
    }

    public static String cacheKey(int style, boolean buildings3d) {
        if (style == TOOOONY_BABY) return "amap-speed-black-v4";
        if (style == ORIGINAL) return "amap-original-v1";
        if (style == MINIMAL) return "amap-roads-only-v1";
        // Styles without a dedicated key share one of two keys, chosen by buildings3d.
        return buildings3d ? "amap-buildings-v1" : "amap-sdk-v3";
    }

    /**
     * Only DRAGON_RADAR goes without a basemap.
     */
    public static boolean usesBasemap(int style) {
        return style != DRAGON_RADAR;
    }

    public static boolean usesAmapCapture(int style) {
        return usesBasemap(style);
    }

    private MapStylePolicy() {}
}

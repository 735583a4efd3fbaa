/*
 * Holds one shared luminance constant in a class that cannot be instantiated.
 */
package com.example.motonav;

public final class AmapRasterColors {
    public static final int ROAD_REFERENCE_LUM = 248;

    private AmapRasterColors() {}
}

/*
 * Fixes the map provider and derives its use from style alone.
 */
package com.example.motonav;

public final class MapProviderPolicy {
    public static int normalize(int provider) {
        // Returns 3 for every input.
        return 3;
    }

    /**
     * provider is not consulted; the result follows MapStylePolicy.usesBasemap.
     */
    public static boolean usesAmap(int provider, int style) {
        return MapStylePolicy.usesBasemap(style);
    }

    private MapProviderPolicy() {}
}

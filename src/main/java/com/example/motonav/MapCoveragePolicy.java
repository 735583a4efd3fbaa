/*
 * Decides when the rider has moved far enough from the centre of the prepared map square that a
 * new map should be loaded. viewRadius sets how much of the square the visible view needs at a
 * given speed. shouldRefresh checks both the current offset and the offset projected forward along
 * the heading.
 */
package com.example.motonav;

public final class MapCoveragePolicy {
    public static double viewRadius(int speedKmh) {
        // The scale falls with speed and is clamped to [0.38, 0.60]. At 0 km/h the result is
        // 241/0.60 ≈ 401.7. From about 78 km/h on, it is 241/0.38 ≈ 634.2.
        double speedUnit = 0.85 - Math.max(0, speedKmh) * 0.006;
        double scale = Math.max(0.38, Math.min(0.60, speedUnit));
        return 241 / scale;
    }

    public static boolean shouldRefresh(double offsetEast, double offsetNorth, float headingDegrees,
                                        int speedKmh, boolean compactMessaging, double prepareSeconds) {
        // The half size defaults to 700 in compact mode and 1200 otherwise.
        return shouldRefresh(offsetEast, offsetNorth, headingDegrees, speedKmh,
                compactMessaging, prepareSeconds, compactMessaging ? 700 : 1_200);
    }

    public static boolean shouldRefresh(double offsetEast, double offsetNorth, float headingDegrees,
                                        int speedKmh, boolean compactMessaging, double prepareSeconds,
                                        double halfNorthSize) {
        // Outside compact mode the largest view, at 150 km/h, is assumed regardless of actual
        // speed.
        double renderHalfSize = compactMessaging ? viewRadius(speedKmh) : viewRadius(150);
        double edgeMargin = 50;
        // Compact at 0 km/h gives 700-401.7-50 ≈ 248. Non-compact gives 1200-634.2-50 ≈ 516.
        double coveredHalfSize = halfNorthSize - renderHalfSize - edgeMargin;
        // This is metres travelled in the clamped 1..60 s preparation window; 36 km/h over 10 s is
        // 100 m.
        double displacement = Math.max(0, speedKmh) / 3.6
                * Math.max(1, Math.min(60, prepareSeconds));
        // A heading of 0° points north (cos) and 90° points east (sin).
        double radians = Math.toRadians(headingDegrees);
        double futureEast = offsetEast + Math.sin(radians) * displacement;
        double futureNorth = offsetNorth + Math.cos(radians) * displacement;
        // The square edge is tested with the larger absolute offset, not Euclidean distance.
        return Math.max(Math.abs(offsetEast), Math.abs(offsetNorth)) >= coveredHalfSize
                || Math.max(Math.abs(futureEast), Math.abs(futureNorth)) >= coveredHalfSize;
    }

    private MapCoveragePolicy() {}
}

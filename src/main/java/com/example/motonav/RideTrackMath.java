/*
 * Normalizes fix timestamps and measures great-circle distance for ride recording. Gate remembers
 * the last accepted fix and classifies each new one against it, so offer must be called in arrival
 * order on one instance.
 */
package com.example.motonav;

/** Pure timestamp and distance rules for recorded ride tracks. */
public final class RideTrackMath {
    /** Small stamps are taken as seconds; a missing stamp falls back to the received time. */
    public static long timestamp(long fixTime, long fallbackMillis) {
        if (fixTime <= 0) return fallbackMillis;
        // Values under 100,000,000,000 are read as seconds, so 1_000 becomes 1_000_000, while
        // millisecond stamps pass through unchanged.
        return fixTime < 100_000_000_000L ? fixTime * 1000L : fixTime;
    }

    public static boolean valid(double latitude, double longitude) {
        return Double.isFinite(latitude) && Double.isFinite(longitude)
                && Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180
                && !(latitude == 0 && longitude == 0);
    }

    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        final double radius = 6_371_000.0;
        double phi1 = Math.toRadians(lat1), phi2 = Math.toRadians(lat2);
        double dPhi = Math.toRadians(lat2 - lat1), dLambda = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
                + Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
        // Haversine on a 6,371 km sphere; clamping a to 0..1 stops rounding from giving a NaN
        // square root.
        return radius * 2 * Math.atan2(Math.sqrt(Math.min(1.0, a)),
                Math.sqrt(Math.max(0.0, 1.0 - a)));
    }

    /**
     * Filters fixes: 0 drops the fix, 1 extends the track by {@code addedMeters},
     * 2 starts a new segment after the first fix or an implausible jump.
     */
    public static final class Gate {
        private long time;
        private double lat;
        private double lng;
        public double addedMeters;

        public int offer(double latitude, double longitude, long fixTime, long nowMillis,
                         double accuracyMeters) {
            addedMeters = 0;
            long candidate = timestamp(fixTime, nowMillis);
            // Drops fixes whose stamp is more than a minute from the receive time.
            if (!valid(latitude, longitude) || !Double.isFinite(accuracyMeters)
                    || accuracyMeters < 0 || accuracyMeters > 80
                    || Math.abs(candidate - nowMillis) > 60_000 || candidate <= 0) return 0;
            if (time <= 0) {
                time = candidate; lat = latitude; lng = longitude; return 2;
            }
            long elapsed = candidate - time;
            if (elapsed < 2_000) return 0;
            double delta = distance(lat, lng, latitude, longitude);
            // The jump limit is 90 per second plus 100: after 10 s a move over 1,000 starts a new
            // segment, as does any gap over two minutes.
            if (elapsed > 120_000 || delta > elapsed / 1000.0 * 90 + 100) {
                time = candidate; lat = latitude; lng = longitude; return 2;
            }
            if (delta < 5 && elapsed < 30_000) return 0;
            // Getting here with under 5 means at least 30 s passed, so the anchor time is
            // refreshed while nothing is added.
            addedMeters = delta >= 5 ? delta : 0;
            time = candidate; lat = latitude; lng = longitude; return 1;
        }
    }
}

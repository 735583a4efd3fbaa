/*
 * Decides when a running cruise has been stationary for TIMEOUT_MS, fed by location fixes. start
 * and stop bracket a session. onFix discards out-of-order or implausible fixes and keeps an anchor
 * position plus the time the current stationary interval began. Moving at MOVING_KMH or more,
 * drifting beyond the anchor tolerance, a gap above MAX_FIX_GAP_MS or an invalid fix all restart
 * the interval. shouldStop is polled with the current clock and also demands a recent fix. There
 * is no locking, so all calls share these fields unguarded.
 */
package com.example.motonav;

final class CruiseIdleTimer {
    static final long TIMEOUT_MS = 10 * 60 * 1000L;
    static final long MAX_FIX_GAP_MS = 15_000L;

    private static final double MOVING_KMH = 3.0;

    private long startedAt;
    /**
     * -1 means no stationary interval is in progress.
     */
    private long stationarySince = -1L;
    private long lastFixAt = -1L;
    private boolean running;
    /**
     * Holds the fix's own timestamp; 0 means none has been seen since start or stop.
     */
    private long lastFixStamp;
    private double anchorLat = Double.NaN;
    private double anchorLng = Double.NaN;
    /**
     * The anchor is the position the stationary distance is measured from. NaN latitude means no
     * anchor.
     */
    private double anchorAccuracy;

    void start(long now) {
        running = true;
        startedAt = now;
        lastFixStamp = 0L;
        clearInterval();
    }

    void stop() {
        running = false;
        clearInterval();
        lastFixStamp = 0L;
    }

    private void clearInterval() {
        stationarySince = lastFixAt = -1L;
        anchorLat = anchorLng = Double.NaN;
    }

    void onFix(long receivedAt, long fixTime, double speedKmh, double latitude, double longitude, double accuracyMeters) {
        // Fixes received before start or earlier than the last accepted one are dropped without
        // touching state.
        if (!running || receivedAt < startedAt || receivedAt < lastFixAt) return;
        // The ordering check only applies when both timestamps are positive. Fixes without a
        // timestamp pass.
        if (fixTime > 0 && lastFixStamp > 0 && fixTime <= lastFixStamp) return;
        if (!Double.isFinite(speedKmh) || speedKmh < 0
                || !Double.isFinite(latitude) || Math.abs(latitude) > 90
                || !Double.isFinite(longitude) || Math.abs(longitude) > 180
                || !Double.isFinite(accuracyMeters) || accuracyMeters < 0 || accuracyMeters > 50) {
            // Invalid fixes do not meet the movement threshold, but an explicitly
            // low-accuracy location is not reliable evidence of stopping either.
            clearInterval();
            // The rejected fix does not update lastFixAt, so timing continues from the last good
            // fix.
            return;
        }
        // A gap longer than 15 s restarts the interval, so stationary time is never counted across
        // a blackout.
        if (lastFixAt >= 0 && receivedAt - lastFixAt > MAX_FIX_GAP_MS) clearInterval();
        lastFixAt = receivedAt;
        if (fixTime > 0) lastFixStamp = fixTime;
        // An accuracy of 0 is treated as 15 m.
        double accuracy = accuracyMeters > 0 ? accuracyMeters : 15;
        if (speedKmh >= MOVING_KMH) {
            stationarySince = -1L;
            anchorLat = latitude;
            anchorLng = longitude;
            anchorAccuracy = accuracy;
            return;
        }
        // A slow fix with no anchor becomes the anchor. Otherwise the fix restarts the interval
        // when it lies at least max(25, 2*max(accuracies)) metres away; accuracies of 10 and 20
        // give 40 m.
        if (Double.isNaN(anchorLat)) {
            anchorLat = latitude;
            anchorLng = longitude;
            anchorAccuracy = accuracy;
        } else if (distanceMeters(anchorLat, anchorLng, latitude, longitude) >= Math.max(25, 2 * Math.max(anchorAccuracy, accuracy))) {
            stationarySince = -1L;
            anchorLat = latitude;
            anchorLng = longitude;
            anchorAccuracy = accuracy;
            return;
        }
        // The start is set only once, so the clock keeps running through later slow fixes near the
        // anchor.
        if (stationarySince < 0) stationarySince = receivedAt;
    }

    boolean shouldStop(long now) {
        // A stale last fix, or a clock earlier than it, blocks the stop even after ten quiet
        // minutes.
        return running && stationarySince >= 0
                && lastFixAt >= 0
                && now >= lastFixAt
                && now - lastFixAt <= MAX_FIX_GAP_MS
                && now - stationarySince >= TIMEOUT_MS;
    }

    private static double distanceMeters(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude) {
        double dLat = Math.toRadians(toLatitude - fromLatitude);
        double dLng = Math.toRadians(toLongitude - fromLongitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(fromLatitude)) * Math.cos(Math.toRadians(toLatitude))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Haversine distance on a 6,371 km sphere. Clamping a to [0,1] keeps sqrt and asin defined
        // despite rounding.
        return 6_371_000D * 2D * Math.asin(Math.sqrt(Math.min(1D, Math.max(0D, a))));
    }
}

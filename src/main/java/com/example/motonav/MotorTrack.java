/*
 * Snaps each accepted GNSS fix onto a fixed route polyline and reports distance along it. The
 * constructor copies the points and builds cumulative segment lengths, which at, project and
 * update all index into. update holds state between calls: it narrows project's search to a window
 * around the last progress and only moves progress forward. The elapsed gap between calls drives
 * rejection and the window size, so fixes must come in increasing elapsed time. Off-route and
 * arrival flags come from counters of consecutive fixes.
 */
package com.example.motonav;

/** Map-matches a noisy GNSS stream to a fixed polyline while keeping progress monotonic. */
public final class MotorTrack {
    public final double[][] points;
    public final double[] cum;
    public final double total;

    /**
     * Only ever raised: off-road fixes leave it alone and on-road fixes keep the larger of it and
     * the new match.
     */
    private double progress;
    /**
     * Stays -1 until a fix is accepted, which is what lets update search the whole route for the
     * first fix.
     */
    private long lastAt = -1L;
    private double lastLat;
    private double lastLng;
    private int offCount;
    private int arrivalCount;
    private long nearSince;
    /**
     * Set only after a fix is seen clearly away from the end, so a ride that starts at the
     * destination does not arrive at once; neither this nor arrived is cleared here.
     */
    private boolean arrivalArmed;
    private boolean arrived;

    public MotorTrack(double[][] pts) {
        if (pts.length < 2) throw new IllegalArgumentException("路线坐标不足");
        points = new double[pts.length][2];
        cum = new double[pts.length];
        for (int i = 0; i < pts.length; i++) {
            if (!valid(pts[i][0], pts[i][1])) throw new IllegalArgumentException("路线坐标无效");
            points[i] = pts[i].clone();
            if (i > 0) cum[i] = cum[i - 1] + distance(pts[i - 1][0], pts[i - 1][1], pts[i][0], pts[i][1]);
        }
        total = cum[cum.length - 1];
        if (total < 3 || total > 5_000_000) throw new IllegalArgumentException("路线长度无效");
    }

    public static boolean valid(double lat, double lng) {
        return Double.isFinite(lat) && Double.isFinite(lng)
                && lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180;
    }

    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dx = (lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) * 0.5)) * 111_320.0;
        double dy = (lat2 - lat1) * 111_320.0;
        return Math.hypot(dx, dy);
    }

    public static float bearing(double lat1, double lon1, double lat2, double lon2) {
        double dLon = (lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) * 0.5));
        double dLat = lat2 - lat1;
        return (float) ((Math.toDegrees(Math.atan2(dLon, dLat)) + 360.0) % 360.0);
    }

    public double[] at(double progress) {
        double target = Math.max(0, Math.min(total, progress));
        // Walks to the first vertex whose cumulative distance reaches the target: with cum 0, 100,
        // 250 and progress 175, i stops at 2 and t is 75 / 150 = 0.5.
        int i = 1;
        while (i < cum.length - 1 && cum[i] < target) i++;
        double seg = cum[i] - cum[i - 1];
        double t = seg > 0 ? (target - cum[i - 1]) / seg : 0;
        return new double[]{
                points[i - 1][0] + (points[i][0] - points[i - 1][0]) * t,
                points[i - 1][1] + (points[i][1] - points[i - 1][1]) * t
        };
    }

    public double nearestProgress(double lat, double lng) {
        return project(lat, lng, 0, total, Double.NaN)[0];
    }

    /** Returns a monotonic progress result, or {@code null} for rejected implausible input. */
    public Match update(double lat, double lng, double accuracy, double speedMps, long elapsedMs) {
        // Rejecting here resets the arrival dwell but leaves lastAt alone, so fixes under 400 ms
        // apart are measured against the last accepted fix.
        if (!valid(lat, lng) || !Double.isFinite(accuracy) || accuracy < 0 || accuracy > 50
                || elapsedMs < 0 || (lastAt >= 0 && elapsedMs - lastAt < 400)) {
            arrivalCount = 0; nearSince = 0L; return null;
        }
        if (lastAt >= 0 && elapsedMs - lastAt > 4_000) { arrivalCount = 0; nearSince = 0L; }
        double min = 0, max = total, preferred = Double.NaN;
        if (lastAt >= 0) {
            // With a 1 s gap and accuracy 10, plausible is 80, a jump over 100 is rejected before
            // any state changes, and advance is min(80, max(100, gps + 55)) = 80, so the search
            // window is progress - 80 to progress + 80.
            double sec = Math.min(30.0, (elapsedMs - lastAt) / 1000.0);
            double gps = distance(lastLat, lastLng, lat, lng);
            double plausible = Math.min(2_500.0, Math.max(80.0, 75.0 * sec));
            if (gps > plausible + accuracy * 2.0) return null;
            double advance = Math.min(plausible, Math.max(100.0, accuracy * 2.0 + gps + 35.0));
            min = Math.max(0, progress - 80);
            max = Math.min(total, progress + advance);
            preferred = progress;
        } else if (distance(lat, lng, points[0][0], points[0][1]) < 100) {
            // A first fix within 100 of the route start may only match the first 300, so it cannot
            // snap to a later stretch that passes nearby.
            max = Math.min(total, 300);
        }
        double[] match = project(lat, lng, min, max, preferred);
        // The fix becomes the reference for the next jump check even if it turns out to be
        // off-road.
        lastAt = elapsedMs; lastLat = lat; lastLng = lng;
        // A fix too far from the road keeps the last credible progress instead of moving it.
        double offroadLimit = Math.max(55.0, 1.5 * accuracy);
        if (match[1] > offroadLimit) {
            offCount++;
            arrivalCount = 0;
            nearSince = 0L;
        }
        else { offCount = 0; progress = Math.max(progress, match[0]); }
        double left = Math.max(0, total - progress);
        double gpsEnd = distance(lat, lng, points[points.length - 1][0], points[points.length - 1][1]);
        boolean confidentNearEnd = match[1] <= 30 && left <= 30 && gpsEnd <= 30;
        // Arming needs a matched fix more than min(60, 60% of the route) short of the end by
        // progress and over 35 from the end point; for a route of 50 that threshold is 30.
        if (left > Math.min(60, total * 0.6) && gpsEnd > 35 && match[1] <= offroadLimit) arrivalArmed = true;
        boolean stoppedNearEnd = arrivalArmed && accuracy <= 25 && confidentNearEnd;
        if (stoppedNearEnd) {
            // Post-increment makes the first qualifying fix record nearSince; arrival then needs
            // three fixes spanning 2 s, which matters because fixes can be only 400 ms apart.
            if (arrivalCount++ == 0) nearSince = elapsedMs;
            if (arrivalCount >= 3 && elapsedMs - nearSince >= 2_000) arrived = true;
        } else { arrivalCount = 0; nearSince = 0L; }
        return new Match(progress, match[1], match[2], match[3], left, gpsEnd,
                offCount >= 3, arrived);
    }

    /**
     * Returns progress, offset, matched latitude and longitude. If no segment overlaps the window
     * it returns min with an infinite offset, which update counts as off-road.
     */
    private double[] project(double lat, double lng, double min, double max, double preferred) {
        double best = Double.POSITIVE_INFINITY;
        double bestScore = Double.POSITIVE_INFINITY;
        double bestP = min, bestLat = lat, bestLng = lng;
        double kLon = Math.cos(Math.toRadians(lat));
        for (int i = 1; i < points.length; i++) {
            if (cum[i] < min || cum[i - 1] > max || cum[i] - cum[i - 1] < 0.01) continue;
            double ax = (points[i - 1][1] - lng) * 111_320.0 * kLon;
            double ay = (points[i - 1][0] - lat) * 111_320.0;
            double bx = (points[i][1] - points[i - 1][1]) * 111_320.0 * kLon;
            double by = (points[i][0] - points[i - 1][0]) * 111_320.0;
            // Vector a runs from the fix to the segment start and b along the segment, so
            // -(a·b)/|b|² is the perpendicular foot, clamped to the segment and then to the
            // window's part of it.
            double u = Math.max(0.0, Math.min(1.0, -(ax * bx + ay * by) / (bx * bx + by * by)));
            double minU = Math.max(0.0, (min - cum[i - 1]) / (cum[i] - cum[i - 1]));
            double maxU = Math.min(1.0, (max - cum[i - 1]) / (cum[i] - cum[i - 1]));
            u = Math.max(minU, Math.min(maxU, u));
            double d = Math.hypot(ax + bx * u, ay + by * u);
            double p = cum[i - 1] + u * (cum[i] - cum[i - 1]);
            // Each unit away from the preferred progress adds 0.015, so a match 100 further along
            // must be 1.5 closer to win.
            double penalty = Double.isNaN(preferred) ? 0 : Math.abs(p - preferred) * 0.015;
            double score = d + penalty;
            if (score < bestScore) {
                best = d; bestScore = score; bestP = p;
                bestLat = points[i - 1][0] + (points[i][0] - points[i - 1][0]) * u;
                bestLng = points[i - 1][1] + (points[i][1] - points[i - 1][1]) * u;
            }
        }
        return new double[]{bestP, best, bestLat, bestLng};
    }

    public static final class Match {
        public final double progress, offset, lat, lng, remaining, endDistance;
        public final boolean offRoute, arrived;
        Match(double p, double o, double la, double lg, double r, double e,
              boolean off, boolean arr) {
            progress = p; offset = o; lat = la; lng = lg; remaining = r; endDistance = e;
            offRoute = off; arrived = arr;
        }
    }
}

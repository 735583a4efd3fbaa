/*
 * Samples a planar route into nodes every STEP and projects positions back onto it. at bisects the
 * cumulative lengths built in the constructor, progress maps a point to a distance along the route
 * near a previous value, and target turns a progress into the index of a node ahead.
 */
package com.example.motonav;

import java.util.ArrayList;
import java.util.List;

public final class RouteMapPlan {
    public static final double STEP = 600.0, HALF = 1_200.0, LOOK_AHEAD = 800.0;

    public static final class Node {
        /** Coordinates are rounded to the nearest even value. */
        public final double x, y, distance;
        public Node(double x, double y, double distance) {
            // Math.rint rounds halves to even, so x = 3 gives 4 and x = 5 also gives 4.
            this.x = Math.rint(x / 2.0) * 2.0;
            this.y = Math.rint(y / 2.0) * 2.0;
            this.distance = distance;
        }
    }

    public final double length;
    public final List<Node> nodes = new ArrayList<>();
    private final double[] points, cumulative;

    public RouteMapPlan(double[] xy) {
        if (xy.length < 4 || xy.length % 2 != 0) throw new IllegalArgumentException("路线至少需要两个点");
        points = xy.clone();
        cumulative = new double[xy.length / 2];
        for (double value : xy) if (!Double.isFinite(value)) throw new IllegalArgumentException("路线坐标无效");
        for (int i = 1; i < cumulative.length; i++)
            cumulative[i] = cumulative[i - 1] + Math.hypot(
                    xy[i * 2] - xy[i * 2 - 2], xy[i * 2 + 1] - xy[i * 2 - 1]);
        length = cumulative[cumulative.length - 1];
        if (length / STEP > 20_000) throw new IllegalArgumentException("路线过长");
        // Nodes fall at 0, 600, 1200 and so on below length, and the final node is always at
        // length; a route of 1,200 gets three nodes.
        for (double d = 0; d < length; d += STEP) nodes.add(at(d));
        nodes.add(at(length));
    }

    public Node at(double distance) {
        double d = Math.max(0, Math.min(length, distance));
        int lo = 1, hi = cumulative.length - 1;
        // Finds the first vertex whose cumulative length is at least d, starting at 1 so that i -
        // 1 is valid.
        while (lo < hi) { int mid = (lo + hi) / 2; if (cumulative[mid] < d) lo = mid + 1; else hi = mid; }
        int i = lo;
        double span = cumulative[i] - cumulative[i - 1], t = span == 0 ? 0 : (d - cumulative[i - 1]) / span;
        return new Node(points[i * 2 - 2] + (points[i * 2] - points[i * 2 - 2]) * t,
                points[i * 2 - 1] + (points[i * 2 + 1] - points[i * 2 - 1]) * t, d);
    }

    /** Finds the nearest route projection; reselect globally after an implausible jump. */
    public double progress(double x, double y, double previous) {
        double best = Double.POSITIVE_INFINITY, result = previous;
        for (int i = 1; i < cumulative.length; i++) {
            // With a previous progress, only segments from 150 behind to 5,000 ahead are tried,
            // and a tiny penalty for distance from previous breaks ties; with none, 1e-9 per unit
            // favours the earliest match.
            if (previous >= 0 && (cumulative[i] < previous - 150
                    || cumulative[i - 1] > previous + 5_000)) continue;
            double x1 = points[i * 2 - 2], y1 = points[i * 2 - 1];
            double dx = points[i * 2] - x1, dy = points[i * 2 + 1] - y1;
            double denom = dx * dx + dy * dy;
            double t = denom == 0 ? 0 : Math.max(0, Math.min(1, ((x - x1) * dx + (y - y1) * dy) / denom));
            double distance = Math.hypot(x - x1 - dx * t, y - y1 - dy * t);
            double along = cumulative[i - 1] + (cumulative[i] - cumulative[i - 1]) * t;
            double score = distance + (previous < 0 ? along * 1e-9 : Math.abs(along - previous) * 1e-5);
            if (score < best) { best = score; result = along; }
        }
        // If the best windowed match is over 400 off, or no segment was in the window, the search
        // is repeated over the whole route.
        if (best > 400 && previous >= 0) return progress(x, y, -1);
        return Math.max(0, result);
    }

    /** Index of the node to prepare ahead of the current progress. */
    public int target(double progress, boolean initial) {
        // Progress 1,000 targets node floor(1,800 / 600) = 3, or floor(1,300 / 600) = 2 when
        // initial, clamped to the last node.
        return Math.max(0, Math.min(nodes.size() - 1,
                (int) Math.floor((progress + (initial ? 300 : LOOK_AHEAD)) / STEP)));
    }
}

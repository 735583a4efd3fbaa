/*
 * Starts an on-device AMapNavi route calculation for either riding or driving, after checking the
 * coordinates. Both branches set the travel-view and multi-route flags before calculating. A
 * missing start means routing from the device's current position. The boolean is the SDK call's
 * result, or false when the request is refused.
 */
package com.example.motonav;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;

public final class LocalRouting {
    public static final int DRIVE = 0;
    public static final int BICYCLE = 1;

    /**
     * Maps any value other than BICYCLE to DRIVE.
     */
    public static int normalize(int mode) {
        return mode == BICYCLE ? BICYCLE : DRIVE;
    }

    /**
     * Rejects null and non-finite coordinates, and those outside ±90 latitude or ±180 longitude.
     */
    private static boolean valid(NaviLatLng point) {
        return point != null && Double.isFinite(point.getLatitude()) && Double.isFinite(point.getLongitude())
                && Math.abs(point.getLatitude()) <= 90 && Math.abs(point.getLongitude()) <= 180;
    }

    public static boolean calculate(AMapNavi navi, int mode, NaviLatLng start, NaviLatLng end,
                                    ArrayList<NaviLatLng> waypoints, int drivingStrategy) {
        // start may be null, but a non-null start must be valid.
        if (navi == null || !valid(end) || (start != null && !valid(start))) return false;
        if (mode == BICYCLE) {
            // Ride routing here takes no waypoints, so a non-empty list refuses the request.
            if (!waypoints.isEmpty()) return false;
            navi.setIsNaviTravelView(true);
            navi.setMultipleRouteNaviMode(false);
            if (start != null) return navi.calculateRideRoute(start, end);
            // GPS is started first, since this overload routes from the current location.
            navi.startGPS(); return navi.calculateRideRoute(end);
        }
        // Unlike normalize, any mode other than DRIVE or BICYCLE is rejected instead of being
        // treated as driving.
        if (mode != DRIVE) return false;
        navi.setIsNaviTravelView(false);
        navi.setMultipleRouteNaviMode(true);
        ArrayList<NaviLatLng> destinations = new ArrayList<>();
        destinations.add(end);
        // Without a start, the overload taking only destinations is used.
        if (start == null) return navi.calculateDriveRoute(destinations, waypoints, drivingStrategy);
        ArrayList<NaviLatLng> starts = new ArrayList<>();
        starts.add(start);
        return navi.calculateDriveRoute(starts, destinations, waypoints, drivingStrategy);
    }

    private LocalRouting() {}
}

/*
 * Picks the status text shown for the round-display map. The checks run in a fixed priority:
 * disabled, not connected, not verified, route-only mode, no location, transfer pending, loading,
 * last load failed, then idle. sentMapBefore switches to wording that says the current map is
 * kept.
 */
package com.example.motonav;

public final class MapLoadStatus {
    public static String text(boolean mapEnabled, boolean routeProjectionMode, boolean displayConnected,
                              boolean displaySupportsAmap, boolean hasLocation, boolean bitmapOutstanding,
                              int acknowledgedPercent, boolean loading, boolean lastLoadFailed,
                              boolean sentMapBefore) {
        if (!mapEnabled) return "圆屏地图已关闭";
        if (!displayConnected) return "等待连接圆屏";
        if (!displaySupportsAmap) return "等待圆屏配对验证";
        if (routeProjectionMode) return "纯路线模式 · 无需加载底图";
        if (!hasLocation) return "等待定位后加载地图";
        if (bitmapOutstanding) {
            // A negative percent means no progress acknowledgement yet.
            return acknowledgedPercent >= 0
                    ? "地图传往圆屏 " + acknowledgedPercent + "%"
                    : "地图已发送 · 等待圆屏确认";
        }
        if (loading) return sentMapBefore
                ? "正在准备下一段地图 · 保留当前底图"
                : "正在获取附近地图…";
        if (lastLoadFailed) return sentMapBefore
                ? "新地图加载失败 · 保留旧图，等待重试"
                : "地图加载失败 · 检查网络和地图 Key，等待重试";
        return sentMapBefore ? "圆屏地图已就绪" : "等待地图数据…";
    }
}

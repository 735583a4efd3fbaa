/*
 * Samples a cell×cell colour grid from a screenshot whose pixel rectangle left..right, top..bottom
 * shows the latitude band north..south, spacing rows evenly in latitude through the Mercator
 * projection. resample picks the nearest pixel per cell and validates every input. resampleSmooth
 * calls it first, reusing its checks and its array, then overwrites each cell with a bilinear 2×2
 * supersampled average. Both reject pixels with alpha under 250.
 */
package com.example.motonav;

public final class AmapSampleGrid {
    private AmapSampleGrid() {}

    public static int[] resampleSmooth(int[] argb, int imageWidth, int imageHeight,
                                       double left, double top, double right, double bottom,
                                       double north, double south, int cell) {
        int[] result = resample(argb, imageWidth, imageHeight, left, top, right, bottom, north, south, cell);
        final int sub = 2;
        double mn = mercator(north), ms = mercator(south);
        for (int ty = 0; ty < cell; ty++) for (int tx = 0; tx < cell; tx++) {
            double red = 0, green = 0, blue = 0;
            for (int sy = 0; sy < sub; sy++) for (int sx = 0; sx < sub; sx++) {
                double x = (tx + (sx + .5) / sub) / cell, y = (ty + (sy + .5) / sub) / cell;
                // The -.5 shifts to pixel-centre coordinates; for example, px 10.25 gives x0 10,
                // with weight .75 on column 10 and .25 on column 11.
                double px = left + (right - left) * x - .5, latitude = north + (south - north) * y;
                double py = top + (mn - mercator(latitude)) / (mn - ms) * (bottom - top) - .5;
                int x0 = (int) Math.floor(px), y0 = (int) Math.floor(py);
                double wx = px - x0, wy = py - y0;
                for (int oy = 0; oy < 2; oy++) for (int ox = 0; ox < 2; ox++) {
                    // Clamping repeats the edge pixel when a neighbour falls outside the image.
                    int sx2 = Math.max(0, Math.min(imageWidth - 1, x0 + ox));
                    int sy2 = Math.max(0, Math.min(imageHeight - 1, y0 + oy));
                    int color = argb[sy2 * imageWidth + sx2];
                    if (color >>> 24 < 250) throw new IllegalArgumentException("截图仍有透明区域，保留旧地图");
                    // Each sub-sample's four weights sum to 1 and are divided by 4, so the weights
                    // of each cell total 1.
                    double weight = (ox == 0 ? 1 - wx : wx) * (oy == 0 ? 1 - wy : wy) / (sub * sub);
                    red += (color >>> 16 & 255) * weight;
                    green += (color >>> 8 & 255) * weight;
                    blue += (color & 255) * weight;
                }
            }
            result[ty * cell + tx] = 0xff000000 | (((int) Math.round(red) << 16) & 0x00ff0000)
                    | (((int) Math.round(green) << 8) & 0x0000ff00) | ((int) Math.round(blue) & 255);
        }
        return result;
    }

    static double mercator(double latitude) {
        // Gives the Mercator y of a latitude, which grows without bound toward ±90°.
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    public static int[] resample(int[] argb, int imageWidth, int imageHeight,
                                 double left, double top, double right, double bottom,
                                 double north, double south, int cell) {
        // The sum of the six bounds is non-finite if any of them is NaN or infinite; keeping
        // latitudes inside ±85 keeps mercator finite, and north must be above south.
        if (imageWidth <= 0 || imageHeight <= 0 || cell <= 0 || argb.length != imageWidth * imageHeight
                || !Double.isFinite(left + top + right + bottom + north + south)
                || left < 0 || top < 0 || right > imageWidth || bottom > imageHeight
                || right <= left || bottom <= top || north <= south || north >= 85 || south <= -85)
            throw new IllegalArgumentException("截图没有完整覆盖地图范围");
        int[] xs = new int[cell], ys = new int[cell];
        double mn = mercator(north), ms = mercator(south);
        for (int i = 0; i < cell; i++) {
            // Cell centres: with cell 2, v is .25 and .75.
            double v = (i + .5) / cell;
            xs[i] = (int) Math.floor(left + (right - left) * v);
            double latitude = north + (south - north) * v;
            // Latitude north maps to row top and south maps to bottom; between them, rows follow
            // the Mercator fraction rather than linear latitude.
            ys[i] = (int) Math.floor(top + (mn - mercator(latitude)) / (mn - ms) * (bottom - top));
            if (xs[i] < 0 || xs[i] >= imageWidth || ys[i] < 0 || ys[i] >= imageHeight)
                throw new IllegalArgumentException("截图采样越界，保留旧地图");
        }
        int[] result = new int[cell * cell];
        for (int y = 0; y < cell; y++) for (int x = 0; x < cell; x++) {
            int color = argb[ys[y] * imageWidth + xs[x]];
            if (color >>> 24 < 250) throw new IllegalArgumentException("截图仍有透明区域，保留旧地图");
            result[y * cell + x] = color;
        }
        return result;
    }
}

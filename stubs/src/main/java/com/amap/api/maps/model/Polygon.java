// Stand-in for the 3dmap jar's Polygon (native renderer): a polygon kept in memory by the plain AMap.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public final class Polygon {
    private final AMap map;
    private final float strokeWidth;
    private final java.util.List<LatLng> points;

    public Polygon(AMap map, PolygonOptions options) {
        this.map = map;
        strokeWidth = options.getStrokeWidth();
        points = new java.util.ArrayList<LatLng>(options.getPoints());
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    /** Whether the point lies inside the polygon (even-odd ray casting on longitude/latitude). */
    public boolean contains(LatLng p) {
        boolean inside = false;
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            LatLng a = points.get(i), b = points.get(j);
            if ((a.latitude > p.latitude) != (b.latitude > p.latitude)
                    && p.longitude < (b.longitude - a.longitude) * (p.latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude) {
                inside = !inside;
            }
        }
        return inside;
    }

    public void remove() {
        map.removeOverlay(this);
    }
}

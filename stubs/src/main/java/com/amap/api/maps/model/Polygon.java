// Stand-in for the 3dmap jar's Polygon (native renderer): a polygon kept in memory by the plain AMap.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final AMap map;
    private final List<LatLng> points;
    private final float strokeWidth;

    public Polygon(AMap map, PolygonOptions options) {
        this.map = map;
        points = new ArrayList<LatLng>(options.getPoints());
        strokeWidth = options.getStrokeWidth();
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void remove() {
        map.removeOverlay(this);
    }
}

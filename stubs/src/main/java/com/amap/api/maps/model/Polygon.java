// Stand-in for the 3dmap jar's Polygon (native renderer): a polygon kept in memory by the plain AMap.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public final class Polygon {
    private final AMap map;
    private final float strokeWidth;

    public Polygon(AMap map, PolygonOptions options) {
        this.map = map;
        strokeWidth = options.getStrokeWidth();
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void remove() {
        map.removeOverlay(this);
    }
}

// Stand-in for the 3dmap jar's Polyline (native renderer): a line kept in memory by the plain AMap.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public final class Polyline {
    private final AMap map;
    public Polyline(AMap map, PolylineOptions options) {
        this.map = map;
    }

    public void remove() {
        map.removeOverlay(this);
    }
}

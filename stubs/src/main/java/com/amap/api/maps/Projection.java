// Stand-in for the 3dmap jar's Projection (native renderer): Web Mercator about the camera target at the view's centre.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class Projection {
    private static final double TILE = 256;
    private final AMap map;

    Projection(AMap map) {
        this.map = map;
    }

    private static double x(double lng, double scale) {
        return (lng + 180) / 360 * scale;
    }

    private static double y(double lat, double scale) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * scale;
    }

    private double scale(CameraPosition c) {
        float density = map.getView().getResources().getDisplayMetrics().density;
        return TILE * density * Math.pow(2, c.zoom);
    }

    /**
     * The camera's tilt and bearing are ignored here, unlike the real map's projection, which
     * follows its rotated and tilted view.
     */
    public Point toScreenLocation(LatLng latLng) {
        CameraPosition c = map.getCameraPosition();
        double s = scale(c);
        double dx = x(latLng.longitude, s) - x(c.target.longitude, s);
        double dy = y(latLng.latitude, s) - y(c.target.latitude, s);
        return new Point((int) Math.round(map.getView().getWidth() / 2.0 + dx),
                (int) Math.round(map.getView().getHeight() / 2.0 + dy));
    }

    public LatLng fromScreenLocation(Point point) {
        CameraPosition c = map.getCameraPosition();
        double s = scale(c);
        double px = x(c.target.longitude, s) + point.x - map.getView().getWidth() / 2.0;
        double py = y(c.target.latitude, s) + point.y - map.getView().getHeight() / 2.0;
        double lng = px / s * 360 - 180;
        double n = Math.PI - 2 * Math.PI * py / s;
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(lat, lng);
    }
}

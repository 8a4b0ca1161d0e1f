/*
 * Draws a driving route as one AMap polyline and can remove it again. addToMap adds points in
 * order: the start point, then each step polyline of the DrivePath (or the through points when
 * there is no path), then the end point. removeFromMap removes the stored line.
 */
package com.cyridor.app.utils;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;

import java.util.List;

/**
 * 在地图上画一条驾车路线：起点、各路段的折线点、途经点、终点连成一条折线。
 */
public class DrivingRouteOverlay {
    private static final int ROUTE_COLOR = Color.parseColor("#3A8EEA");
    private static final float ROUTE_WIDTH = 18f;

    private final Context context;
    private final AMap aMap;
    private final DrivePath drivePath;
    private final LatLonPoint startPoint;
    private final LatLonPoint endPoint;
    private final List<LatLonPoint> throughPoints;
    /**
     * Holds only the line from the latest addToMap call, and removeFromMap removes just this one.
     */
    private Polyline polyline;

    public DrivingRouteOverlay(Context context, AMap aMap, DrivePath path, LatLonPoint start,
                               LatLonPoint end, List<LatLonPoint> throughPoints) {
        this.context = context;
        this.aMap = aMap;
        this.drivePath = path;
        this.startPoint = start;
        this.endPoint = end;
        this.throughPoints = throughPoints;
    }

    /** 把路线画到地图上。 */
    public void addToMap() {
        // Without a map nothing is drawn, and any previously stored polyline is kept.
        if (aMap == null) {
            return;
        }
        // Points are joined in the order they are added, so start, route points and end must be
        // added in that sequence.
        PolylineOptions options = new PolylineOptions().width(ROUTE_WIDTH).color(ROUTE_COLOR);
        if (startPoint != null) {
            options.add(toLatLng(startPoint));
        }
        // When the path and its steps exist, the through points are not drawn. They are used only
        // when the path or its step list is null.
        if (drivePath != null && drivePath.getSteps() != null) {
            for (DriveStep step : drivePath.getSteps()) {
                // A step without polyline points is skipped, and the route continues with the next
                // step.
                if (step.getPolyline() == null) {
                    continue;
                }
                for (LatLonPoint point : step.getPolyline()) {
                    options.add(toLatLng(point));
                }
            }
        } else if (throughPoints != null) {
            for (LatLonPoint point : throughPoints) {
                options.add(toLatLng(point));
            }
        }
        if (endPoint != null) {
            options.add(toLatLng(endPoint));
        }
        polyline = aMap.addPolyline(options);
    }

    /** 去掉已画的路线。 */
    public void removeFromMap() {
        if (polyline != null) {
            polyline.remove();
            polyline = null;
        }
    }

    private static LatLng toLatLng(LatLonPoint point) {
        return new LatLng(point.getLatitude(), point.getLongitude());
    }
}

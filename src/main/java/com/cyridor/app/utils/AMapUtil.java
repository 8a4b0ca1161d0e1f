/*
 * Converts points from the map search services into the LatLng type that map models use, one at a
 * time or as a list.
 */
package com.cyridor.app.utils;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图上使用到的一些转换方法
 */
public class AMapUtil {

    /**
     * 把LatLonPoint对象转化为LatLng对象
     */
    public static LatLng toLatLng(LatLonPoint point) {
        return new LatLng(point.getLatitude(), point.getLongitude());
    }

    /**
     * Keeps the input order, and an empty list gives an empty list. A null list throws when the
     * loop starts.
     */
    public static ArrayList<LatLng> toLatLngList(List<LatLonPoint> points) {
        ArrayList<LatLng> latLngs = new ArrayList<LatLng>();
        for (LatLonPoint point : points) {
            latLngs.add(toLatLng(point));
        }
        return latLngs;
    }

}

/*
 * Groups map points into one cluster. Each add recomputes the cluster's position as the mean
 * latitude and longitude of every item it holds.
 */
package com.cyridor.app.widget.mapview.model;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 聚合在一起的若干个点，位置为它们的平均经纬度。
 */
public class PTCluster<T extends PTClusterItem> {

    private final List<T> items = new ArrayList<T>();
    /**
     * Null until the first add, and recomputed only inside add.
     */
    private LatLng position;

    public void add(T item) {
        items.add(item);
        double lat = 0;
        double lng = 0;
        // All items are summed again on each add. For example, items at (30, 120) and (32, 122)
        // give a position of (31, 121).
        for (T t : items) {
            lat += t.getPosition().latitude;
            lng += t.getPosition().longitude;
        }
        position = new LatLng(lat / items.size(), lng / items.size());
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * Returns the backing list itself, and the position is not recomputed when it is changed
     * through this reference.
     */
    public Collection<T> getItems() {
        return items;
    }

    public int getSize() {
        return items.size();
    }
}

/*
 * Keeps every marker it adds in one list and in four lookup maps, so PTClusterManager can turn a
 * clicked marker back into its group or item, and callers can find the marker for a group or item.
 * Each onClustersChanged starts from a bare map and rebuilds all of these, so markers and lookups
 * last only until the next grouping.
 */
package com.cyridor.app.widget.mapview.clustering.view;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.cyridor.app.widget.mapview.clustering.PTClusterManager;
import com.cyridor.app.widget.mapview.model.PTCluster;
import com.cyridor.app.widget.mapview.model.PTClusterItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 把聚合结果画到地图上：每次聚合后清掉旧标记，够大的组画成一个组标记，其余的点各画一个标记。
 * 子类在 onBefore…Rendered 里定标记的样子，在 on…Rendered 里拿到画好的标记。
 */
public class PTDefaultClusterRenderer<T extends PTClusterItem> {

    /**
     * Groups larger than this are drawn as one marker: 5 items give a single marker titled 5,
     * while 4 items give four separate markers.
     */
    private static final int MIN_CLUSTER_SIZE = 4;

    private final AMap aMap;
    private final List<Marker> markers = new ArrayList<Marker>();
    private final Map<Marker, PTCluster<T>> markerToCluster = new HashMap<Marker, PTCluster<T>>();
    private final Map<Marker, T> markerToItem = new HashMap<Marker, T>();
    private final Map<PTCluster<T>, Marker> clusterToMarker = new HashMap<PTCluster<T>, Marker>();
    private final Map<T, Marker> itemToMarker = new HashMap<T, Marker>();

    public PTDefaultClusterRenderer(Context context, AMap aMap, PTClusterManager<T> clusterManager) {
        this.aMap = aMap;
    }

    /** 换上新的聚合结果。 */
    public void onClustersChanged(Set<? extends PTCluster<T>> clusters) {
        // Runs even without a map, so old markers are gone after every call.
        clearAllMarkers();
        if (aMap == null) {
            return;
        }
        for (PTCluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                Marker marker = aMap.addMarker(options);
                // A marker the map did not return stays out of the list and the maps, so no lookup
                // finds it.
                if (marker == null) {
                    continue;
                }
                markers.add(marker);
                markerToCluster.put(marker, cluster);
                clusterToMarker.put(cluster, marker);
                onClusterRendered(cluster, marker);
            } else {
                // A small group loses its grouping: each item gets its own marker and its own
                // lookup entries.
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    Marker marker = aMap.addMarker(options);
                    if (marker == null) {
                        continue;
                    }
                    markers.add(marker);
                    markerToItem.put(marker, item);
                    itemToMarker.put(item, marker);
                    onClusterItemRendered(item, marker);
                }
            }
        }
    }

    /** 去掉画过的全部标记。 */
    public void clearAllMarkers() {
        // Takes markers off the map before emptying the lookups; markers added outside this class
        // are not touched.
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
        markerToCluster.clear();
        markerToItem.clear();
        clusterToMarker.clear();
        itemToMarker.clear();
    }

    protected boolean shouldRenderAsCluster(PTCluster<T> cluster) {
        return cluster.getSize() > MIN_CLUSTER_SIZE;
    }

    /**
     * The default item marker carries the item's title, and the group marker carries the item
     * count as its title.
     */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        markerOptions.title(item.getTitle());
    }

    protected void onBeforeClusterRendered(PTCluster<T> cluster, MarkerOptions markerOptions) {
        markerOptions.title(String.valueOf(cluster.getSize()));
    }

    protected void onClusterRendered(PTCluster<T> cluster, Marker marker) {
    }

    protected void onClusterItemRendered(T item, Marker marker) {
    }

    /**
     * Null for any marker not drawn by the latest grouping.
     */
    public PTCluster<T> getCluster(Marker marker) {
        return markerToCluster.get(marker);
    }

    public T getClusterItem(Marker marker) {
        return markerToItem.get(marker);
    }

    public Marker getMarker(PTCluster<T> cluster) {
        return clusterToMarker.get(cluster);
    }

    public Marker getMarker(T item) {
        return itemToMarker.get(item);
    }
}

/*
 * Holds the items to show, groups them into world-pixel grid cells for the current zoom, and
 * passes each grouping to a PTDefaultClusterRenderer that owns the markers. Click handling goes
 * back through that renderer to turn a marker into its group or item. Register this object as the
 * map's camera, marker-click and info-window listener; the camera listener set here still gets
 * every camera event. Items are regrouped only when cluster() runs, either called directly or
 * after a camera move ends at a new zoom, so addItems and clearItems show nothing until then.
 */
package com.cyridor.app.widget.mapview.clustering;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Marker;
import com.cyridor.app.widget.mapview.clustering.view.PTDefaultClusterRenderer;
import com.cyridor.app.widget.mapview.model.PTCluster;
import com.cyridor.app.widget.mapview.model.PTClusterItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 点聚合：按当前缩放级别把屏幕上相距不到 CLUSTER_DP 的点并成一组，交给渲染器画成标记。
 * 地图的镜头、标记点击和信息窗点击都交给本类，再分给各个监听者；缩放级别变了就重新聚合。
 */
public class PTClusterManager<T extends PTClusterItem> implements AMap.OnCameraChangeListener,
        AMap.OnMarkerClickListener, AMap.OnInfoWindowClickListener {

    /**
     * Cell side in dp; multiplied by density to give screen pixels.
     */
    private static final int CLUSTER_DP = 80;

    private final AMap aMap;
    private final float density;
    private final List<T> items = new ArrayList<T>();
    private PTDefaultClusterRenderer<T> renderer;
    private AMap.OnCameraChangeListener cameraChangeListener;
    private OnClusterChangeListener<T> clusterChangeListener;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterInfoWindowClickListener<T> clusterInfoWindowClickListener;
    private OnClusterItemClickListener<T> clusterItemClickListener;
    private OnClusterItemInfoWindowClickListener<T> clusterItemInfoWindowClickListener;
    /**
     * Zoom of the last grouping, and -1 before any, so the first camera move that finishes
     * triggers a regroup.
     */
    private float lastZoom = -1;
    private Marker centerMarker;

    public PTClusterManager(Context context, AMap aMap) {
        this.aMap = aMap;
        this.density = context.getResources().getDisplayMetrics().density;
        this.renderer = new PTDefaultClusterRenderer<T>(context, aMap, this);
    }

    /**
     * The old renderer's markers are removed before the switch; the new renderer draws nothing
     * until the next cluster().
     */
    public void setRenderer(PTDefaultClusterRenderer<T> renderer) {
        if (this.renderer != null) {
            this.renderer.clearAllMarkers();
        }
        this.renderer = renderer;
    }

    public void addItems(Collection<T> newItems) {
        items.addAll(newItems);
    }

    public void clearItems() {
        items.clear();
    }

    /**
     * Also forgets the clicked marker, since it was removed from the map.
     */
    public void clearAllMarkers() {
        if (renderer != null) {
            renderer.clearAllMarkers();
        }
        centerMarker = null;
    }

    /** 最近一次点中的标记（它的信息窗可能开着），没有时为 null。 */
    public Marker getCenterMarker() {
        return centerMarker;
    }

    /** 按当前缩放级别重新聚合并重画。 */
    public void cluster() {
        float zoom = currentZoom();
        lastZoom = zoom;
        Set<PTCluster<T>> clusters = buildClusters(zoom);
        if (renderer != null) {
            renderer.onClustersChanged(clusters);
        }
        if (clusterChangeListener != null) {
            clusterChangeListener.OnClusterChangeListener(clusters);
        }
    }

    /**
     * Falls back to zoom 10 when there is no map or no camera position.
     */
    private float currentZoom() {
        CameraPosition position = aMap != null ? aMap.getCameraPosition() : null;
        return position != null ? position.zoom : 10;
    }

    /** 把经纬度换成该缩放级别下的世界像素（墨卡托），按格子归组。 */
    Set<PTCluster<T>> buildClusters(float zoom) {
        // At zoom z the world is 256·2^z dp wide. Example, at zoom 0 and density 1: longitude 0,
        // latitude 0 maps to x = y = 128 pixels, which with 80-pixel cells gives key 1:1.
        double worldSize = 256 * Math.pow(2, zoom) * density;
        double cell = CLUSTER_DP * density;
        Map<String, PTCluster<T>> cells = new LinkedHashMap<String, PTCluster<T>>();
        for (T item : items) {
            double x = (item.getPosition().longitude + 180) / 360 * worldSize;
            double sin = Math.sin(Math.toRadians(item.getPosition().latitude));
            // Mercator y: latitudes north of the equator give y below worldSize/2, and southern
            // ones give y above it.
            double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
            // The key joins column and row, so two different cells never share a key, and
            // LinkedHashMap keeps the order in which cells were first hit. Grouping is by fixed
            // cell, so two items a few pixels apart on either side of a cell border land in
            // different groups.
            String key = (long) Math.floor(x / cell) + ":" + (long) Math.floor(y / cell);
            PTCluster<T> cluster = cells.get(key);
            if (cluster == null) {
                cluster = new PTCluster<T>();
                cells.put(key, cluster);
            }
            cluster.add(item);
        }
        return new LinkedHashSet<PTCluster<T>>(cells.values());
    }

    public void setOnCameraChangeListener(AMap.OnCameraChangeListener listener) {
        this.cameraChangeListener = listener;
    }

    public void setOnClusterChangeListener(OnClusterChangeListener<T> listener) {
        this.clusterChangeListener = listener;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        this.clusterClickListener = listener;
    }

    public void setOnClusterInfoWindowClickListener(OnClusterInfoWindowClickListener<T> listener) {
        this.clusterInfoWindowClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        this.clusterItemClickListener = listener;
    }

    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) {
        this.clusterItemInfoWindowClickListener = listener;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(cameraPosition);
        }
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChangeFinish(cameraPosition);
        }
        // Panning alone keeps the same world-pixel grid, so only a change of zoom regroups.
        if (cameraPosition != null && cameraPosition.zoom != lastZoom) {
            cluster();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (renderer == null) {
            return false;
        }
        // Set for any clicked marker, before it is known whether the marker belongs to this
        // manager.
        centerMarker = marker;
        PTCluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null) {
            // Returning true consumes the click; with no listener the result is false, which
            // leaves the click to the map's own handling.
            return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
        }
        T item = renderer.getClusterItem(marker);
        if (item != null) {
            return clusterItemClickListener != null && clusterItemClickListener.onClusterItemClick(item);
        }
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        if (renderer == null) {
            return;
        }
        // Group markers are checked first; a marker maps to a group or to an item, never to both.
        PTCluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null) {
            if (clusterInfoWindowClickListener != null) {
                clusterInfoWindowClickListener.onClusterInfoWindowClick(cluster);
            }
            return;
        }
        T item = renderer.getClusterItem(marker);
        if (item != null && clusterItemInfoWindowClickListener != null) {
            clusterItemInfoWindowClickListener.onClusterItemInfoWindowClick(item);
        }
    }

    public interface OnClusterChangeListener<T extends PTClusterItem> {
        /**
         * Called after each regrouping with the same set that was given to the renderer.
         */
        void OnClusterChangeListener(Set<? extends PTCluster<T>> clusters);
    }

    public interface OnClusterClickListener<T extends PTClusterItem> {
        boolean onClusterClick(PTCluster<T> cluster);
    }

    public interface OnClusterInfoWindowClickListener<T extends PTClusterItem> {
        void onClusterInfoWindowClick(PTCluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends PTClusterItem> {
        boolean onClusterItemClick(T item);
    }

    public interface OnClusterItemInfoWindowClickListener<T extends PTClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }
}

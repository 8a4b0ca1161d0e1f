// Stand-in for the 3dmap jar's AMap, whose renderer is native: a plain map that keeps camera and overlays in memory and draws nothing.
package com.amap.api.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int LOCATION_TYPE_LOCATE = 1;

    private static final float MAX_ZOOM = 20f;
    private static final float MIN_ZOOM = 3f;
    private static final long DEFAULT_ANIMATION_MS = 250;

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Object> overlays = new ArrayList<Object>();
    private CameraPosition camera = new CameraPosition(new LatLng(39.924216, 116.3978653), 10f, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean loadScheduled;
    private OnMapLoadedListener mapLoadedListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMapTouchListener mapTouchListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private LocationSource locationSource;
    private boolean myLocationEnabled;
    private MyLocationStyle myLocationStyle;
    private int myLocationType = LOCATION_TYPE_LOCATE;
    private float myLocationRotateAngle;
    private boolean located;
    private CancelableCallback pendingCallback;

    private final LocationSource.OnLocationChangedListener myLocationListener = new LocationSource.OnLocationChangedListener() {
        @Override
        public void onLocationChanged(Location location) {
            // the my-location layer brings the camera to the fix: once when locating, every time when following
            if (location == null || !myLocationEnabled) return;
            if (!located || myLocationType != LOCATION_TYPE_LOCATE) {
                located = true;
                animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
            }
        }
    };

    AMap(View view) {
        this.view = view;
    }

    /** The map counts as loaded once its view has been created; listeners hear it on the main thread. */
    void scheduleLoaded() {
        if (loadScheduled) return;
        loadScheduled = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mapLoadedListener != null) mapLoadedListener.onMapLoaded();
            }
        });
    }

    boolean dispatchTouch(MotionEvent event) {
        if (mapTouchListener != null) mapTouchListener.onTouch(event);
        return mapTouchListener != null;
    }

    View getView() {
        return view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public void moveCamera(CameraUpdate update) {
        cancelPending();
        camera = clamp(update.apply(camera));
        final CameraPosition now = camera;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(now);
                    cameraChangeListener.onCameraChangeFinish(now);
                }
            }
        });
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, DEFAULT_ANIMATION_MS, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, DEFAULT_ANIMATION_MS, callback);
    }

    /** The camera takes its new place at once; the change is reported as the animation would end. */
    public void animateCamera(CameraUpdate update, long durationMs, final CancelableCallback callback) {
        cancelPending();
        camera = clamp(update.apply(camera));
        final CameraPosition now = camera;
        pendingCallback = callback;
        // onCameraChange is heard just once, with the end position, rather than repeatedly while
        // the view moves as on the real map.
        if (cameraChangeListener != null) cameraChangeListener.onCameraChange(now);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pendingCallback != callback || now != camera) return;
                pendingCallback = null;
                if (cameraChangeListener != null) cameraChangeListener.onCameraChangeFinish(now);
                if (callback != null) callback.onFinish();
            }
        }, Math.max(0, durationMs));
    }

    private void cancelPending() {
        CancelableCallback c = pendingCallback;
        pendingCallback = null;
        if (c != null) c.onCancel();
    }

    private CameraPosition clamp(CameraPosition p) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, p.zoom));
        return zoom == p.zoom ? p : new CameraPosition(p.target, zoom, p.tilt, p.bearing);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(this, options);
        overlays.add(m);
        return m;
    }

    public Circle addCircle(CircleOptions options) {
        Circle c = new Circle(this, options);
        overlays.add(c);
        return c;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon p = new Polygon(this, options);
        overlays.add(p);
        return p;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(this, options);
        overlays.add(p);
        return p;
    }

    /** Called by an overlay's remove(). */
    public void removeOverlay(Object overlay) {
        overlays.remove(overlay);
    }

    /** Called by Marker.setToTop(): the last one added lies on top. */
    public void readdOverlay(Object overlay) {
        overlays.add(overlay);
    }

    /** The markers now on the map, in the order they were added (what a test can see of the map). */
    public List<Marker> getMapScreenMarkers() {
        // Unlike AMap, which returns only the markers inside the visible screen area, this returns
        // every marker added and not removed, wherever the camera points.
        List<Marker> out = new ArrayList<Marker>();
        for (Object o : overlays) {
            if (o instanceof Marker) out.add((Marker) o);
        }
        return out;
    }

    public void clear() {
        overlays.clear();
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        mapLoadedListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        mapTouchListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    /** For tests: a tap on a marker, as the renderer would report it; false when the listener leaves it to the map. */
    public boolean clickMarker(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    public void setLocationSource(LocationSource source) {
        if (myLocationEnabled && locationSource != null) locationSource.deactivate();
        locationSource = source;
        if (myLocationEnabled && source != null) source.activate(myLocationListener);
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) return;
        myLocationEnabled = enabled;
        located = false;
        if (locationSource == null) return;
        if (enabled) {
            locationSource.activate(myLocationListener);
        } else {
            locationSource.deactivate();
        }
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    public void setMyLocationType(int type) {
        myLocationType = type;
    }

    public void setMyLocationRotateAngle(float angle) {
        myLocationRotateAngle = angle;
    }
}

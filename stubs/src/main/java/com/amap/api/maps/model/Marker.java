// Stand-in for the 3dmap jar's Marker (native renderer): a marker kept in memory by the plain AMap.
package com.amap.api.maps.model;

import android.graphics.Point;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.animation.Animation;

import java.util.ArrayList;

public final class Marker {
    private final AMap map;
    private LatLng position;
    private Point pixel;
    private String title;
    private ArrayList<BitmapDescriptor> icons = new ArrayList<BitmapDescriptor>();
    private boolean flat;
    private boolean infoWindowShown;
    private Animation animation;
    private float rotateAngle;

    public Marker(AMap map, MarkerOptions options) {
        this.map = map;
        position = options.getPosition();
        title = options.getTitle();
        if (options.getIcons() != null) icons.addAll(options.getIcons());
        else if (options.getIcon() != null) icons.add(options.getIcon());
        flat = options.isFlat();
    }

    /** A marker fixed to a screen point shows the place under that point. */
    public LatLng getPosition() {
        return pixel != null ? map.getProjection().fromScreenLocation(pixel) : position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        pixel = null;
    }

    public void setPositionByPixels(int x, int y) {
        pixel = new Point(x, y);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIcon(BitmapDescriptor icon) {
        icons = new ArrayList<BitmapDescriptor>();
        if (icon != null) icons.add(icon);
    }

    public ArrayList<BitmapDescriptor> getIcons() {
        return icons;
    }

    public void setIcons(ArrayList<BitmapDescriptor> icons) {
        this.icons = icons == null ? new ArrayList<BitmapDescriptor>() : new ArrayList<BitmapDescriptor>(icons);
    }

    /** Kept only: nothing is drawn. */
    public void setRotateAngle(float rotateAngle) {
        this.rotateAngle = rotateAngle;
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    public void setToTop() {
        map.removeOverlay(this);
        map.readdOverlay(this);
    }

    /**
     * Only sets a flag; no info window is drawn, unlike the SDK's Marker, which draws one.
     */
    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void setAnimation(Animation animation) {
        this.animation = animation;
    }

    /** Nothing is drawn, so there is nothing to animate. */
    public boolean startAnimation() {
        return animation != null;
    }

    public void remove() {
        map.removeOverlay(this);
    }

    @Override
    public String toString() {
        return "Marker[" + title + " " + getPosition() + "]";
    }
}

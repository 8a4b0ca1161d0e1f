// Stand-in for the 3dmap jar's CameraUpdateFactory (native renderer): builds camera changes for the plain map.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

/**
 * Only three of the library's factory methods are offered here; zoomIn, zoomOut, zoomTo,
 * newLatLngBounds and the rest are absent.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition from) {
                return position;
            }
        });
    }

    public static CameraUpdate changeLatLng(final LatLng latLng) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition from) {
                return new CameraPosition(latLng, from.zoom, from.tilt, from.bearing);
            }
        });
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition from) {
                return new CameraPosition(latLng, zoom, from.tilt, from.bearing);
            }
        });
    }
}

// Stand-in for AMap search SDK's GeocodeSearch (not served; needs AMap's servers): works on the shipped place list.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.StandInPlaces;

import java.util.ArrayList;
import java.util.List;

public class GeocodeSearch {
    public static final String AMAP = "autonavi";

    /** A point farther than this from every known place has no address. */
    private static final double MAX_ADDRESS_DISTANCE = 50000;

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    /** Reverse geocode: the address of the nearest place and the places around the point. */
    public RegeocodeAddress getFromLocation(RegeocodeQuery query) {
        LatLonPoint p = query.getPoint();
        RegeocodeAddress address = new RegeocodeAddress();
        StandInPlaces.Place near = StandInPlaces.nearest(p.getLatitude(), p.getLongitude(), MAX_ADDRESS_DISTANCE);
        if (near != null) {
            address.formatAddress = near.formatAddress();
            address.city = near.city;
            // POIs within the query radius, at least 1 km as the service does, nearest first
            address.pois = PoiItem.around(p.getLatitude(), p.getLongitude(), Math.max(query.getRadius(), 1000));
        }
        return address;
    }

    /** Geocode: the places whose name matches, in the query's city when one is given. */
    public List<GeocodeAddress> getFromLocationName(GeocodeQuery query) {
        List<GeocodeAddress> out = new ArrayList<GeocodeAddress>();
        for (StandInPlaces.Place p : StandInPlaces.search(query.getLocationName(), query.getCity())) {
            out.add(new GeocodeAddress(p));
        }
        if (out.isEmpty()) {
            StandInPlaces.Place c = StandInPlaces.city(query.getLocationName());
            if (c != null) out.add(new GeocodeAddress(c));
        }
        return out;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        final RegeocodeAddress address = getFromLocation(query);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onRegeocodeSearched(new RegeocodeResult(query, address), 1000);
            }
        });
    }

    public void getFromLocationNameAsyn(final GeocodeQuery query) {
        final List<GeocodeAddress> list = getFromLocationName(query);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onGeocodeSearched(new GeocodeResult(query, list), 1000);
            }
        });
    }
}

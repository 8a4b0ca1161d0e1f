// Stand-in for AMap search SDK's DistrictSearch (not served; needs AMap's servers): city and district centres from the place list.
package com.amap.api.services.district;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.StandInPlaces;

import java.util.ArrayList;
import java.util.List;

public class DistrictSearch {

    public interface OnDistrictSearchListener {
        void onDistrictSearched(DistrictResult result);
    }

    private DistrictSearchQuery query;
    private OnDistrictSearchListener listener;

    public DistrictSearch(Context context) {
    }

    public void setQuery(DistrictSearchQuery query) {
        this.query = query;
    }

    public void setOnDistrictSearchListener(OnDistrictSearchListener listener) {
        this.listener = listener;
    }

    /** A city gives its centre; a district the mean of its places. */
    public DistrictResult searchDistrict() {
        List<DistrictItem> items = new ArrayList<DistrictItem>();
        String key = query == null || query.getKeywords() == null ? "" : query.getKeywords().trim();
        StandInPlaces.Place city = StandInPlaces.city(key);
        if (city != null) {
            items.add(new DistrictItem(city.point()));
        } else if (!key.isEmpty()) {
            double lat = 0, lng = 0;
            int n = 0;
            for (StandInPlaces.Place p : StandInPlaces.places()) {
                if (p.district.equals(key) || (p.district.startsWith(key) && key.length() >= 2)) {
                    lat += p.lat;
                    lng += p.lng;
                    n++;
                }
            }
            if (n > 0) {
                items.add(new DistrictItem(new LatLonPoint(lat / n, lng / n)));
            }
        }
        return new DistrictResult(query, items);
    }

    /**
     * The search runs on the calling thread and only the callback is posted to the main looper,
     * unlike the SDK, which searches on a worker thread.
     */
    public void searchDistrictAnsy() {
        final DistrictResult result = searchDistrict();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onDistrictSearched(result);
            }
        });
    }
}

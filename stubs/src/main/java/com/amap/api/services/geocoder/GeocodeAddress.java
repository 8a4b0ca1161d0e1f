// Stand-in for AMap search SDK's GeocodeAddress (not served): a place found by name.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.StandInPlaces;

public class GeocodeAddress {
    private final StandInPlaces.Place place;

    GeocodeAddress(StandInPlaces.Place place) {
        this.place = place;
    }

    public LatLonPoint getLatLonPoint() {
        return place.point();
    }

    public String getCity() {
        return place.city;
    }

    public String getFormatAddress() {
        return place.district.isEmpty() ? place.name : place.formatAddress();
    }

    @Override
    public String toString() {
        return getFormatAddress();
    }
}

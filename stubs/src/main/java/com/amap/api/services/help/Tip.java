// Stand-in for AMap search SDK's Tip (not served): one input tip, a named place.
package com.amap.api.services.help;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.StandInPlaces;

public class Tip {
    private final StandInPlaces.Place place;

    Tip(StandInPlaces.Place place) {
        this.place = place;
    }

    public String getName() {
        return place.name;
    }

    /** city and district, e.g. 北京市东城区 */
    public String getDistrict() {
        return (place.city.equals(place.province) ? place.city : place.province + place.city) + place.district;
    }

    public String getAdcode() {
        return place.adcode;
    }

    public LatLonPoint getPoint() {
        return place.point();
    }

    @Override
    public String toString() {
        return place.name;
    }
}

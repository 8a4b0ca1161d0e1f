// Stand-in for AMap search SDK's RegeocodeAddress (not served): the address found for a point.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class RegeocodeAddress {
    String formatAddress;
    String city;
    List<PoiItem> pois = new ArrayList<PoiItem>();

    public String getFormatAddress() {
        return formatAddress;
    }

    public String getCity() {
        return city;
    }

    public List<PoiItem> getPois() {
        return pois;
    }

    @Override
    public String toString() {
        return String.valueOf(formatAddress);
    }
}

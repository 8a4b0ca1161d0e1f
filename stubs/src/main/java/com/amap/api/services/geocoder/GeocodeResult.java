// Stand-in for AMap search SDK's GeocodeResult (not served).
package com.amap.api.services.geocoder;

import java.util.List;

public class GeocodeResult {
    private final List<GeocodeAddress> list;

    /**
     * The query is dropped here, whereas the SDK's result keeps it for getGeocodeQuery.
     */
    public GeocodeResult(GeocodeQuery query, List<GeocodeAddress> list) {
        this.list = list;
    }

    public List<GeocodeAddress> getGeocodeAddressList() {
        return list;
    }

    @Override
    public String toString() {
        return String.valueOf(list);
    }
}

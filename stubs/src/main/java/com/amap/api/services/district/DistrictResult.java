// Stand-in for AMap search SDK's DistrictResult (not served).
package com.amap.api.services.district;

import java.util.ArrayList;

public class DistrictResult {
    private final DistrictSearchQuery query;
    private final ArrayList<DistrictItem> district;

    public DistrictResult(DistrictSearchQuery query, java.util.List<DistrictItem> district) {
        this.query = query;
        this.district = new ArrayList<DistrictItem>(district);
    }

    public DistrictSearchQuery getQuery() {
        return query;
    }

    public ArrayList<DistrictItem> getDistrict() {
        return district;
    }
}

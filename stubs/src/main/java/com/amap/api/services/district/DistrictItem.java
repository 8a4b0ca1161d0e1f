// Stand-in for AMap search SDK's DistrictItem (not served): a city or district with its centre.
package com.amap.api.services.district;

import com.amap.api.services.core.LatLonPoint;

public class DistrictItem {
    private final String name;
    private final String adcode;
    private final String level;
    private final LatLonPoint center;

    public DistrictItem(String name, String adcode, String level, LatLonPoint center) {
        this.name = name;
        this.adcode = adcode;
        this.level = level;
        this.center = center;
    }

    public String getName() {
        return name;
    }

    public String getAdcode() {
        return adcode;
    }

    public String getLevel() {
        return level;
    }

    public LatLonPoint getCenter() {
        return center;
    }
}

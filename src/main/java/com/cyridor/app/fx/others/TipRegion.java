/*
 * Immutable value object with a place name and its latitude and longitude. It is Serializable so
 * it can travel as an Intent extra.
 */
package com.cyridor.app.fx.others;

import java.io.Serializable;

/**
 * 搜索选中的地点：名称和经纬度，放在 Intent 的 "tip" 里传递。
 */
public class TipRegion implements Serializable {

    private final String name;
    private final double latitude;
    private final double longitude;

    public TipRegion(String name, double latitude, double longitude) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}

// Stand-in for AMap location SDK's AMapLocation (not served): the device position with the nearest place's address.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    private int errorCode = 0;
    private String errorInfo = "success";
    String city = "";
    String address = "";

    public AMapLocation(String provider) {
        super(provider);
    }

    public AMapLocation(Location location) {
        super(location);
    }

    static AMapLocation error(int code, String info) {
        AMapLocation l = new AMapLocation("lbs");
        l.errorCode = code;
        l.errorInfo = info;
        return l;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public String getCity() {
        return city;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return "AMapLocation[" + getLatitude() + "," + getLongitude() + " " + address + " errorCode=" + errorCode + "]";
    }
}

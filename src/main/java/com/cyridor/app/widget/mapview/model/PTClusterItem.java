/*
 * Holds one map point with a fixed position, an optional title, and the help service or time
 * profile it stands for. The service and profile are attached after construction, and the title
 * can fall back to the profile's nickname.
 */
package com.cyridor.app.widget.mapview.model;

import com.amap.api.maps.model.LatLng;
import com.cyridor.app.model.PTHelpService;
import com.cyridor.app.model.PTProfile;

/**
 * 地图上的一个点：位置、标题，以及它代表的求助服务或时间服务者的资料。
 */
public class PTClusterItem {

    private final LatLng position;
    private String title;
    private PTHelpService helpService;
    private PTProfile timeProfile;

    public PTClusterItem(LatLng position, String title) {
        this.position = position;
        this.title = title;
    }

    /**
     * The title stays null here, so getTitle returns the time profile's nickname once one is set,
     * and null before that.
     */
    public PTClusterItem(double latitude, double longitude) {
        this(new LatLng(latitude, longitude), null);
    }

    public LatLng getPosition() {
        return position;
    }

    /** 标题；没有给出时取时间服务者的昵称。 */
    public String getTitle() {
        // Only a null title falls back to the nickname, so an explicit title wins even when it is
        // empty.
        if (title == null && timeProfile != null) {
            return timeProfile.getNickname();
        }
        return title;
    }

    public PTHelpService getHelpService() {
        return helpService;
    }

    public void setHelpService(PTHelpService helpService) {
        this.helpService = helpService;
    }

    public PTProfile getTimeProfile() {
        return timeProfile;
    }

    public void setTimeProfile(PTProfile timeProfile) {
        this.timeProfile = timeProfile;
    }
}

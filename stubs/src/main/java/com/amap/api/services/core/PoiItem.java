// Stand-in for AMap search SDK's com.amap.api.services.core.PoiItem (not served): a named place near a searched point.
package com.amap.api.services.core;

public class PoiItem {
    private final String poiId;
    private final LatLonPoint point;
    private final String title;
    private final String snippet;
    private String cityName;
    private String adName;
    private int distance = -1;

    public PoiItem(String poiId, LatLonPoint point, String title, String snippet) {
        this.poiId = poiId;
        this.point = point;
        this.title = title;
        this.snippet = snippet;
    }

    static PoiItem of(StandInPlaces.Place p, double fromLat, double fromLng) {
        PoiItem item = new PoiItem("P" + StandInPlaces.places().indexOf(p), p.point(), p.name, p.address);
        item.cityName = p.city;
        item.adName = p.district;
        item.distance = (int) Math.round(StandInPlaces.distance(fromLat, fromLng, p.lat, p.lng));
        return item;
    }

    /** The places within radius metres of the point, nearest first; at least the nearest one. */
    public static java.util.List<PoiItem> around(double lat, double lng, double radius) {
        java.util.List<PoiItem> out = new java.util.ArrayList<PoiItem>();
        for (StandInPlaces.Place p : StandInPlaces.byDistance(lat, lng)) {
            if (!out.isEmpty() && StandInPlaces.distance(lat, lng, p.lat, p.lng) > radius) break;
            out.add(of(p, lat, lng));
        }
        return out;
    }

    public String getPoiId() {
        return poiId;
    }

    public LatLonPoint getLatLonPoint() {
        return point;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public String getCityName() {
        return cityName;
    }

    public String getAdName() {
        return adName;
    }

    public int getDistance() {
        return distance;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PoiItem && ((PoiItem) o).poiId.equals(poiId);
    }

    @Override
    public int hashCode() {
        return poiId.hashCode();
    }

    @Override
    public String toString() {
        return title;
    }
}

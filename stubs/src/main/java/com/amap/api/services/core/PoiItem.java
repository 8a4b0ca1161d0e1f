// Stand-in for AMap search SDK's com.amap.api.services.core.PoiItem (not served): a named place near a searched point.
package com.amap.api.services.core;

public class PoiItem {
    private final String poiId;
    private final LatLonPoint point;
    private final String title;

    public PoiItem(String poiId, LatLonPoint point, String title) {
        this.poiId = poiId;
        this.point = point;
        this.title = title;
    }

    /** The places within radius metres of the point, nearest first; at least the nearest one. */
    public static java.util.List<PoiItem> around(double lat, double lng, double radius) {
        java.util.List<PoiItem> out = new java.util.ArrayList<PoiItem>();
        for (StandInPlaces.Place p : StandInPlaces.byDistance(lat, lng)) {
            if (!out.isEmpty() && StandInPlaces.distance(lat, lng, p.lat, p.lng) > radius) break;
            out.add(new PoiItem("P" + StandInPlaces.places().indexOf(p), p.point(), p.name));
        }
        return out;
    }

    public LatLonPoint getLatLonPoint() {
        return point;
    }

    public String getTitle() {
        return title;
    }

    /** The place's street address. */
    public String getSnippet() {
        for (StandInPlaces.Place p : StandInPlaces.places()) {
            if (p.name.equals(title)) return p.address;
        }
        return "";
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

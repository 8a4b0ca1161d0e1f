// Stand-in for AMap's place data on its servers: the small place list shipped in amap/places.json.
package com.amap.api.services.core;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class StandInPlaces {

    /** One named place (or, with an empty district, a city centre). */
    public static final class Place {
        public final String name, province, city, district, address, adcode;
        public final double lat, lng;

        Place(String name, String province, String city, String district, String address, String adcode,
              double lat, double lng) {
            this.name = name;
            this.adcode = adcode;
            this.province = province;
            this.city = city;
            this.district = district;
            this.address = address;
            this.lat = lat;
            this.lng = lng;
        }

        public LatLonPoint point() {
            return new LatLonPoint(lat, lng);
        }

        /** province, city (unless the same), district, street and name, as one line */
        public String formatAddress() {
            StringBuilder sb = new StringBuilder(province);
            if (!city.equals(province)) sb.append(city);
            sb.append(district).append(address);
            if (!address.equals(name)) sb.append(name);
            return sb.toString();
        }
    }

    private static List<Place> places;
    private static List<Place> cities;

    private StandInPlaces() {
    }

    /**
     * The place list is read from the classpath once, on first use, and a missing or malformed
     * file throws IllegalStateException, whereas AMap's services answer such searches from their
     * servers.
     */
    private static synchronized void load() {
        if (places != null) return;
        places = new ArrayList<Place>();
        cities = new ArrayList<Place>();
        try {
            InputStream in = StandInPlaces.class.getResourceAsStream("/amap/places.json");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            in.close();
            JSONObject root = new JSONObject(out.toString("UTF-8"));
            JSONArray a = root.getJSONArray("cities");
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                cities.add(new Place(o.getString("name"), o.getString("province"), o.getString("name"), "", "",
                        o.getString("adcode"), o.getDouble("lat"), o.getDouble("lng")));
            }
            a = root.getJSONArray("places");
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                places.add(new Place(o.getString("name"), o.getString("province"), o.getString("city"),
                        o.getString("district"), o.getString("address"), o.getString("adcode"), o.getDouble("lat"), o.getDouble("lng")));
            }
        } catch (Exception e) {
            throw new IllegalStateException("amap/places.json unreadable", e);
        }
    }

    public static List<Place> places() {
        load();
        return places;
    }

    public static List<Place> cities() {
        load();
        return cities;
    }

    /** Great-circle distance in metres. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000.0;
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Places sorted by distance from the point, nearest first. */
    public static List<Place> byDistance(final double lat, final double lng) {
        List<Place> list = new ArrayList<Place>(places());
        Collections.sort(list, new Comparator<Place>() {
            @Override
            public int compare(Place a, Place b) {
                return Double.compare(distance(lat, lng, a.lat, a.lng), distance(lat, lng, b.lat, b.lng));
            }
        });
        return list;
    }

    /** The nearest place within maxMetres, or null. */
    public static Place nearest(double lat, double lng, double maxMetres) {
        List<Place> list = byDistance(lat, lng);
        if (list.isEmpty()) return null;
        Place p = list.get(0);
        return distance(lat, lng, p.lat, p.lng) <= maxMetres ? p : null;
    }

    /** A city name matches with or without its trailing 市. */
    public static boolean sameCity(String a, String b) {
        if (a == null || b == null) return false;
        return strip(a).equals(strip(b));
    }

    /** The place lies in the city given by name or by adcode. */
    public static boolean inCity(Place p, String city) {
        String c = city.trim();
        if (c.matches("[0-9]{6}")) {
            while (c.endsWith("00")) c = c.substring(0, c.length() - 2);
            return p.adcode.startsWith(c);
        }
        return sameCity(p.city, c) || c.equals(p.district);
    }

    private static String strip(String s) {
        s = s.trim();
        return s.endsWith("市") ? s.substring(0, s.length() - 1) : s;
    }

    /** The city centre by name, or null. */
    public static Place city(String name) {
        for (Place c : cities()) {
            if (sameCity(c.name, name)) return c;
        }
        return null;
    }

    /** Places matching the text, best first: same name, name holding it, name held by it, street or district holding it. */
    public static List<Place> search(String text, String city) {
        List<Place> out = new ArrayList<Place>();
        if (text == null) return out;
        String t = text.trim();
        if (t.isEmpty()) return out;
        for (int pass = 0; pass < 4; pass++) {
            for (Place p : places()) {
                if (city != null && city.trim().length() > 0 && !inCity(p, city)) continue;
                boolean hit = pass == 0 ? p.name.equals(t)
                        : pass == 1 ? p.name.contains(t)
                        : pass == 2 ? t.contains(p.name)
                        : (p.address.length() > 1 && p.address.contains(t)) || (p.district + p.name).contains(t);
                if (hit && !out.contains(p)) out.add(p);
            }
        }
        return out;
    }
}

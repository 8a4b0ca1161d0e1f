// Stand-in for AMap search SDK's RouteSearch (not served; needs AMap's servers): a drive route is the straight line.
package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.StandInPlaces;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RouteSearch {
    public interface OnRouteSearchListener {
        void onBusRouteSearched(BusRouteResult result, int rCode);

        void onDriveRouteSearched(DriveRouteResult result, int rCode);

        void onWalkRouteSearched(WalkRouteResult result, int rCode);

        void onRideRouteSearched(RideRouteResult result, int rCode);
    }

    public static class FromAndTo {
        private final LatLonPoint from;
        private final LatLonPoint to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = from;
            this.to = to;
        }

        public LatLonPoint getFrom() {
            return from;
        }

        public LatLonPoint getTo() {
            return to;
        }
    }

    public static class DriveRouteQuery {
        private final FromAndTo fromAndTo;
        private final int mode;

        /**
         * passedBy, avoidPolygons and avoidRoad are dropped, so unlike in the SDK they never shape
         * the route.
         */
        public DriveRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedBy,
                               List<List<LatLonPoint>> avoidPolygons, String avoidRoad) {
            this.fromAndTo = fromAndTo;
            this.mode = mode;
        }

        public FromAndTo getFromAndTo() {
            return fromAndTo;
        }

        public int getMode() {
            return mode;
        }
    }

    private OnRouteSearchListener listener;

    public RouteSearch(Context context) {
    }

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        this.listener = listener;
    }

    /**
     * Gives one path holding one two-point step along the straight line from start to target, both
     * as long as the great-circle distance, whatever the mode; the SDK returns road routes from
     * its servers.
     */
    public DriveRouteResult calculateDriveRoute(DriveRouteQuery query) {
        LatLonPoint from = query.getFromAndTo().getFrom();
        LatLonPoint to = query.getFromAndTo().getTo();
        float distance = (float) StandInPlaces.distance(from.getLatitude(), from.getLongitude(),
                to.getLatitude(), to.getLongitude());
        DriveStep step = new DriveStep(distance, new ArrayList<LatLonPoint>(Arrays.asList(from, to)));
        List<DrivePath> paths = new ArrayList<DrivePath>();
        paths.add(new DrivePath(distance, step));
        return new DriveRouteResult(query, from, to, paths);
    }

    /**
     * Computed on the calling thread with only the callback posted to the main looper, always with
     * code 1000; no other listener method is ever called.
     */
    public void calculateDriveRouteAsyn(DriveRouteQuery query) {
        final DriveRouteResult result = calculateDriveRoute(query);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onDriveRouteSearched(result, 1000);
            }
        });
    }
}

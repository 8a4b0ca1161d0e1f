// Stand-in for AMap location SDK's AMapLocationClient (not served): reports the position Android's LocationManager gives.
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.amap.api.services.core.StandInPlaces;

public class AMapLocationClient {
    /** A fix farther than this from every known place gets no address. */
    private static final double MAX_ADDRESS_DISTANCE = 50000;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean started;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (started && (option.isMockEnable() || !location.isMock())) deliver(withAddress(location));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option == null ? new AMapLocationClientOption() : option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /** Reports the last known position at once, then (unless once-only) each new one. */
    public void startLocation() {
        stopUpdates();
        started = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) return;
                // The first report is the newest last-known fix among the device's providers,
                // which may be old, rather than a fresh fix as AMap's own client makes.
                AMapLocation first = locate();
                deliver(first);
                if (started && !option.isOnceLocation() && first.getErrorCode() != 12) {
                    requestUpdates();
                }
            }
        });
    }

    public void stopLocation() {
        started = false;
        stopUpdates();
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private boolean permitted() {
        int pid = Process.myPid(), uid = Process.myUid();
        return context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, pid, uid) == PackageManager.PERMISSION_GRANTED
                || context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, pid, uid) == PackageManager.PERMISSION_GRANTED;
    }

    private LocationManager manager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private AMapLocation locate() {
        if (!permitted()) {
            return AMapLocation.error(12, "缺少定位权限");
        }
        LocationManager lm = manager();
        Location best = null;
        if (lm != null) {
            for (String provider : lm.getAllProviders()) {
                Location l;
                try {
                    l = lm.getLastKnownLocation(provider);
                } catch (SecurityException e) {
                    return AMapLocation.error(12, "缺少定位权限");
                }
                if (l == null || (!option.isMockEnable() && l.isMock())) continue;
                if (best == null || l.getTime() > best.getTime()) best = l;
            }
        }
        if (best == null) {
            return AMapLocation.error(14, "定位失败，设备当前没有可用的位置");
        }
        return withAddress(best);
    }

    private AMapLocation withAddress(Location l) {
        AMapLocation loc = new AMapLocation(l);
        if (option.isNeedAddress()) {
            // The address comes from the nearest StandInPlaces entry within 50 km, not from AMap's
            // reverse geocoding; a farther fix keeps an empty city and address.
            StandInPlaces.Place p = StandInPlaces.nearest(l.getLatitude(), l.getLongitude(), MAX_ADDRESS_DISTANCE);
            if (p != null) {
                loc.city = p.city;
                loc.address = p.formatAddress();
            }
        }
        return loc;
    }

    private void requestUpdates() {
        LocationManager lm = manager();
        if (lm == null) return;
        for (String provider : lm.getAllProviders()) {
            try {
                lm.requestLocationUpdates(provider, option.getInterval(), 0, updates, Looper.getMainLooper());
            } catch (RuntimeException e) {
                // a provider the device lacks or does not allow
            }
        }
    }

    private void stopUpdates() {
        LocationManager lm = manager();
        if (lm != null) {
            try {
                lm.removeUpdates(updates);
            } catch (RuntimeException ignored) {
            }
        }
    }

    private void deliver(AMapLocation location) {
        if (listener != null) listener.onLocationChanged(location);
        if (option.isOnceLocation()) {
            started = false;
            stopUpdates();
        }
    }
}

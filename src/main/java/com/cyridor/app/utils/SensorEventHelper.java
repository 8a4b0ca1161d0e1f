/*
 * Turns orientation-sensor headings into rotation of one map marker. The register and unregister
 * calls pair the listener with the sensor manager, setCurrentMarker picks the target, and
 * onSensorChanged throttles, normalises and applies each reading. The last applied angle and the
 * time of the last rotation carry over between events.
 */
package com.cyridor.app.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import com.amap.api.maps.model.Marker;

/**
 * 按手机朝向旋转地图上的定位标记。朝向变化超过 3 度、且距上次旋转超过 100ms 时才更新。
 */
public class SensorEventHelper implements SensorEventListener {
    private static final int TIME_SENSOR = 100;
    private final SensorManager sensorManager;
    private final Sensor sensor;
    private final Context context;
    private long lastTime = 0;
    private float angle;
    private Marker marker;

    public SensorEventHelper(Context context) {
        this.context = context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The sensor is null when the service or the orientation sensor is absent, and both
        // register calls then do nothing.
        sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    }

    public void registerSensorListener() {
        if (sensorManager != null && sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void unRegisterSensorListener() {
        if (sensorManager != null && sensor != null) {
            sensorManager.unregisterListener(this, sensor);
        }
    }

    public void setCurrentMarker(Marker marker) {
        this.marker = marker;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // lastTime changes only after a rotation is applied, so the 100 ms gap is measured from
        // the last applied rotation, not the last event.
        if (System.currentTimeMillis() - lastTime < TIME_SENSOR) {
            return;
        }
        if (event.sensor.getType() != Sensor.TYPE_ORIENTATION) {
            return;
        }
        float x = event.values[0];
        x += getScreenRotationOnPhone();
        // Adds the screen rotation and folds the heading into -180..180: a reading of 300 with the
        // display at ROTATION_90 gives 390 % 360 = 30, and a reading of 350 at rotation 0 gives
        // -10.
        x %= 360.0F;
        if (x > 180.0F) {
            x -= 360.0F;
        } else if (x < -180.0F) {
            x += 360.0F;
        }
        if (Math.abs(angle - x) < 3.0f) {
            return;
        }
        // A NaN heading passes the 3-degree check, since any comparison with NaN is false, and is
        // stored as 0.
        angle = Float.isNaN(x) ? 0 : x;
        if (marker != null) {
            // 标记按逆时针角度旋转
            marker.setRotateAngle(360 - angle);
        }
        lastTime = System.currentTimeMillis();
    }

    // 屏幕旋转带来的角度补偿
    private int getScreenRotationOnPhone() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return 0;
        }
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return -90;
            default:
                return 0;
        }
    }
}

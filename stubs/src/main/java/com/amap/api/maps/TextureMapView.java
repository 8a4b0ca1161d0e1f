// Stand-in for the 3dmap jar's TextureMapView, whose renderer is native (under Robolectric it never loads nor moves): a plain view holding a plain AMap.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TextureMapView extends FrameLayout {
    private AMap map;

    public TextureMapView(Context context) {
        super(context);
        init(context);
    }

    public TextureMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TextureMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        try {
            // lets BitmapDescriptorFactory load resources and views, as the real view does
            MapsInitializer.initialize(context);
        } catch (Exception ignored) {
        }
    }

    public AMap getMap() {
        if (map == null) {
            map = new AMap(this);
            map.scheduleLoaded();
        }
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        getMap();
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        if (map != null) map.clear();
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return (map != null && map.dispatchTouch(event)) || super.onTouchEvent(event);
    }
}

/*
 * Keeps the activity's first content child sized to the window area that stays visible, so a soft
 * keyboard shrinks the child instead of covering it. enable builds an instance that registers a
 * global layout listener on that child. On each layout pass, adjustLayout measures the visible
 * frame through computeVisibleHeight and sets a new height only when the measurement differs from
 * the previous one.
 */
package com.cyridor.app.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

/**
 * Resizes the activity content whenever the visible window area changes,
 * e.g. when the soft keyboard is shown or hidden.
 */
public class AndroidAdjustResizeBugFix {

    private Activity activity;
    private View contentView;
    private int lastVisibleHeight;
    private FrameLayout.LayoutParams contentParams;
    private int statusBarHeight;

    /**
     * The content frame must already hold a child; with none, contentView is null and registering
     * the listener throws.
     */
    private AndroidAdjustResizeBugFix(Activity activity) {
        this.activity = activity;
        FrameLayout parent = (FrameLayout) activity.findViewById(android.R.id.content);
        contentView = parent.getChildAt(0);
        statusBarHeight = getStatusBarHeight();
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        adjustLayout();
                    }
                }
        );
        contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    /**
     * The instance is not returned; the listener registered on the view tree keeps it reachable.
     */
    public static void enable(Activity activity) {
        new AndroidAdjustResizeBugFix(activity);
    }

    final void adjustLayout() {
        int visibleHeight = computeVisibleHeight();
        // lastVisibleHeight starts at 0, so the first layout pass always sets a height.
        if (visibleHeight != lastVisibleHeight) {
            int height = contentView.getRootView().getHeight();
            // The keyboard counts as shown when more than a quarter of the root height is hidden.
            // Example: root 1920 and visible 1100 hide 820, which is more than 480, so the height
            // becomes 1100.
            if (height - visibleHeight > height / 4) {
                contentParams.height = visibleHeight;
            } else {
                contentParams.height = height;
            }
            contentView.requestLayout();
            lastVisibleHeight = visibleHeight;

        }
    }

    private int computeVisibleHeight() {
        Rect localRect = new Rect();
        contentView.getWindowVisibleDisplayFrame(localRect);
        return localRect.bottom - localRect.top + statusBarHeight;
    }

    /**
     * Falls back to 0 when the reflective lookup fails, so measured heights then leave out the
     * status bar.
     */
    private int getStatusBarHeight() {
        int result = 0;
        try {
            Class c = Class.forName("com.android.internal.R$dimen");
            Object o = c.newInstance();
            Field field = c.getField("status_bar_height");
            int statusBarHeight1 = Integer.parseInt(field.get(o).toString());
            result = activity.getResources().getDimensionPixelSize(statusBarHeight1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}

/*
 * Wraps an activity's window content and lets a rightward horizontal drag move it across the
 * screen. onInterceptTouchEvent takes the gesture from children once the drag is clearly to the
 * right. onTouchEvent then shifts the content and, on release, either finishes the activity or
 * snaps the content back.
 */
package com.cyridor.app.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 右滑返回：attachToActivity 把窗口内容放进本布局，从左向右滑过一半宽度时关闭页面，
 * 不到一半时内容回到原位。
 */
public class SwipeBackLayout extends FrameLayout {

    private Activity activity;
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean dragging;

    public SwipeBackLayout(Context context) {
        this(context, null);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void attachToActivity(Activity activity) {
        this.activity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The decor's first child holds the window content. It is moved under this layout, and
        // this layout takes its place in the decor.
        View content = decor.getChildAt(0);
        // A view can have only one parent, so it must leave the decor before addView.
        decor.removeView(content);
        addView(content);
        decor.addView(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Screen coordinates, so the distance does not depend on where the content has
                // moved.
                downX = ev.getRawX();
                downY = ev.getRawY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getRawX() - downX;
                // Only a rightward move beyond the slop that is wider than it is tall counts. With
                // slop 24, dx = 40 and dy = 10 starts a drag; a leftward move never does.
                if (dx > touchSlop && dx > Math.abs(ev.getRawY() - downY)) {
                    dragging = true;
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getChildCount() == 0) {
            return super.onTouchEvent(event);
        }
        View content = getChildAt(0);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                dragging = false;
                // Claiming ACTION_DOWN keeps the rest of the gesture coming here when no child
                // took it.
                return true;
            case MotionEvent.ACTION_MOVE:
                float moveX = event.getRawX() - downX;
                if (!dragging && moveX > touchSlop && moveX > Math.abs(event.getRawY() - downY)) {
                    dragging = true;
                }
                if (dragging) {
                    // Clamped at 0, so the content never moves left of its place.
                    content.setTranslationX(Math.max(0, moveX));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // With width 1080, a release at 600 passes 540 and finishes the activity, while
                // 400 snaps back. Without an attached activity the content always returns.
                if (content.getTranslationX() > getWidth() / 2f && activity != null) {
                    activity.finish();
                } else {
                    content.setTranslationX(0);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}

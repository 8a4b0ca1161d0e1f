/*
 * Callback receiving the wheel together with its previous and new current index.
 */
package com.cyridor.app.widget.wheelview;

/**
 * WheelView 当前项改变时的回调。
 */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}

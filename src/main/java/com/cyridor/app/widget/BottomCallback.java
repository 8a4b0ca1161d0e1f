/*
 * Maps the popup's ok and no clicks onto top and bottom, so a subclass only writes those two
 * methods.
 */
package com.cyridor.app.widget;

/**
 * PopWindowUtil.showBottomPop 的回调：上面一项（保存）报 top，下面一项（不保存）报 bottom，取消不报。
 */
public abstract class BottomCallback implements PopWindowUtil.OnBottomClickListener {

    public abstract void top();

    public abstract void bottom();

    @Override
    public void onOkClick() {
        top();
    }

    @Override
    public void onNoClick() {
        bottom();
    }

    @Override
    public void onCancelClick() {
    }
}

/*
 * Maps the center-popup listener onto two abstract methods. Both OK callbacks call positive, with
 * the text from onOkClickText discarded, and cancel calls dismiss.
 */
package com.cyridor.app.widget;

/**
 * PopWindowUtil.showCenterPop 的回调：确定报 positive，取消报 dismiss。
 */
public abstract class PopCallback implements PopWindowUtil.OnCenterClickListener {

    public abstract void positive();

    public abstract void dismiss();

    @Override
    public void onOkClick() {
        positive();
    }

    @Override
    public void onCancelClick() {
        dismiss();
    }

    @Override
    public void onOkClickText(String text) {
        positive();
    }
}

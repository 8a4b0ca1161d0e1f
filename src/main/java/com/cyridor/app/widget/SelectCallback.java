/*
 * Routes the select popup's index to two abstract methods: index 1 calls select_left, and every
 * other index calls select_right.
 */
package com.cyridor.app.widget;

/**
 * PopWindowUtil.pop_select 的回调：图片一项报 select_left，视频一项报 select_right。
 */
public abstract class SelectCallback implements PopWindowUtil.OnSelectClickListaner {

    public abstract void select_left();

    public abstract void select_right();

    @Override
    public void onClick(int index) {
        if (index == 1) {
            select_left();
        } else {
            select_right();
        }
    }
}

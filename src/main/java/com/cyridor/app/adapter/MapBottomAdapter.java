/*
 * Serves a caller-supplied list of ready-made Views as ViewPager pages, adding and removing them
 * as the pager asks. setViews must be called before the pager queries getCount, because the list
 * starts null.
 */
package com.cyridor.app.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class MapBottomAdapter extends PagerAdapter {
    private ArrayList<View> views;

    @Override
    public int getCount() {
        return views.size();
    }

    /**
     * 判断页面视图与instantiateItem返回的对象是否为同一个
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page View itself as its key, so identity comparison is
        // enough.
        return (view == object);

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Skips removal when the position is beyond the current list, for example after setViews
        // supplied a shorter list.
        if (views.size() > position) {
            ((ViewPager) container).removeView(views.get(position));
        }
    }

    /**
     * 实例化页卡，将要显示的内容载入到容器中
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ((ViewPager) container).addView(views.get(position));
        // The returned view is the key later given to isViewFromObject and destroyItem.
        return views.get(position);
    }

    public void setViews(ArrayList<View> views) {
        this.views = views;
    }
}

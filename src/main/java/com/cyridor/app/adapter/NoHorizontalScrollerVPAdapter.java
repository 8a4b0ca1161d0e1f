/*
 * Serves a ViewPager its pages from the fragment list given at construction; getItem and getCount
 * both read that list, so page i shows the list's i-th fragment.
 */
package com.cyridor.app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 表情分类的页：每页一个 Fragment。
 */
public class NoHorizontalScrollerVPAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments;

    public NoHorizontalScrollerVPAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages, so getItem is not asked for any position.
        return fragments == null ? 0 : fragments.size();
    }
}

/*
 * A two-page screen for order messages: the first page lists messages the user published, the
 * second lists messages pushed to the user. The title tabs and the ViewPager stay in step through
 * selectTab, which both tab clicks and page swipes call. The adapter replaces the stored fragments
 * with the ones the FragmentManager actually attaches, so pubFragment points at the live page when
 * onResume asks it to load.
 */
package com.cyridor.app.activity.message;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.fragment.FraPubOrderMsgList;
import com.cyridor.app.fragment.FraReceivedOrderMsgList;

import java.util.ArrayList;

public class OrderMsgActivity extends BaseAcivity {

    private FraPubOrderMsgList pubFragment; // 我发布的消息列表
    private FraReceivedOrderMsgList receivedFragment; // 推送给我的消息列表

    private TextView pubTab;
    private TextView receivedTab;

    private ViewPager viewPager;

    /**
     * Page list indexed by pager position: 0 is published and 1 is received. instantiateItem
     * overwrites each entry.
     */
    private ArrayList<Fragment> fragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_order_message);

        initFragments();
        initTabViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Asks the published page to load on every resume. Whether it loads is decided inside
        // loadIfReady.
        if (pubFragment != null) {
            pubFragment.loadIfReady();
        }
    }

    private void initFragments() {

        fragments = new ArrayList<>();

        pubFragment = new FraPubOrderMsgList();
        receivedFragment = new FraReceivedOrderMsgList();

        fragments.add(pubFragment);
        fragments.add(receivedFragment);

    }

    private void initTabViews() {

        ImageView backImg = (ImageView) findViewById(R.id.title_back);
        pubTab = (TextView) findViewById(R.id.pub_order_msg_list);
        receivedTab = (TextView) findViewById(R.id.received_order_msg_list);
        viewPager = (ViewPager) findViewById(R.id.content_viewpager);

        viewPager.setAdapter(new MyViewPagerAdapter(getSupportFragmentManager()));

        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        pubTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(0);

            }
        });

        receivedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1);
            }
        });

        // A swipe goes through selectTab too, so the tab styling follows the page.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Any index other than 0 selects the received page. setCurrentItem can call back into
     * selectTab through onPageSelected, which only reapplies the same page and styling.
     */
    final void selectTab(int index) {
        if (index == 0) {

            if (viewPager != null) {
                viewPager.setCurrentItem(0);
            }

            if (pubTab != null) {
                // The selected tab gets main_blue text and the other tab gets
                // main_background_color.
                pubTab.setTextColor(getResources().getColor(R.color.main_blue));
                pubTab.setBackgroundResource(R.drawable.order_title_bg_rights);
            }
            if (receivedTab != null) {
                receivedTab.setTextColor(getResources().getColor(R.color.main_background_color));
                receivedTab.setBackgroundResource(R.drawable.order_title_bg_lefts);
            }
        } else {

            if (viewPager != null) {
                viewPager.setCurrentItem(1);
            }

            if (pubTab != null) {
                receivedTab.setTextColor(getResources().getColor(R.color.main_blue));
                receivedTab.setBackgroundResource(R.drawable.order_title_bg_right);
            }
            if (receivedTab != null) {
                pubTab.setTextColor(getResources().getColor(R.color.main_background_color));
                pubTab.setBackgroundResource(R.drawable.order_title_bg_left);
            }
        }

    }

    private class MyViewPagerAdapter extends FragmentPagerAdapter {

        public MyViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After recreation, super may return a fragment restored by the FragmentManager
            // instead of the one created in initFragments. Storing it keeps fragments, pubFragment
            // and receivedFragment pointing at the attached instances.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, fragment);
            if (position == 0) {
                pubFragment = (FraPubOrderMsgList) fragment;
            } else {
                receivedFragment = (FraReceivedOrderMsgList) fragment;
            }
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

        }
    }
}

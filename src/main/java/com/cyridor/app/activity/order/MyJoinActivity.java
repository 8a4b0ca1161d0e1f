/*
 * Lists the user's taken orders in four tabs over a ViewPager, one prebuilt fragment per page.
 * onCreate finds the views and then builds the fragment list, which the adapter serves by index.
 * Tab clicks and swipes both go through selectTab, so the highlighted tab follows the visible
 * page. List index, tab position and pager item must stay aligned: 0 is all, 1 is new, 2 is doing
 * and 3 is check.
 */
package com.cyridor.app.activity.order;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.fragment.FragmentMyJoinAll;
import com.cyridor.app.fragment.FragmentMyJoinCheck;
import com.cyridor.app.fragment.FragmentMyJoinDoing;
import com.cyridor.app.fragment.FragmentMyJoinNew;

import java.util.ArrayList;

/**
 * 我的接单
 */
public class MyJoinActivity extends BaseAcivity implements View.OnClickListener{
    private ImageView backButton;
    private TextView titleText;

    private RelativeLayout allTab;
    private RelativeLayout newJoinTab;
    private RelativeLayout doingTab;
    private RelativeLayout checkTab;
    private TextView allText;
    private TextView newJoinText;
    private TextView doingText;
    private TextView checkText;
    private ImageView allLine;
    private ImageView newJoinLine;
    private ImageView doingLine;
    private ImageView checkLine;

    private ViewPager pager;

    private FragmentMyJoinAll allFragment;
    private FragmentMyJoinNew newJoinFragment;
    private FragmentMyJoinDoing doingFragment;
    private FragmentMyJoinCheck checkFragment;

    /**
     * Built once in initFragments. The adapter serves these exact instances, and their order must
     * match the positions used by onClick and selectTab.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.theme_publish_pt);
        setContentView(R.layout.act_my_join);

        // initViews must run first, because initFragments sets the adapter on the pager that
        // initViews looks up.
        initViews();
        initFragments();
    }

    private void initViews(){
        backButton = (ImageView) findViewById(R.id.btn_back);
        titleText = (TextView) findViewById(R.id.title_text);

        titleText.setText("我的接单");
        backButton.setOnClickListener(this);

        allTab = (RelativeLayout) findViewById(R.id.act_mu_join_all_rl);
        newJoinTab = (RelativeLayout) findViewById(R.id.act_mu_join_newjoin_rl);
        doingTab = (RelativeLayout) findViewById(R.id.act_mu_join_doing_rl);
        checkTab = (RelativeLayout) findViewById(R.id.act_mu_join_check_rl);

        allText = (TextView) findViewById(R.id.act_mu_join_all_text);
        newJoinText = (TextView) findViewById(R.id.act_mu_join_newjoin_text);
        doingText = (TextView) findViewById(R.id.act_mu_join_doing_text);
        checkText = (TextView) findViewById(R.id.act_mu_join_check_text);

        allLine = (ImageView) findViewById(R.id.act_mu_join_all_line);
        newJoinLine = (ImageView) findViewById(R.id.act_mu_join_newjoin_line);
        doingLine = (ImageView) findViewById(R.id.act_mu_join_doing_line);
        checkLine = (ImageView) findViewById(R.id.act_mu_join_check_line);

        pager = (ViewPager) findViewById(R.id.act_my_join_viewpager);

        allTab.setOnClickListener(this);
        newJoinTab.setOnClickListener(this);
        doingTab.setOnClickListener(this);
        checkTab.setOnClickListener(this);
    }

    private void initFragments(){
        allFragment = new FragmentMyJoinAll();
        newJoinFragment = new FragmentMyJoinNew();
        doingFragment = new FragmentMyJoinDoing();
        checkFragment = new FragmentMyJoinCheck();

        // The order of these adds defines the page indexes, and through them which tab each page
        // highlights.
        fragments.add(allFragment);
        fragments.add(newJoinFragment);
        fragments.add(doingFragment);
        fragments.add(checkFragment);

        pager.setAdapter(new MyFrageStatePagerAdapter(getSupportFragmentManager()));
        // A swipe reports the new page index here, which keeps the tab highlight in step with the
        // page.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                selectTab(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_back:
                finish();
                break;
            case R.id.act_mu_join_all_rl:
                // setCurrentItem fires onPageSelected when the page actually changes, so selectTab
                // may run a second time with the same index; repeating it gives the same state.
                selectTab(0);
                if(pager!=null){
                    pager.setCurrentItem(0);
                }
                break;
            case R.id.act_mu_join_newjoin_rl:
                selectTab(1);
                if(pager!=null){
                    pager.setCurrentItem(1);
                }
                break;
            case R.id.act_mu_join_doing_rl:
                selectTab(2);
                if(pager!=null){
                    pager.setCurrentItem(2);
                }
                break;
            case R.id.act_mu_join_check_rl:
                selectTab(3);
                if(pager!=null){
                    pager.setCurrentItem(3);
                }
                break;
        }
    }

    /**
     * 选中Tab
     */
    final void selectTab(int position){
        // Every tab is first reset to the light color with its underline hidden, then the chosen
        // one is set to white with its underline shown. A position outside 0–3 leaves no tab
        // highlighted.
        allText.setTextColor(getResources().getColor(R.color.tab_main_light_color));
        newJoinText.setTextColor(getResources().getColor(R.color.tab_main_light_color));
        doingText.setTextColor(getResources().getColor(R.color.tab_main_light_color));
        checkText.setTextColor(getResources().getColor(R.color.tab_main_light_color));

        allLine.setVisibility(View.GONE);
        newJoinLine.setVisibility(View.GONE);
        doingLine.setVisibility(View.GONE);
        checkLine.setVisibility(View.GONE);

        if(position==0){
            if(allText!=null){
                allText.setTextColor(getResources().getColor(R.color.white));
                allLine.setVisibility(View.VISIBLE);
            }
        }else if(position==1){
            if(newJoinText!=null){
                newJoinText.setTextColor(getResources().getColor(R.color.white));
                newJoinLine.setVisibility(View.VISIBLE);
            }
        }else if(position==2){
            if(doingText!=null){
                doingText.setTextColor(getResources().getColor(R.color.white));
                doingLine.setVisibility(View.VISIBLE);
            }
        }else if(position==3){
            if(checkText!=null){
                checkText.setTextColor(getResources().getColor(R.color.white));
                checkLine.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Serves the prebuilt fragments from the `fragments` list instead of creating new ones in
     * getItem.
     */
    class MyFrageStatePagerAdapter extends FragmentPagerAdapter {


        public MyFrageStatePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Returns the same stored instance each time, so any state a page holds belongs to
            // that single fragment.
            return fragments.get(i);
        }

        @Override
        public int getCount() {
            // The page count follows the list size, which is four after initFragments.
            return fragments.size();
        }



        // 不销毁页面，保留已创建的 Fragment
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

    }
}

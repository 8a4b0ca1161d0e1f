/*
 * Shows a partner's money records on three swipeable pages: calls, fees and chats. onCreate builds
 * the tab views, then loadReceipts fetches all records for the partner id in the intent and sorts
 * them by detail into three lists. Only in that callback are the three fragments created, given
 * their lists and added to fragmentList, and only then does the pager get an adapter that serves
 * fragmentList by position. Tab taps move the pager, and each page change calls selectTab to
 * restyle the tabs.
 */
package com.cyridor.app.activity.message;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.fragment.FragmentCall;
import com.cyridor.app.fragment.FragmentFee;
import com.cyridor.app.fragment.FragmentInfo;
import com.cyridor.app.model.PTReceipt;

import java.util.ArrayList;
import java.util.List;

public class ChatBillingNewActivity extends BaseAcivity implements View.OnClickListener {
    private ImageView backButton;

    private TextView titleView;

    private TextView callTab;
    private TextView tipTab;
    private TextView infoTab;

    private View callLine;
    private View tipLine;
    private View infoLine;

    ViewPager viewPager;

    private RelativeLayout callTabLayout;
    private RelativeLayout tipTabLayout;
    private RelativeLayout infoTabLayout;

    ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();
    FragmentCall callFragment;
    FragmentFee feeFragment;
    FragmentInfo infoFragment;


    /**
     * Filled only by the fetch callback and handed to the fragments. Records whose detail is not
     * "call", "fee" or "chat" go into none of them.
     */
    List<PTReceipt> callReceipts = new ArrayList<PTReceipt>();
    List<PTReceipt> feeReceipts = new ArrayList<PTReceipt>();
    List<PTReceipt> chatReceipts = new ArrayList<PTReceipt>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pager's fragments are not restored after a recreation, so getItem hands out the new
        // fragments that hold the receipts.
        super.onCreate(null);
        setTheme(R.style.theme_publish_pt);
        setContentView(R.layout.activity_chat_billing2);
        initViews();
        loadReceipts();
    }

    private void loadReceipts() {
        Intent intent = getIntent();
        String userId = intent.getStringExtra("chat_setting_userID");
        // Until this callback runs, the pager has no adapter and shows no pages.
        PTReceipt.getReceiptByPartnerIDForChat(userId, new PTReceipt.GetCallback() {
            @Override
            public void onReceiptsLoaded(List<PTReceipt> list) {
                callReceipts.clear();
                feeReceipts.clear();
                chatReceipts.clear();

                if (list != null) {
                    for (PTReceipt PTReceipt : list) {
                        if ("call".equals(PTReceipt.getDetail())) {
                            callReceipts.add(PTReceipt);
                        } else if ("fee".equals(PTReceipt.getDetail())) {
                            feeReceipts.add(PTReceipt);
                        } else if ("chat".equals(PTReceipt.getDetail())) {
                            chatReceipts.add(PTReceipt);
                        }
                    }
                }

                // The order of fragmentList fixes the page indices: 0 is calls, 1 is fees and 2 is
                // chats. These match the tab layouts in onClick and the branches in selectTab.
                callFragment = new FragmentCall();
                feeFragment = new FragmentFee();
                infoFragment = new FragmentInfo();

                fragmentList.add(callFragment);
                fragmentList.add(feeFragment);
                fragmentList.add(infoFragment);

                callFragment.setReceipts(callReceipts);
                feeFragment.setReceipts(feeReceipts);
                infoFragment.setReceipts(chatReceipts);
                // The adapter is set only after the fragments have their lists, so getItem never
                // hands out a fragment before setReceipts has run on it.
                viewPager.setAdapter(new MessageBillPagerAdapter(ChatBillingNewActivity.this.getSupportFragmentManager()));
                viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageSelected(int arg0) {

                        // Every page change, whether from a swipe or from a tab tap in onClick,
                        // comes through here to restyle the tabs.
                        selectTab(arg0);
                    }

                    @Override
                    public void onPageScrolled(int arg0, float arg1, int arg2) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int arg0) {

                    }
                });

            }
        });
    }

    private void initViews() {
        // title
        backButton = (ImageView) findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView = (TextView) findViewById(R.id.title_text);
        titleView.setText("聊天收支记录");

        //tab
        callTab = (TextView) findViewById(R.id.act_billcall_text);
        tipTab = (TextView) findViewById(R.id.act_billtip_text);
        infoTab = (TextView) findViewById(R.id.act_billinfo_text);

        callLine = findViewById(R.id.act_billcall_line);
        tipLine = findViewById(R.id.act_billtip_line);
        infoLine = findViewById(R.id.act_billinfo_line);

        //viewpager
        viewPager = (ViewPager) findViewById(R.id.vp_act_bill);

        callTabLayout = (RelativeLayout) findViewById(R.id.rl_act_billcall);
        tipTabLayout = (RelativeLayout) findViewById(R.id.rl_act_billtip);
        infoTabLayout = (RelativeLayout) findViewById(R.id.rl_act_billinfo);

        callTabLayout.setOnClickListener(this);
        tipTabLayout.setOnClickListener(this);
        infoTabLayout.setOnClickListener(this);

    }

    /**
     * Moves the pager with a smooth scroll when the pager exists. It then hides all three
     * underlines and sets every tab to the light color before marking the chosen one; an index
     * other than 0, 1 or 2 leaves every tab unmarked.
     */
    final void selectTab(int which) {
        if (viewPager != null) {
            viewPager.setCurrentItem(which, true);
        }
        callLine.setVisibility(View.GONE);
        tipLine.setVisibility(View.GONE);
        infoLine.setVisibility(View.GONE);
        callTab.setTextColor(getResources().getColor(R.color.tab_main_light_color));
        tipTab.setTextColor(getResources().getColor(R.color.tab_main_light_color));
        infoTab.setTextColor(getResources().getColor(R.color.tab_main_light_color));
        if (which == 0) {
            callLine.setVisibility(View.VISIBLE);
            callTab.setTextColor(getResources().getColor(R.color.white));

        } else if (which == 1) {
            tipLine.setVisibility(View.VISIBLE);
            tipTab.setTextColor(getResources().getColor(R.color.white));
        } else if (which == 2) {
            infoLine.setVisibility(View.VISIBLE);
            infoTab.setTextColor(getResources().getColor(R.color.white));
        }
    }

    @Override
    public void onClick(View v) {
        // Tab taps only move the pager. The restyling follows through the page change listener,
        // which exists only after the receipts have loaded.
        switch (v.getId()) {
            case R.id.rl_act_billcall:
                if (viewPager != null) {
                    viewPager.setCurrentItem(0);
                }
                break;
            case R.id.rl_act_billtip:
                if (viewPager != null) {
                    viewPager.setCurrentItem(1);
                }

                break;
            case R.id.rl_act_billinfo:
                if (viewPager != null) {
                    viewPager.setCurrentItem(2);
                }
                break;
        }
    }

    /**
     * Serves the fragments already built in fragmentList, and the page count follows that list's
     * size.
     */
    class MessageBillPagerAdapter extends FragmentPagerAdapter {

        public MessageBillPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int arg0) {
            return fragmentList.get(arg0);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }
    }
}

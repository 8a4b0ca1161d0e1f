/*
 * Shows two tabbed lists of sample data, messages and phone entries, and switches between them
 * with a tap on either tab label. A tap recolours the labels, moves the underline view and swaps
 * which list is visible. It then replays a fade-and-slide layout animation on the list that was
 * shown. One builder method fills both lists, and the phone list's getter only returns what that
 * builder made.
 */
package com.cyridor.app.fx;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmeza.android.sdk.manager.PTChatManager;
import com.cyridor.app.R;
import com.cyridor.app.fx.others.NewsAdapter;
import com.cyridor.app.fx.others.PhoneAdapter;
import com.cyridor.app.widget.NewsItem;
import com.cyridor.app.widget.PhoneItem;

import java.util.ArrayList;
import java.util.List;

public class PublishActivity extends Activity implements View.OnClickListener {
    private TextView tv_time;
    private TextView tv_help;
    /**
     * Each flag is true while its tab can still be selected. Tapping a tab clears its own flag and
     * sets the other's, so repeat taps on the active tab do nothing. Both flags start true, so
     * either tab responds to the first tap.
     */
    private boolean inClicktime = true;
    private boolean inClickhelp = true;
    private View view_left;
    private View view_right;

    private ListView lv_news;
    private NewsAdapter myAdapter;
    private List<NewsItem> datas;

    private ListView lv_phone;
    private PhoneAdapter myPhoneAdapter;
    private List<PhoneItem> datas2;

    private PTChatManager.OnChatMessageChangeListener onChatMessageChangeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish);
        init();
    }

    private void init() {

        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_time.setOnClickListener(this);
        tv_help = (TextView) findViewById(R.id.tv_help);
        tv_help.setOnClickListener(this);
        view_left = (View) findViewById(R.id.view_left);
        view_right = (View) findViewById(R.id.view_right);

        lv_news = (ListView) findViewById(R.id.lv_news);

         // addDateNews must run before addDatePhone, because it also builds the phone list that
         // addDatePhone only returns. Called first, addDatePhone would yield null.
         myAdapter = new NewsAdapter(this, addDateNews());
        lv_news.setAdapter(myAdapter);

        lv_phone = (ListView) findViewById(R.id.lv_phone);
        // The phone adapter is created here but not attached. lv_phone first receives it on a
        // help-tab tap.
        myPhoneAdapter = new PhoneAdapter(this, addDatePhone());

    }

    /**
     * Each call replaces both lists with new ones. Five fixed entries come first, then fifty
     * generated ones, so each list holds 55 items.
     */
    public List<NewsItem> addDateNews() {
        NewsItem newsItem;
        PhoneItem phoneItem;
        datas = new ArrayList<NewsItem>();
        datas2 = new ArrayList<PhoneItem>();
        NewsItem newsItem1 = new NewsItem("sdasd", "时间消息", "3", "杰西卡奥尔芭给你发的消息", 27);
        NewsItem newsItem2 = new NewsItem("sdasd", "求助消息", "1", "杰西卡·奥尔芭给你发的消息", 1);
        NewsItem newsItem3 = new NewsItem("sdasd", "德莱文", "5", "今天晚上一起吃个饭", 2);
        NewsItem newsItem4 = new NewsItem("sdasd", "德玛西亚", "7", "今天的天气还不错", 3);
        NewsItem newsItem5 = new NewsItem("sdasd", "赵信", "5", "你起床了吗？，一起吃个早餐", 6);
        PhoneItem phoneItem1 = new PhoneItem("21212", "德莱文", "sdasd", "2016-2-3");
        PhoneItem phoneItem2 = new PhoneItem("21212", "德玛西亚", "sdasd", "2016-2-23");
        PhoneItem phoneItem3 = new PhoneItem("21212", "赵信", "sdasd", "2016-2-06");
        PhoneItem phoneItem4 = new PhoneItem("21212", "維恩", "sdasd", "2016-2-12");
        PhoneItem phoneItem5 = new PhoneItem("21212", "拉克斯", "sdasd", "2016-2-21");
        datas.add(newsItem1);
        datas.add(newsItem2);
        datas.add(newsItem3);
        datas.add(newsItem4);
        datas.add(newsItem5);
        datas2.add(phoneItem1);
        datas2.add(phoneItem2);
        datas2.add(phoneItem3);
        datas2.add(phoneItem4);
        datas2.add(phoneItem5);
        // Generated entries append the index to their text fields. The phone item's last string
        // ends in i % 2, so it alternates 0, 1, 0 as i counts up.
        for (int i = 0; i < 50; i++) {
            newsItem = new NewsItem("sdasd" + i, "瑞文" + i, "" + i, "断剑重铸之日" + i, i);
            phoneItem = new PhoneItem("21212" + i, "瑞文" + i, "sdasd" + i, "2016-2-" + i % 2);
            datas.add(newsItem);
            datas2.add(phoneItem);

        }
        return datas;

    }

    public List<PhoneItem> addDatePhone() {

        return datas2;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_time:
                if (inClicktime) {
                    tv_time.setTextColor(Color.argb(0xff, 0x26, 0x8B, 0xf2));
                    tv_help.setTextColor(Color.argb(0xff, 0x66, 0x66, 0x66));
                    view_right.setVisibility(View.INVISIBLE);
                    view_left.setVisibility(View.VISIBLE);
                    lv_phone.setVisibility(View.GONE);
                    lv_news.setVisibility(View.VISIBLE);
                    // Refreshes the adapter with the same list it was built from, then sets the
                    // layout animation so the rows animate in.
                    myAdapter.refresh(datas);// 更新情况和适配器绑定的数据源中数据
                    lv_news.setLayoutAnimation(getAnimationController());
                    inClickhelp = true;
                    inClicktime = false;
                }
                break;
            case R.id.tv_help:
                if (inClickhelp) {
                    lv_news.setVisibility(View.GONE);
                    tv_time.setTextColor(Color.argb(0xff, 0x66, 0x66, 0x66));
                    tv_help.setTextColor(Color.argb(0xff, 0x26, 0x8B, 0xf2));
                    view_right.setVisibility(View.VISIBLE);
                    view_left.setVisibility(View.INVISIBLE);
                    lv_phone.setVisibility(View.VISIBLE);
                    lv_phone.setLayoutAnimation(getAnimationController());
                    // Reassigns the same adapter on every switch to this tab. The first time, this
                    // is what gives lv_phone its rows.
                    lv_phone.setAdapter(myPhoneAdapter);
                    inClickhelp = false;
                    inClicktime = true;
                }
                break;
        }
    }

    /**
     * Each row fades from transparent to opaque while sliding down from one row height above into
     * place, both over 300 ms. With a delay of 0.5, each child starts 150 ms (0.5 × 300) after the
     * one before, from first to last.
     */
    protected LayoutAnimationController getAnimationController() {
        int duration = 300;
        // Passing true makes both animations share the set's interpolator.
        AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(duration);
        set.addAnimation(animation);

        animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(duration);
        set.addAnimation(animation);

        LayoutAnimationController controller = new LayoutAnimationController(
                set, 0.5f);
        controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
        return controller;
    }
}

/*
 * Shows the details of one red packet from data in the launching Intent: a sender avatar bitmap
 * and a JSON string with the sender nick, blessing text, packet count and total amount. onCreate
 * inflates the layout, initView binds the views to fields, then setupView fills them, so the views
 * must be bound before any text is set. When the count is zero, a single-state panel replaces the
 * details line and the list.
 */
package com.cyridor.app.fx;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 红包详细页面
 */
public class HongbaoDetailsActivity extends BaseActivity {
    private TextView title;
    private ImageView senderAvatar;//发红包人的头像
    private TextView sendHongbaoUser;//发红包人的昵称
    private TextView send_blessings;//发送的祝福语;
    private TextView hongbaoDetails;//红包详情
    private ListView people;//以抢红包列表
    private RelativeLayout rl_single;//没有人领的时候
    private TextView total_money;//红包总金额
    private  TextView leaveWords;
    private JSONObject object;//红包数据
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hongbao_details);
        initView();
        setupView();
    }

    /**
     * Reads both extras, parses the JSON, then writes every text and picks which panel to show; a
     * parse failure still lets the screen fill with default values.
     */
    private void setupView() {
        //获取到发送人的头像
        Bitmap userAvatar = getIntent().getParcelableExtra("userAvatar");
        String jsonString = getIntent().getStringExtra("jsonString");
        //解析红包数据
        String nick = "";
        String blessings = "";
        int hbSum = 0;
        Double money = 0.0;
        // Keys are read in order, and the first missing or mistyped one throws and skips the rest.
        // For example, a bad "hbSum" leaves hbSum at 0 and money at 0.0, shown as "0.0元", even if
        // "money" is valid.
        try {
            object = new JSONObject(jsonString);
            nick = object.getString("nick");
            blessings = object.getString("blessings");
            hbSum = object.getInt("hbSum");
            money = object.getDouble("money");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //设置title
        title.setText("红包详情");
        //设置发红包人头像
        senderAvatar.setImageBitmap(userAvatar);
        //设置发送红包的人
        sendHongbaoUser.setText(nick + "的红包");
        //设置祝福语
        send_blessings.setText(blessings);
        //设置红包总金额
        total_money.setText(money + "元");
        //设置几个红包几秒被抢光
        hongbaoDetails.setText(hbSum + "个红包，" + hbSum + "秒被抢光");
        // A count of zero, including one left over from a parse failure, hides the details line
        // and the list and shows rl_single instead.
        if(hbSum == 0){
            hongbaoDetails.setVisibility(View.GONE);
            people.setVisibility(View.GONE);
            rl_single.setVisibility(View.VISIBLE);
        }
    }

    private void initView() {
        title = (TextView) findViewById(R.id.tv_title);
        senderAvatar = (ImageView) findViewById(R.id.iv_sender_avatar);
        sendHongbaoUser = (TextView) findViewById(R.id.tv_send_hongbao_user);
        send_blessings = (TextView) findViewById(R.id.tv_send_blessings);
        hongbaoDetails = (TextView) findViewById(R.id.tv_hongbao_details);
        people = (ListView) findViewById(R.id.lv_qianghongbao_people);
        rl_single = (RelativeLayout) findViewById(R.id.rl_single);
        total_money = (TextView) findViewById(R.id.tv_total_money);
        leaveWords = (TextView) findViewById(R.id.tv_leave_words);
    }
}

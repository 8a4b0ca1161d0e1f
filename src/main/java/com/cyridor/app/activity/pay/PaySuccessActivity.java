/*
 * Shows the outcome of a payment and lets the user leave it. onCreate reads the "flag" and "id"
 * extras and switches the image, header and status-bar colours, tip text and visible button
 * between a failure look (flag 0) and a success look. It also shows an amount taken from the
 * "pay_money" shared preferences. The page registers with TimeApplication's single-task list, so
 * the finish text can close it together with every other page registered there, such as
 * PaymentActivity. The success button may open a task detail page before closing, and the fail
 * button closes only this page.
 */
package com.cyridor.app.activity.pay;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.activity.order.TaskDetailsPosiActivity;
import com.cyridor.app.activity.order.TaskDetailsRedActivity;

import java.text.DecimalFormat;

/**
 * 支付成功页面
 * */
public class PaySuccessActivity extends BaseAcivity implements View.OnClickListener {

    private ImageView resultImage; // 支付结果
    private TextView finishText; // 完成
    private RelativeLayout topLayout;
    private Button doButton; // 查看订单或红包
    private TextView moneyText; // 付款金额
    /**
     * Bundle.getInt returns 0 for a missing key, so an intent without "flag" is shown as a
     * failure.
     */
    private int resultFlag;// 支付结果 0失败 其他成功
    private Button failButton; // 支付失败时的按钮
    private TextView failTipText; // 支付失败显示的提示内容
    private LinearLayout successLayout;
    /**
     * Passed on unchanged as the "id" extra of the detail page opened from the success button.
     */
    private String orderId;// 订单id
    private String money; // 付款金额
    private String payType; // 0-打开订单详情，其他-打开红包详情
    private View statusBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_paysuccess);
        TimeApplication.getInstance().addSingleTaskActivity(this);
        // Precondition: the starting intent must carry extras, because getExtras() returns null
        // when it has none.
        resultFlag = getIntent().getExtras().getInt("flag");
        orderId = getIntent().getExtras().getString("id");
        statusBar=(View) findViewById(R.id.act_paysuccess_top_status);
        finishText = (TextView) findViewById(R.id.tv_paysuccess_finish);
        doButton = (Button) findViewById(R.id.btn_paysuccess_do);
        finishText.setOnClickListener(this);
        doButton.setOnClickListener(this);

        moneyText = (TextView) findViewById(R.id.act_paysuc_money_tv);
        resultImage = (ImageView) findViewById(R.id.iv_act_paysuc);

        failTipText = (TextView) findViewById(R.id.act_payfail_tip);
        failButton = (Button) findViewById(R.id.btn_payfail_do);
        successLayout = (LinearLayout) findViewById(R.id.ly_act_paysuc);
        topLayout = (RelativeLayout) findViewById(R.id.rl_payment_top_layout);

        failButton.setOnClickListener(this);
        // Each branch sets every toggled view explicitly, so the result does not depend on the
        // visibility defaults in the layout.
        if (resultFlag == 0) { // 失败
            resultImage.setImageDrawable(getResources().getDrawable(R.mipmap.img_shibai));
            topLayout.setBackgroundColor(getResources().getColor(R.color.yellow));
            failTipText.setVisibility(View.VISIBLE);
            successLayout.setVisibility(View.GONE);

            failButton.setVisibility(View.VISIBLE);
            doButton.setVisibility(View.GONE);
            statusBar.setBackgroundColor(getResources().getColor(R.color.yellow));
        } else {
            resultImage.setImageDrawable(getResources().getDrawable(R.mipmap.icon_chenggong));
            topLayout.setBackgroundColor(getResources().getColor(R.color.main_blue));

            failTipText.setVisibility(View.GONE);
            successLayout.setVisibility(View.VISIBLE);

            failButton.setVisibility(View.GONE);
            doButton.setVisibility(View.VISIBLE);
            statusBar.setBackgroundColor(getResources().getColor(R.color.main_blue));
        }

        // The amount comes from shared preferences written elsewhere, not from the intent. With no
        // stored value the default "0.0" is shown as "0.00".
        SharedPreferences sp = getSharedPreferences("pay_money", MODE_PRIVATE);
        money = sp.getString("money", "0.0");
        payType = sp.getString("type", "0");
        // The pattern gives at least one integer digit and exactly two decimals, with no grouping.
        // For example, "12.5" becomes "12.50" and "1234" becomes "1234.00". A stored string that
        // is not a number makes parseDouble throw.
        DecimalFormat df = new DecimalFormat("##0.00");
        moneyText.setText(df.format(Double.parseDouble(money)));

        // The label and the page opened in onClick both depend on pushMode.
        if (TimeApplication.pushMode == 1) {
            doButton.setText("查看订单");
        } else {
            doButton.setText("查看红包");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_paysuccess_finish:
                // Clears the shared counter, then closes every activity registered through
                // addSingleTaskActivity, including this one, which registered in onCreate.
                TimeApplication.unreadCount = 0;
                TimeApplication.getInstance().finishSingleTaskActivities();
                break;
            case R.id.btn_paysuccess_do:
                // Opens the detail page only when unreadCount is 0, that is when the payment was
                // not started from an order page; the flag is then cleared. In every case this
                // page then finishes.
                if (TimeApplication.unreadCount == 0) {
                    // 查看订单
                    Intent intent = new Intent();
                    // pushMode 1 opens TaskDetailsPosiActivity with "flag"=2. Any other value
                    // opens TaskDetailsRedActivity with "state"=2. Both get page=1 and the order
                    // id.
                    if (TimeApplication.pushMode == 1) {
                        intent.setClass(PaySuccessActivity.this, TaskDetailsPosiActivity.class);
                        intent.putExtra("flag", 2);
                    } else {
                        intent.setClass(PaySuccessActivity.this, TaskDetailsRedActivity.class);
                        intent.putExtra("state", 2);
                    }
                    intent.putExtra("page", 1);
                    intent.putExtra("id", orderId);
                    startActivity(intent);
                }
                TimeApplication.unreadCount = 0;
                finish();
                break;
            // Unlike the finish text, this closes only this page and leaves the other registered
            // activities open.
            case R.id.btn_payfail_do:
                finish();
                break;

            default:
                break;
        }
    }
}

/*
 * Collects payment for a task. onCreate reads the task id, name, time, address, fee, tag type and
 * pay flag from the intent, applies a theme and icons chosen by TimeApplication.pushMode, and
 * shows the task and the wallet balance. Tapping one of three rows selects balance ("0"), Alipay
 * ("1") or WeChat ("2"). The commit button hands the payment to PayUtils, after first checking
 * MyselfFragment.wallet when the balance is chosen. The page closes when a
 * "PaymentActivity_finish" broadcast arrives, which goes through finishHandler. It also closes
 * when the user confirms the back dialog.
 */
package com.cyridor.app.activity.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.fragment.MyselfFragment;
import com.cyridor.app.utils.PayUtils;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.widget.MoneyView;
import com.cyridor.app.widget.PopWindowUtil;

import java.text.DecimalFormat;

/**
 * 支付页面
 */
public class PaymentActivity extends BaseAcivity implements View.OnClickListener {
    private ImageView backButton;
    private TextView titleText;
    private RelativeLayout balanceLayout;// 账户余额选择区域
    private RelativeLayout alipayLayout;// 支付宝选择区域
    private RelativeLayout wechatLayout;// 微信选择区域
    private RelativeLayout spareLayout;
    private RelativeLayout titleLayout, topContainer;
    /**
     * Static so the static enableCommitTask can reach it. It holds the button of the most recently
     * created instance until that instance is destroyed.
     */
    static Button commitButton; // 支付按钮
    /**
     * Defaults to balance. It only changes through the row clicks and is read when the commit
     * button is pressed.
     */
    private String payChannel = "0"; // 支付方式（0-余额，1-支付宝，2-微信）

    private ImageView balanceCheck;// 账户余额选择状态
    private ImageView alipayCheck;// 支付宝选择状态
    private ImageView wechatCheck;// 微信选择状态
    private ImageView typeIcon;

    private TextView addressText, bigMoneyText;// 地址, 千元以上金额
    private TextView timeText;// 发布时间
    private TextView taskNameText;// 任务名称
    private MoneyView moneyView;// 支付金额
    private TextView balanceText;// 余额
    /**
     * Public static, so each new instance overwrites it. It is parsed with Integer.parseInt when
     * PayUtils is built, so a non-numeric "flag" extra throws at commit time.
     */
    public static String payFlag; // 支付标记
    private String taskId; // 订单id
    /**
     * getDouble returns 0.0 when the "totalfee" extra is missing.
     */
    private double totalFee;// 总支付费用
    private String taskName;// 订单名称
    private String createTime;// 发布时间
    private String address;
    private int tagType; // 任务类型，决定显示的图标
    /**
     * Built on the first commit with the channel selected at that moment. Later commits reuse it
     * and only pass the current channel to initPay.
     */
    private PayUtils payUtils; // 支付类
    /**
     * Static, so it is shared by all instances. It is set in onPause and read by enableCommitTask.
     */
    static boolean paused = false;

    private static Handler handler = new Handler();
    /**
     * When run, it makes the static commitButton clickable again only if paused has been set.
     */
    private static Runnable enableCommitTask = new Runnable() {
        public void run() {
            if (paused)
                commitButton.setClickable(true);
        }
    };
    private double extraAmount;
    private String extraText;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setTheme must come before setContentView so that the inflated views pick up the
        // pushMode-specific theme.
        if (TimeApplication.pushMode == 1) {
            setTheme(R.style.theme_publish_pt);
        } else {
            setTheme(R.style.theme_publish_redpacket);
        }
        setContentView(R.layout.act_payment);
        // Precondition: the intent must have extras, because getExtras() returns null otherwise.
        payFlag = getIntent().getExtras().getString("flag");
        taskId = getIntent().getExtras().getString("id");
        taskName = getIntent().getExtras().getString("taskname");
        createTime = getIntent().getExtras().getString("createTime");
        address = getIntent().getExtras().getString("address");
        totalFee = getIntent().getExtras().getDouble("totalfee");
        // A missing "tagtype" extra gives 0, which selects the dizhi icon in initViews.
        tagType = getIntent().getIntExtra("tagtype", 0);
        initViews();
        if (taskName != null) {
            taskNameText.setText(taskName);
        }
        if (createTime != null) {
            timeText.setText(createTime);

        }
        if (address != null) {
            // Addresses longer than 7 characters keep the first 3 and the last 4 characters around
            // "...". For example, "1234567890" becomes "123...7890", while a 7-character address
            // is shown whole.
            if (address.length() > 7) {
                addressText.setText(address.substring(0, 3) + "..."
                        + address.substring(address.length() - 4, address.length()));
            } else {
                addressText.setText(address);
            }
        }
        // Fees of 1000 or more go to bigMoneyText in thousands with a "k" suffix. For example,
        // 2500 becomes "2.50k" and 12345.6 becomes "12.35k". Smaller fees go to MoneyView, so 99.5
        // becomes "99.50".
        if (totalFee >= 1000) {
            bigMoneyText.setVisibility(View.VISIBLE);
            moneyView.setVisibility(View.GONE);
            DecimalFormat df = new DecimalFormat("#0.00");
            bigMoneyText.setText(df.format(totalFee / 1000) + "k");
        } else {
            bigMoneyText.setVisibility(View.GONE);
            moneyView.setVisibility(View.VISIBLE);
            moneyView.setMoneyText(new DecimalFormat("#0.00").format(totalFee));
        }
        commitButton.setOnClickListener(this);
        // Registered here and unregistered in onDestroy. Any broadcast with this action closes the
        // page.
        IntentFilter filter = new IntentFilter("PaymentActivity_finish");
        registerReceiver(finishReceiver, filter);
        DecimalFormat df = new DecimalFormat("#0.00");
        // Shows the static wallet value read once at creation. It is not refreshed when the page
        // resumes.
        balanceText.setText(df.format(MyselfFragment.wallet));
        TimeApplication.getInstance().addSingleTaskActivity(this);
    }

    /**
     * Must run before any view field is used. It also replaces the static commitButton with this
     * instance's button.
     */
    private void initViews() {
        titleLayout = (RelativeLayout) findViewById(R.id.rl_payment_title_layout);
        backButton = (ImageView) this.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        titleText = (TextView) this.findViewById(R.id.title_text);
        titleText.setText(getResources().getString(R.string.pay));

        balanceLayout = (RelativeLayout) findViewById(R.id.rl_payment_jsj);
        alipayLayout = (RelativeLayout) findViewById(R.id.rl_payment_allipay);
        wechatLayout = (RelativeLayout) findViewById(R.id.rl_payment_wx);

        balanceLayout.setOnClickListener(this);
        alipayLayout.setOnClickListener(this);
        wechatLayout.setOnClickListener(this);

        balanceCheck = (ImageView) findViewById(R.id.iv_payment_item_status);
        alipayCheck = (ImageView) findViewById(R.id.iv_allipay_payment_item_status);
        wechatCheck = (ImageView) findViewById(R.id.iv_act_payment_wx_status);

        addressText = (TextView) findViewById(R.id.tv_act_payment_address);
        timeText = (TextView) findViewById(R.id.tv_act_payment_time);
        taskNameText = (TextView) findViewById(R.id.tv_act_payment_shouming);
        moneyView = (MoneyView) findViewById(R.id.tv_act_payment_money);
        bigMoneyText = (TextView) findViewById(R.id.tv_act_pay_money);
        balanceText = (TextView) findViewById(R.id.tv_qian);
        commitButton = (Button) findViewById(R.id.btn_act_payment_commit);

        topContainer = (RelativeLayout) findViewById(R.id.in_top);
        typeIcon = (ImageView) findViewById(R.id.iv_act_payment_2);

        // Both modes split on tagType the same way: 1 or 3, then 0, then any other value. Mode 1
        // uses the plain icons and the radius background, and other modes use the "01" icons and
        // the bg_hongbao_pay background.
        if (TimeApplication.pushMode == 1) {
            if (tagType == 3 || tagType == 1) {
                typeIcon.setImageResource(R.mipmap.icon_nhaoyou);
            } else if (tagType == 0) {
                typeIcon.setImageResource(R.mipmap.icon_dizhi);
            } else {
                typeIcon.setImageResource(R.mipmap.icon_nfuwu);
            }
            titleLayout.setBackground(getResources().getDrawable(R.drawable.radius_background));
        } else {
            if (tagType == 3 || tagType == 1) {
                typeIcon.setImageResource(R.mipmap.icon_nhaoyou01);
            } else if (tagType == 0) {
                typeIcon.setImageResource(R.mipmap.icon_dizhi01);
            } else {
                typeIcon.setImageResource(R.mipmap.icon_nfuwu01);
            }
            titleLayout.setBackground(getResources().getDrawable(R.mipmap.bg_hongbao_pay));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The three row cases only move the check mark and set payChannel. No payment starts
            // until commit.
            case R.id.rl_payment_allipay:
                balanceCheck.setVisibility(View.GONE);
                alipayCheck.setVisibility(View.VISIBLE);
                wechatCheck.setVisibility(View.GONE);
                payChannel = "1";
                break;
            case R.id.rl_payment_wx:
                balanceCheck.setVisibility(View.GONE);
                alipayCheck.setVisibility(View.GONE);
                wechatCheck.setVisibility(View.VISIBLE);
                payChannel = "2";
                break;

            case R.id.rl_payment_jsj:
                balanceCheck.setVisibility(View.VISIBLE);
                alipayCheck.setVisibility(View.GONE);
                wechatCheck.setVisibility(View.GONE);
                payChannel = "0";
                break;
            case R.id.btn_act_payment_commit:
                // Returns silently if any required extra was missing. totalFee is not checked
                // here.
                if (payFlag == null || taskName == null || taskId == null) {
                    return;
                }
                // Balance path: a wallet of exactly 0.0 shows the low-balance toast, and a wallet
                // at least equal to the fee pays. For example, wallet 80 with fee 80 pays, and
                // wallet 50 with fee 80 shows the same toast as an empty wallet.
                if ("0".equals(payChannel)) {
                    if (MyselfFragment.wallet == 0.0) {// 余额为0
                        ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(), "账户余额不足，请充值");
                        return;
                    }
                    if (MyselfFragment.wallet >= totalFee) {
                        // Blocks repeated taps while the balance payment runs. onResume makes it
                        // clickable again.
                        commitButton.setClickable(false);
                        if (payUtils == null) {
                            // The two constructions differ only in the second argument: "4" when
                            // pushMode is 1, otherwise "6".
                            if (TimeApplication.pushMode == 1) {
                                payUtils = new PayUtils(totalFee, // 总费用
                                        "4",
                                        taskId, // 订单id
                                        "relorder",
                                        payChannel, // 支付方式
                                        addressText,
                                        PaymentActivity.this, taskId, // 任务id
                                        Integer.parseInt(payFlag), // 支付标记
                                        taskName); // 订单名称
                            } else {
                                payUtils = new PayUtils(totalFee, // 总费用
                                        "6",
                                        taskId, // 订单id
                                        "relorder",
                                        payChannel, // 支付方式
                                        addressText,
                                        PaymentActivity.this, taskId, // 任务id
                                        Integer.parseInt(payFlag), // 支付标记
                                        taskName); // 订单名称
                            }
                        } else {
                            payUtils.initPay(payChannel);
                        }
                    } else {
                        ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(), "账户余额不足，请充值");
                    }
                } else {
                    // The Alipay and WeChat paths skip the wallet check and leave the commit
                    // button clickable.
                    if (payUtils == null) {
                        if (TimeApplication.pushMode == 1) {
                            payUtils = new PayUtils(totalFee, // 总费用
                                    "4",
                                    taskId, // 订单id
                                    "relorder",
                                    payChannel, // 支付方式
                                    addressText,
                                    PaymentActivity.this, taskId, // 任务id
                                    Integer.parseInt(payFlag), // 支付标记
                                    taskName); // 订单名称
                        } else {
                            payUtils = new PayUtils(totalFee, // 总费用
                                    "6",
                                    taskId, // 订单id
                                    "relorder",
                                    payChannel, // 支付方式
                                    addressText,
                                    PaymentActivity.this, taskId, // 任务id
                                    Integer.parseInt(payFlag), // 支付标记
                                    taskName); // 订单名称
                        }
                    } else {
                        payUtils.initPay(payChannel);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Does not finish directly. It sends a message with arg1 = 1 to finishHandler, which finishes
     * on the main looper.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            Message msg = new Message();
            msg.arg1 = 1;
            finishHandler.sendMessage(msg);
        }

    };

    Handler finishHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Messages with any other arg1 are ignored.
            if (msg.arg1 == 1) {
                finish();
            }

        };
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (finishReceiver != null)
            unregisterReceiver(finishReceiver);
        // Clears the static reference only if it belongs to this instance. This way, destroying an
        // older instance does not null the button of a newer one.
        if (commitButton != null && commitButton.getContext() == this)
            commitButton = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables commit on every resume, including a return after a balance payment disabled
        // it.
        commitButton.setClickable(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and routed to the confirmation dialog instead of closing the page
        // immediately.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /*******************************************************************
     * 准备后退
     ******************************************************************/
    final void back() {
        // The dialog is anchored on taskNameText. Only the OK callback finishes the page, and the
        // cancel and text callbacks do nothing.
        PopWindowUtil.showCenterPop(taskNameText, "支付", "确定要放弃支付吗", "取消", "确定", 1,
                new PopWindowUtil.OnCenterClickListener() {

                    @Override
                    public void onCancelClick() {

                    }

                    @Override
                    public void onOkClickText(String text) {

                    }

                    @Override
                    public void onOkClick() {
                        finish();
                    }
                });
    }
}

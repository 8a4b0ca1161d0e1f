/*
 * Sends a tip to the user named by the intent extras. onCreate binds the views, reads the extras,
 * starts profile lookups (the signed-in user's wallet balance, plus the target's gender when no
 * avatar URL arrived) and then wires the listeners. As the user types, the amount field is cut to
 * two decimals and stripped of leading zeros. A bottom popup sets payMethod to "0", "1" or "2".
 * submitTip checks the amount against (0, 200] and, for the wallet, against balance, then hands
 * off to PayUtils. balance stays 0 until the profile callback fills it, so a wallet tip tried
 * before then fails the balance check.
 */
package com.cyridor.app.activity.message;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.R;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.utils.PayUtils;
import com.cyridor.app.utils.SetImgUtil;
import com.cyridor.app.utils.ToastUtil;

import java.text.DecimalFormat;

public class TipActivity extends BaseAcivity {

    public static final String EXTRA_USER_ID = "tipactivity_userid";
    public static final String EXTRA_USER_NAME = "tipactivity_username";
    public static final String EXTRA_USER_AVATAR = "tipactivity_user_avator";
    /**
     * Static and public, so any code can change it; it is passed as the description argument to
     * PayUtils.
     */
    public static String payDescription = "小费";
    /**
     * Set from the current user's profile; shown in the popup and compared with the amount for
     * wallet payments.
     */
    double balance = 0;
    String payMethod = "0"; // 默认是钱包，支付方式包括钱包（0），支付宝（1），微信支付（2）
    RoundedImageView avatarView;
    EditText amountEdit;
    TextView payMethodText;
    //选择支付方式弹出窗口的选中的支付方式
    ImageView selectedCheckView = null;
    private String targetUserId;
    private TextView usernameView;
    private LinearLayout rootLayout;
    private RelativeLayout payMethodLayout;
    private Button confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.theme_publish_pt);
        setContentView(R.layout.act_send_tip);

        initViews();
        loadIntentData();
        bindListeners();
    }

    private void initViews() {
        ImageView back = (ImageView) findViewById(R.id.btn_back);
        TextView title = (TextView) findViewById(R.id.title_text);

        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TipActivity.this.finish();
            }
        });
        title.setText(getResources().getString(R.string.tip));

        rootLayout = (LinearLayout) findViewById(R.id.root_tip_view);
        payMethodLayout = (RelativeLayout) findViewById(R.id.rl_choose_pay_method);
        usernameView = (TextView) findViewById(R.id.tv_tip_username);
        payMethodText = (TextView) findViewById(R.id.tv_tip_pay_method);
        avatarView = (RoundedImageView) findViewById(R.id.iv_tip_avator);
        amountEdit = (EditText) findViewById(R.id.et_tip_fee);
        confirmButton = (Button) findViewById(R.id.btn_tip_confirm);

    }

    private void loadIntentData() {
        final Intent intent = getIntent();
        this.targetUserId = intent.getStringExtra(EXTRA_USER_ID);
        final String tempUsername = intent.getStringExtra(EXTRA_USER_NAME);
        String useravator = intent.getStringExtra(EXTRA_USER_AVATAR);
        // Without the extra, the name view keeps its layout text.
        if (tempUsername != null) {
            usernameView.setText(tempUsername);
        }

        // Skipped when nobody is signed in, which leaves balance at 0.
        if (HubUser.current() != null && HubUser.current().getName() != null) {
            //已登录
            PTProfile.getUserProfile(HubUser.current().getName(), new PTProfile.GetProfileCallback() {
                @Override
                public void onProfile(PTProfile profile) {
                    if (profile != null) {
                        balance = profile.getWallett();
                    }
                }
            });
        }

        // A non-empty avatar URL is loaded directly. Otherwise the target's profile picks a
        // default picture by gender: 0 gives the women image, and any other value gives the men
        // image.
        if (useravator != null && !useravator.isEmpty()) {
            SetImgUtil.loadImage(getApplicationContext(), useravator, avatarView, R.mipmap.my_personal_img_default);
        } else if (targetUserId != null) {
            PTProfile.getUserProfile(targetUserId, new PTProfile.GetProfileCallback() {
                @Override
                public void onProfile(final PTProfile profile) {
                    if (profile != null) {
                        // Switches to the UI thread before touching avatarView.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (profile.getGender() == 0 && avatarView != null) {
                                    avatarView.setImageDrawable(getResources().getDrawable(R.mipmap.default_women_img));
                                } else {
                                    avatarView.setImageDrawable(getResources().getDrawable(R.mipmap.default_men_img));
                                }
                            }
                        });
                    }
                }
            });
        }

    }

    private void bindListeners() {
        //最多输入两位小数
        if (amountEdit != null) {
            amountEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Example: "12.345" has the dot at index 2, so 6 - 1 - 2 = 3 decimals, which
                    // is more than 2; it is cut to subSequence(0, 5) = "12.34". setText fires this
                    // watcher again, and that second pass changes nothing.
                    if (s.toString().contains(".")) {
                        if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                            s = s.toString().subSequence(0,
                                    s.toString().indexOf(".") + 3);
                            amountEdit.setText(s);
                            amountEdit.setSelection(s.length());
                        }
                    }

                    // Example: ".5" becomes "0.5" with the cursor after the "0.".
                    if (s.toString().startsWith(".")) {
                        s = "0" + s;
                        amountEdit.setText(s);
                        amountEdit.setSelection(2);
                    }

                    // Example: "05" has "5" rather than "." in its second place, so the field is
                    // reduced to "0"; "0.5" passes untouched.
                    if (s.toString().startsWith("0")
                            && s.toString().trim().length() > 1) {
                        if (!s.toString().substring(1, 2).equals(".")) {
                            amountEdit.setText(s.subSequence(0, 1));
                            amountEdit.setSelection(1);
                            return;
                        }
                    }

                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // These two listeners are attached only when amountEdit was found, together with the
            // watcher.
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitTip();
                }
            });

            payMethodLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPayMethodPopup();
                }
            });
        }
    }

    @SuppressWarnings("deprecation")
    final void showPayMethodPopup() {
        // Dims the activity while the popup is open; the dismiss listener sets alpha back to 1.
        setWindowAlpha(0.5f);
        // A new popup and view are built on every call, so the check marks are rebuilt from
        // payMethod each time.
        final PopupWindow payMethodPopup = new PopupWindow(this);
        View view = LayoutInflater.from(this).inflate(R.layout.tip_choose_pay_method, null);
        RelativeLayout walletLayout = (RelativeLayout) view.findViewById(R.id.rl_wallet_method);
        RelativeLayout aliLayout = (RelativeLayout) view.findViewById(R.id.rl_alipay_method);
        RelativeLayout wechatLayout = (RelativeLayout) view.findViewById(R.id.rl_weixin_method);

        TextView balanceView = (TextView) view.findViewById(R.id.tv_tip_balance);
        String balanceText = String.format(getString(R.string.uaseable_balance), new DecimalFormat("#0.00").format(balance));
        balanceView.setText(balanceText);
        final ImageView walletSelectView = (ImageView) view.findViewById(R.id.iv_choosed_wallet);
        final ImageView aliSelectView = (ImageView) view.findViewById(R.id.iv_choosed_alipay);
        final ImageView wechatSelectView = (ImageView) view.findViewById(R.id.iv_choosed_weixin);
        // Any value other than "0" or "1" marks the third option.
        if ("0".equals(payMethod)) {
            selectedCheckView = walletSelectView;
        } else if ("1".equals(payMethod)) {
            selectedCheckView = aliSelectView;
        } else {
            selectedCheckView = wechatSelectView;
        }
        // Marks the current method, which is the wallet on first open.
        selectedCheckView.setVisibility(View.VISIBLE);

        // Each option sets payMethod, hides the previous mark, shows its own and closes the popup;
        // the label is updated on dismiss.
        walletLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payMethod = "0";
                if (selectedCheckView != null) {
                    selectedCheckView.setVisibility(View.INVISIBLE);
                }
                walletSelectView.setVisibility(View.VISIBLE);
                selectedCheckView = walletSelectView;
                payMethodPopup.dismiss();
            }
        });

        aliLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payMethod = "1";
                if (selectedCheckView != null) {
                    selectedCheckView.setVisibility(View.INVISIBLE);
                }
                aliSelectView.setVisibility(View.VISIBLE);
                selectedCheckView = aliSelectView;
                payMethodPopup.dismiss();
            }
        });

        wechatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payMethod = "2";
                if (selectedCheckView != null) {
                    selectedCheckView.setVisibility(View.INVISIBLE);
                }
                wechatSelectView.setVisibility(View.VISIBLE);
                selectedCheckView = wechatSelectView;
                payMethodPopup.dismiss();
            }
        });

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.ll_tip_rootView);
        payMethodPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        payMethodPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A non-null background is what lets PopupWindow handle dismissal, such as by the back
        // key, on older platform versions.
        payMethodPopup.setBackgroundDrawable(new BitmapDrawable());
        // A focusable popup takes key input, so back closes it; outside touches are not passed
        // through.
        payMethodPopup.setFocusable(true);
        payMethodPopup.setOutsideTouchable(false);
        payMethodPopup.setContentView(view);

        Animation menu_anim_in = AnimationUtils.loadAnimation(this,
                R.anim.activity_translate_in);
        layout.startAnimation(menu_anim_in);
        // Anchored to the activity's root view and shown at the bottom edge, full width.
        payMethodPopup.showAtLocation(rootLayout, Gravity.BOTTOM, 0, 0);
        //控制popupWindow消失时屏幕亮度恢复
        payMethodPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1f);
                // The label text follows the same mapping as the check marks: "0" is the wallet,
                // "1" the second option, and anything else the third.
                if ("0".equals(payMethod)) {
                    payMethodText.setText(getString(R.string.jishijian_wallet));
                } else if ("1".equals(payMethod)) {
                    payMethodText.setText(getString(R.string.alipay));
                } else {
                    payMethodText.setText(getString(R.string.weixin_pay));
                }
            }
        });
    }

    /**
     * Checks run in order and the first failure shows a toast. Examples: "0" fails the positive
     * check, "250" exceeds 200, and "150" with payMethod "0" and balance 100.00 fails the balance
     * check. If every check passes but targetUserId is null, nothing happens.
     */
    final void submitTip() {
        String amountS = amountEdit.getText().toString().trim();
        if (TextUtils.isEmpty(amountS)) {
            ToastUtil.show(this, "亲！请填入金额");
        } else if (Double.valueOf(amountS) <= 0) {
            ToastUtil.show(this, "单个小费金额不得少于0元");
        } else if (Double.valueOf(amountS) > 200) {
            ToastUtil.show(this, "单个小费金额不得超过200元");
        } else if (TextUtils.isEmpty(amountS)) {
            ToastUtil.show(this, "亲！请选择付款方式");
        } else if ("0".equals(payMethod) && balance < Double.valueOf(amountS)) {
            ToastUtil.show(this, "您的钱包余额不足");
        } else if (targetUserId != null) {
            // Building PayUtils is the whole hand-off: amount, type "3", target id, "order",
            // method, anchor view, activity and description. The instance is not kept.
            new PayUtils(Double.valueOf(amountS), "3", targetUserId, "order", payMethod, rootLayout, TipActivity.this, null, payDescription);
        }
    }

    /**
     * 设置窗口和透明度
     *
     * @param bgAlpha
     */
    final void setWindowAlpha(float bgAlpha) {
        // The activity window's LayoutParams are changed in place, then applied with setAttributes
        // below.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        // Only exactly 1 clears the dim flag; any other value, such as the popup's 0.5, sets it.
        if (bgAlpha == 1) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        getWindow().setAttributes(lp);
    }
}

/*
 * Shows a six-digit numeric keypad for entering the pay password and checks the entry with the
 * server. Each key press goes through inputDigit, which grows the password string, redraws the
 * dots and calls submitPassword; only at exactly six digits does submitPassword send the MD5 of
 * the entry as a "payment_auth" document. On success the screen sets RESULT_OK, broadcasts
 * "PayWalletpsw" with the entry and closes after one second. On failure errorCount is raised,
 * saved under "errnum" in the "Database" preferences and shown in a popup. A "findpsw" broadcast
 * or a date change resets that count.
 */
package com.cyridor.app.activity.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.activity.IdentityAuthenticationActivity;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.utils.DensityUtil;
import com.cyridor.app.utils.PayUtils;
import com.cyridor.app.utils.Pwdmd5Utils;
import com.cyridor.app.widget.PopWindowUtil;

public class PayPasswordConfirmActivity extends BaseAcivity {
    private static final String TAG = "PayPasswordConfirmActivity";
    /**
     * Step names compared in updateTitle to choose the title text.
     */
    public static final String STEP_CHECK_CURRENT_PWD =
            "StepCheckCurrentPWD";
    public static final String STEP_INPUT_NEW_PWD =
            "StepInputNewPWD";

    public static final String STEP_INPUT_NEW_PWD_AGAIN =
            "StepInputNewPWDAgain";
    private Button backButton;
    private TextView titleView;
    private RelativeLayout mainView;
    private TextView forgetPwdView;

    private View passwordDot1;
    private View passwordDot2;
    private View passwordDot3;
    private View passwordDot4;
    private View passwordDot5;
    private View passwordDot6;

    private View digitButton0;
    private View digitButton1;
    private View digitButton2;
    private View digitButton3;
    private View digitButton4;
    private View digitButton5;
    private View digitButton6;
    private View digitButton7;
    private View digitButton8;
    private View digitButton9;
    private View deleteButton;
    private View deleteIconButton;
    SwipeRefreshLayout refreshLayout;

    SharedPreferences prefs;

    SharedPreferences.Editor prefsEditor;
    String phone;
    /**
     * Checked in inputDigit: once failedAttempts reaches MAX_ATTEMPTS, every key press is ignored.
     */
    private int failedAttempts = 0;
    private static final int MAX_ATTEMPTS = 3;
    TextView errorCountView;

    public static PayPasswordConfirmActivity instance;

    /**
     * Null until the first digit and "" after clearPassword; inputDigit keeps it at six characters
     * or fewer.
     */
    String password;
    private String step;
    private String pendingStep;
    private PTProfile profile;
    private FindpswReceiver findpswReceiver;
    /**
     * Count of server-rejected attempts, mirrored to the "errnum" preference so it outlives the
     * activity; initViews reads it back.
     */
    public int errorCount=0;
    private DatePicker datePicker;

    PayUtils.BackResult backResult;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_password_confirm);
        // Default result, so leaving by the back button or by any path other than success reports
        // cancellation to the caller.
        setResult(RESULT_CANCELED); // Set default result code
        // Must run first: prefsEditor and every view used by the listeners below are null until
        // initViews assigns them.
        initViews();
        datePicker = (DatePicker) findViewById(R.id.pay_date);
        datePicker.init(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view,int year, int monthOfYear,
                                              int dayOfMonth) {
                        // Resets the in-memory count and stages errnum 0 in the editor; the staged
                        // value reaches storage only when commit is next called on this editor.
                        errorCount=0;
                        prefsEditor.putInt("errnum", 0);
                    }
                });
        findpswReceiver=new FindpswReceiver();
        // Registered on the application context, so onDestroy must unregister on that same
        // context.
        IntentFilter intentFilter=new IntentFilter("findpsw");
        TimeApplication.getInstance().getApplicationContext().registerReceiver(findpswReceiver, intentFilter);

        // Profile arrives asynchronously; until it does, authStatus stays 0 and forgetPassword
        // takes the identity-authentication branch.
        PTProfile.getCurrentUserProfile(new PTProfile.GetProfileCallback() {
            @Override
            public void onProfile(PTProfile profile) {
                if (profile != null) {
                    authStatus = profile.getAuth_status();
                    phone = profile.getPhone();
                    // Mask the middle digits of the phone number
                    if (phone != null && phone.length() >= 6) {
                        phone = phone.substring(0, 3) + "*****" + phone.substring(phone.length() - 3, phone.length());
                    }
                }
            }

        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        forgetPwdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgetPassword();
            }
        });

        updateTitle();
        digitButton0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit("0");
            }
        });
        digitButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit("1");
            }
        });
        digitButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit("2");
            }
        });
        digitButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit("3");
            }
        });
        digitButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit("4");
            }
        });
        digitButton5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit("5");
            }
        });
        digitButton6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit("6");
            }
        });
        digitButton7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit("7");
            }
        });
        digitButton8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit("8");
            }
        });
        digitButton9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit("9");
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDigit();
            }
        });
        deleteIconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDigit();
            }
        });

        // refreshOffset is in dp and converted to pixels, so the spinner sits 100dp from the top
        // on any screen density.
        refreshLayout.setProgressViewOffset(false, 0, DensityUtil.dip2px(this, refreshOffset));
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_blue_bright);

    }

    private int authStatus;

    /**
     * An authStatus of 2 opens the forgot-password screen; any other value, including the default
     * 0, asks the user to complete identity authentication first.
     */
    final void forgetPassword() {

        if (authStatus == 2) {
            startActivity(new Intent(this, ForgetPayPasswordActivity.class));
        } else {
            showAuthDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null check guards the unregister call in case onCreate never reached the registration.
        if (findpswReceiver != null) {
            TimeApplication.getInstance().getApplicationContext().unregisterReceiver(findpswReceiver);
        }

    }

    public class FindpswReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            errorCount=0;
            prefsEditor.putInt("errnum", 0);
            prefsEditor.commit();
            clearPassword();
        }
    }

    /**
     * Distance in dp, converted in onCreate via DensityUtil.dip2px.
     */
    private final int refreshOffset = 100;

    private void initViews() {
        prefs = getSharedPreferences("Database", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        backButton = (Button) findViewById(R.id.btn_back);
        titleView = (TextView) findViewById(R.id.title);
        mainView = (RelativeLayout) findViewById(R.id.main_view);
        forgetPwdView = (TextView) findViewById(R.id.forget_pwd);

        passwordDot1 = findViewById(R.id.input_digital_1);
        passwordDot2 = findViewById(R.id.input_digital_2);
        passwordDot3 = findViewById(R.id.input_digital_3);
        passwordDot4 = findViewById(R.id.input_digital_4);
        passwordDot5 = findViewById(R.id.input_digital_5);
        passwordDot6 = findViewById(R.id.input_digital_6);

        digitButton0 = findViewById(R.id.btn_0);
        digitButton1 = findViewById(R.id.btn_1);
        digitButton2 = findViewById(R.id.btn_2);
        digitButton3 = findViewById(R.id.btn_3);
        digitButton4 = findViewById(R.id.btn_4);
        digitButton5 = findViewById(R.id.btn_5);
        digitButton6 = findViewById(R.id.btn_6);
        digitButton7 = findViewById(R.id.btn_7);
        digitButton8 = findViewById(R.id.btn_8);
        digitButton9 = findViewById(R.id.btn_9);
        deleteButton = findViewById(R.id.btn_del);
        deleteIconButton = findViewById(R.id.btn_del_icon);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        errorLayout = (LinearLayout) findViewById(R.id.error_layout);
        errorCountView = (TextView) findViewById(R.id.error_count);
        // Restores the saved count; when the key is absent the default 0 fails the test and
        // errorCount keeps its initial 0.
        if (prefs.getInt("errnum", 0) > 0) {
            errorCount = prefs.getInt("errnum", 0);
        }
    }

    private LinearLayout errorLayout;

    /**
     * Confirming opens IdentityAuthenticationActivity; cancelling just closes the popup.
     */
    private void showAuthDialog() {
        String title = "";
        String message = getResources().getString(R.string.modifypswauth);
        String negativeStr = getResources().getString(R.string.cancel);
        String positiveStr = getResources().getString(R.string.confirm);
        final PopWindowUtil.OnCenterClickListener onCenterClickListener = new PopWindowUtil.OnCenterClickListener() {
            @Override
            public void onCancelClick() {
            }

            @Override
            public void onOkClick() {
                Intent intent = new Intent(PayPasswordConfirmActivity.this, IdentityAuthenticationActivity.class);
                startActivity(intent);
            }

            @Override
            public void onOkClickText(String msg) {
            }
        };
        PopWindowUtil.showCenterPop(mainView,
                title, message, negativeStr, positiveStr, 1, onCenterClickListener);
    }

    /**
     * A null or unknown step leaves the title set by the layout unchanged.
     */
    private void updateTitle() {
        if (step != null) {

            if (step.equals(STEP_CHECK_CURRENT_PWD)) {
                titleView.setText(R.string.fill_current_password);
            } else if (step.equals(STEP_INPUT_NEW_PWD)) {
                titleView.setText(R.string.fill_new_password);
            } else if (step.equals(STEP_INPUT_NEW_PWD_AGAIN)) {
                titleView.setText(R.string.fill_new_password_again);
            }
        }
    }

    /**
     * Appends one digit and tries to submit; when six digits are already held the press is
     * dropped, and submitPassword itself waits until the length is exactly six.
     */
    final void inputDigit(String digit) {
        if (failedAttempts >= MAX_ATTEMPTS) {
            return;
        }
        if (password == null) {
            password = digit;
        } else {
            // "" from clearPassword passes this check, so after a reset the next digit is appended
            // to an empty string.
            if (password.length() == 6) {
                return;
            }
            password += digit;
        }
        updatePasswordDots();
        submitPassword();
    }

    /**
     * Drops the last digit; does nothing on a null or empty entry, so repeated presses cannot go
     * below zero.
     */
    final void deleteDigit() {
        if (password == null || password.length() == 0) {
            return;
        }
        password = password.substring(0, password.length() - 1);
        updatePasswordDots();
    }

    /**
     * Hides all six dots, then shows the first N for a length of N; e.g. four digits leave dots 1
     * to 4 visible and 5 and 6 hidden.
     */
    private void updatePasswordDots() {
        passwordDot1.setVisibility(View.INVISIBLE);
        passwordDot2.setVisibility(View.INVISIBLE);
        passwordDot3.setVisibility(View.INVISIBLE);
        passwordDot4.setVisibility(View.INVISIBLE);
        passwordDot5.setVisibility(View.INVISIBLE);
        passwordDot6.setVisibility(View.INVISIBLE);
        if (password == null || password.length() == 0) {
            return;
        }
        int length = password.length();
        if (length >= 1) {
            passwordDot1.setVisibility(View.VISIBLE);
        }
        if (length >= 2) {
            passwordDot2.setVisibility(View.VISIBLE);
        }
        if (length >= 3) {
            passwordDot3.setVisibility(View.VISIBLE);
        }
        if (length >= 4) {
            passwordDot4.setVisibility(View.VISIBLE);
        }
        if (length >= 5) {
            passwordDot5.setVisibility(View.VISIBLE);
        }
        if (length >= 6) {
            passwordDot6.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets "" rather than null; every check below treats both as empty.
     */
    public void clearPassword() {
        password = "";
        updatePasswordDots();
    }

    private void submitPassword() {

        // Guard that lets inputDigit call here after every key press; only the sixth digit goes
        // on.
        if (password == null || password.length() != 6) {
            return;
        }
        refreshLayout.setVisibility(View.VISIBLE);
        // Posted to the view's queue so setRefreshing runs after the visibility change above has
        // been applied.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });

        HubDocument hubDocument = HubDocument.create("payment_auth");
        // Only the MD5 hash is placed in the document; the server's acceptance of the save is what
        // decides whether the password is correct.
        String md5Pwd = Pwdmd5Utils.md5(password);
        hubDocument.put("pwd", md5Pwd).save(new HubHandler<HubDocument>() {
            @Override
            public void handle(HubResult<HubDocument> result) {
                if (result.isSuccess()) {
                    // RESULT_OK reaches a caller that used startActivityForResult; the broadcast
                    // carries the raw entry and is limited to this app's package by setPackage.
                    setResult(RESULT_OK);
                    Intent intent = new Intent();
                    intent.putExtra("paycode", RESULT_OK);
                    intent.putExtra("pwd", password);
                    intent.setAction("PayWalletpsw");
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                    Handler handler = new Handler();

                    // Closes one second after success, leaving the spinner visible until then.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            finish();
                        }
                    }, 1000);
                } else {

                    // An error message containing "Provided" is taken as the locked state: the
                    // locked popup is shown and errorCount is left unchanged.
                    if (result.error().getMessage().contains("Provided")) {
                        showErrorPopup("您输入支付密码错误已超过3次，已被锁定", getResources().getString(R.string.cancel));


                    } else {
                        // Incremented, committed, then read back. Example: a stored 1 becomes 2,
                        // the counter shows 1 and the popup reports two errors with one try left;
                        // at 3 the counter shows 0 and the try-tomorrow popup appears; above 3 the
                        // locked popup is shown.
                        errorCount = errorCount + 1;
                        prefsEditor.putInt("errnum", errorCount);
                        prefsEditor.commit();
                        int count=prefs.getInt("errnum",0);

                        if(count<=3){
                            errorCountView.setText("" + (3 - count));



                            if(3-count==0){
                                showErrorPopup("密码错误3次,请明天重试", getResources().getString(R.string.cancel));
                            }else{
                                showErrorPopup("密码错误" + count + "次,还可以输入" + (3 - count)
                                        + "次", getResources().getString(R.string.againinput));
                            }
                        }else{
                            showErrorPopup("您输入支付密码错误已超过3次，已被锁定", getResources().getString(R.string.cancel));
                        }

                    }
                    // The spinner is hidden one second later on the failure path only.
                    refreshLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            refreshLayout.setRefreshing(false);
                            refreshLayout.setVisibility(View.GONE);

                        }
                    }, 1000);

                }
                // Runs for both outcomes; on success the entry has already been placed in the
                // broadcast intent, so clearing here does not affect it.
                clearPassword();
            }
        });
    }


    /**
     * The negative button is always "forgot password" and leads to forgetPassword; the positive
     * label comes from the caller and pressing it only closes the popup.
     */
    private void showErrorPopup(String message, String buttonStr) {
        String title = "";

        String negativeStr = getResources().getString(R.string.forgot_psd);
        String positiveStr = buttonStr;
        final PopWindowUtil.OnCenterClickListener onCenterClickListener = new PopWindowUtil.OnCenterClickListener() {
            @Override
            public void onCancelClick() {
                forgetPassword();
            }

            @Override
            public void onOkClick() {
            }

            @Override
            public void onOkClickText(String msg) {

            }
        };
        View dcmView = getWindow().getDecorView();
        // This local mainView hides the field of the same name; the popup is anchored to the
        // window's root view.
        View mainView = dcmView.getRootView();


        PopWindowUtil.showCenterPop(mainView,
                title, message, negativeStr, positiveStr, 1, onCenterClickListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result of RESULT_OK for request code 111 also closes this screen.
        if (requestCode == 111 && resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * Stores the callback in backResult for later use by other code.
     */
    public void setBackResult(PayUtils.BackResult backResult) {
        this.backResult = backResult;
    }


}

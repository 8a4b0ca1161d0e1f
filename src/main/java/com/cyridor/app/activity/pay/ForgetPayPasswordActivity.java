/*
 * A two-step screen for resetting the payment password. Step one shows the masked name and partial
 * ID number that IdentityAuthUtils loads, and asks the user for the last six characters. Step two
 * sends a verification code to the profile's phone. Next then posts the phone and code to
 * "/message" from a worker thread, and the Handler either opens SettingPaypswActivity or shows a
 * toast. The fields phone, code and idNumber are shared by the text watchers, the click handler
 * and openSettingPaypsw. The Next and code-button listeners and the Handler are set up only when a
 * local profile exists.
 */
package com.cyridor.app.activity.pay;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmeza.baas.android.Hub;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.zenmeza.baas.android.Rest;
import com.zenmeza.baas.android.json.JsonObject;
import com.cyridor.app.R;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.bean.PTAuthIDCard;
import com.cyridor.app.model.PTIdentityAuthentication;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.utils.IdentityAuthUtils;
import com.cyridor.app.widget.TimeButton;

public class ForgetPayPasswordActivity extends BaseAcivity  implements View.OnClickListener {

    TextView nameText,idText;
    private TextView phoneText;
    EditText idInput, codeInput;

    TimeButton codeButton;

    private LinearLayout step1Layout,step2Layout;
    private ImageView step1Image,step2Image;

    Button nextButton;
    private ImageView backButton;


    Handler handler;

    String phone,code,idNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_identity_authen);

        initViews();
        // Next starts disabled. Only a watcher that sees exactly six characters in its field
        // enables it again.
        nextButton.setEnabled(false);

        backButton.setOnClickListener(this);

        // The TimeButton gets the saved state before its texts and its length of 30 * 1000 = 30000
        // are set.
        codeButton.onCreate(savedInstanceState);
        codeButton.setTextAfter(getResources().getString(R.string.again_obtain_vcode)).
                setTextBefore(getResources().getString(R.string.obtain_auth_code)).
                setLenght(30 * 1000);

        codeInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
                // code holds the trimmed text sent to "/message", but the length test counts the
                // raw text, so " 12345" also enables Next.
                code = codeInput.getText().toString().trim();
                if(codeInput.getText().toString().length()==6){
                    nextButton.setEnabled(true);
                }else{
                    nextButton.setEnabled(false);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // Without a local profile, the code button and Next get no listener and handler stays
        // null, so only the back button reacts.
        PTProfile profile=PTProfile.getLocalCurrentUserProfile();

        if(null!=profile){
            phone = profile.getPhone();
            phoneText.setText(phone);
            // The code button is enabled only when the profile has a phone; onClick checks phone
            // again before requesting a code.
            if(profile.getPhone()!=null){
                codeButton.setEnabled(true);
            }else{
                codeButton.setEnabled(false);
            }
            codeButton.setOnClickListener(this);
            nextButton.setOnClickListener(this);

            step2Image.setImageResource( R.mipmap.icon_2_us);

            // This callback fills idNumber, which openSettingPaypsw needs to build the ID extra;
            // until it runs, Next on step two sends nothing forward.
            IdentityAuthUtils.loadAuthentication(new IdentityAuthUtils.GetIdResult() {
                @Override
                public void onResult(PTIdentityAuthentication idAuthentication) {
                    if (idAuthentication!=null) {
                        PTAuthIDCard aic=idAuthentication.getAuthIDCard();
                        String nameStr=aic.getName();
                        idNumber=aic.getIDNumber();
                        // Mask the first character of the name
                        if(nameStr!=null && nameStr.length()>=1){
                            // For example, "Alex" becomes "*lex".
                            nameStr="*"+nameStr.substring(1,nameStr.length());
                            nameText.setText(nameStr);
                        }

                        // Show the ID number without its last six digits
                        if (idNumber!=null) {
                            // An 18-character ID shows its first 12 characters; the remaining six
                            // are what idInput must supply.
                            idText.setText(idNumber.substring(0,idNumber.length()-6));
                        }
                    }

                }
            });

            // This watcher and the code watcher both drive Next, so whichever field changed last
            // decides whether it is enabled.
            idInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                    String s=idInput.getText().toString();
                    if(s!=null && s.length()==6){
                        nextButton.setEnabled(true);
                    }else{
                        nextButton.setEnabled(false);
                    }

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // The Handler is built on the main thread in onCreate, so handleMessage runs there and
            // may show toasts and start activities.
            handler=new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    HubResult<JsonObject>  obj=(HubResult<JsonObject>)msg.obj;

                    try {

                        // If value() is null or "result" is not a String, this line throws, and
                        // the catch decides by isSuccess alone.
                        String result = (String) obj.value().get("result");
                        if(obj.isSuccess()){
                            openSettingPaypsw();
                        }else{
                            Toast.makeText(ForgetPayPasswordActivity.this,
                                    getResources().getString(R.string.failed_to_check_verification_code), Toast.LENGTH_SHORT).show();
                        }

                    }catch (Exception e){
                        // Only a successful check lets the user go on; any error rejects the code
                        if (obj != null && obj.isSuccess()) {
                            openSettingPaypsw();
                        } else {
                            Toast.makeText(ForgetPayPasswordActivity.this,
                                    getResources().getString(R.string.failed_to_check_verification_code), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            };
        }

    }

    /**
     * Passes the typed code under "fragmentcode" and true under "forgetpaypsw" and "idtag". It
     * then finishes this screen, so back from the next screen does not return here.
     */
    final void openSettingPaypsw() {
        Intent i = new Intent(ForgetPayPasswordActivity.this, SettingPaypswActivity.class);

        i.putExtra("fragmentcode", codeInput.getText().toString());

        i.putExtra("forgetpaypsw", true);

        i.putExtra("idtag", true);

        // The last six digits of the ID number come from the user's input
        if (idNumber == null) {
            // While the authentication lookup has not set idNumber, nothing is started and the
            // user stays on step two.
            return;
        }
        // For example, the prefix "ABCDEFGHIJKL" plus the typed "123456" gives
        // "ABCDEFGHIJKL123456".
        String num = idNumber.substring(0, idNumber.length()-6) + idInput.getText().toString();

        i.putExtra("ID", num);

        startActivity(i);

        finish();
    }

    /**
     * All view fields are null until this runs, so onCreate calls it before touching any of them.
     */
    private void initViews() {
        nameText         = (TextView)findViewById(R.id.tv_forgetpaypwd_name);
        idText = (TextView)findViewById(R.id.tv_forgetpaypwd_id);
        idInput = (EditText)findViewById(R.id.et_forgetpaypwd_id);
        step1Image        = (ImageView) findViewById(R.id.iv_forgetpaypwd_1);
        step2Image        = (ImageView) findViewById(R.id.iv_forgetpaypwd_2);
        nextButton           = (Button) findViewById(R.id.ly_forgetpaypwd_bt);
        step1Layout          = (LinearLayout) findViewById(R.id.ly_forgetpaypwd_1);
        step2Layout          = (LinearLayout) findViewById(R.id.ly_forgetpaypwd_2);
        phoneText        = (TextView) findViewById(R.id.tv_forgetpaypwd_phone);
        codeButton     = (TimeButton) findViewById(R.id.bt_forgetpaypwd);
        backButton = (ImageView) findViewById(R.id.act_forgetpaypsw_back);
        codeInput = (EditText) findViewById(R.id.et_forgetpaypwd_code);

    }
    /**
     * Captured at the start of each click, so the branches below see the step that was showing
     * before the click changes the layouts.
     */
    private int step1Visibility;

    @Override
    public void onClick(View v) {

        step1Visibility =step1Layout.getVisibility();

        switch (v.getId()) {
            case R.id.bt_forgetpaypwd:
                if(phone!=null){
                    if (codeButton != null) {
                        // The countdown starts before the request so the button cannot be tapped
                        // again while it is pending.
                        codeButton.startCount();
                    }
                    HubUser.withUserPhone(phone).getAuthCode(2, new HubHandler<HubUser>() {
                            @Override
                            public void handle(HubResult<HubUser> result) {
                                // Success needs no action here and the countdown keeps running.
                                // Failure stops it and restores the send-code label.
                                if (!result.isSuccess()) {

                                    if (codeButton != null) {
                                        codeButton.stopCount();
                                        codeButton.setTextBefore(getResources().getString(R.string.btn_register_send_vcode));
                                    }

                                    Toast.makeText(ForgetPayPasswordActivity.this,
                                            getResources().getString(R.string.failed_to_obtain_verification_code), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                }
                break;

            case R.id.act_forgetpaypsw_back:
                // Back on step one closes the screen; on step two it returns to step one.
                if(step1Visibility == View.VISIBLE){
                    finish();
            }else {
                    step1Layout.setVisibility(View.VISIBLE);
                    step2Layout.setVisibility(View.GONE);
                    step1Image.setImageResource( R.mipmap.icon_2_s);
                    step2Image.setImageResource( R.mipmap.icon_1_us);
                    // Next is enabled on return without rechecking idInput.
                    nextButton.setEnabled(true);

                }
                break;
            case R.id.ly_forgetpaypwd_bt:
                // Moving to step two disables Next until the code watcher sees six characters.
                if(step1Visibility == View.VISIBLE){
                    step1Image.setImageResource( R.mipmap.icon_1_us);
                    step2Image.setImageResource( R.mipmap.icon_2_s);
                    step1Layout.setVisibility(View.GONE);
                    step2Layout.setVisibility(View.VISIBLE);
                    nextButton.setEnabled(false);

                }else{

                    // The REST result is wrapped in a Message so the UI work in handleMessage runs
                    // on the thread that created handler.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            JsonObject object = new JsonObject();
                            object.put("phone", phone);
                            object.put("code", code);
                            Hub.rest().async(Rest.Method.POST, "/message", object, new HubHandler<JsonObject>() {
                                @Override
                                public void handle(HubResult<JsonObject> result) {

                                    Message msg = Message.obtain();
                                    msg.obj=result;
                                    // handler is null when no profile was found, and then the
                                    // result is dropped.
                                    if(handler!=null){
                                        handler.sendMessage(msg);
                                    }

                                }
                            });
                        }
                    }).start();

                }
                break;

        }

    }
}

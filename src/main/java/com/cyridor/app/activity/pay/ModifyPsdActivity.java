/*
 * A password settings menu. It opens the screen to modify the payment password, the login-password
 * screen, and either the set-payment-password row or the forgot-payment-password row. The pay
 * status passed in the Intent chooses which payment rows are visible. The profile's auth status
 * decides whether "forgot" goes straight to ForgetPayPasswordActivity or first shows a dialog
 * pointing to identity authentication.
 */
package com.cyridor.app.activity.pay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.activity.IdentityAuthenticationActivity;
import com.cyridor.app.activity.SettingActivity;
import com.cyridor.app.activity.personinfo.IdAuthenResultActivity;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.widget.PopWindowUtil;

public class ModifyPsdActivity extends BaseAcivity implements View.OnClickListener{


    /**
     * Stays 0 when no local profile exists, so "forgot" then shows the dialog, and its OK opens
     * IdentityAuthenticationActivity.
     */
    int authStatus;
    private    boolean visible = true;

    private RelativeLayout forgetPsdLayout,settingPsdLayout;
    private LinearLayout padHideLayout,popAllLayout;
    private PTProfile profile;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the layout is inflated with it.
        setTheme(R.style.theme_publish_pt);
        setContentView(R.layout.act_modify_psd);
        initViews();
        initData();
    }


    private void initViews() {

        ImageView backBtn = (ImageView) findViewById(R.id.btn_back);
        TextView titleTv = (TextView) findViewById(R.id.title_text);
        RelativeLayout modifyPsmLayout = (RelativeLayout) findViewById(R.id.rl_setting_pay_psd_2);
        RelativeLayout modifyPasLayout = (RelativeLayout) findViewById(R.id.rl_modify_login_psd);
        padHideLayout = (LinearLayout) findViewById(R.id.ly_act_pad_hide);
        settingPsdLayout = (RelativeLayout) findViewById(R.id.rl_setting_pay_psd);
        forgetPsdLayout = (RelativeLayout) findViewById(R.id.rl_forget_pay_psd);
        forgetPsdLayout.setOnClickListener(this);
        settingPsdLayout.setOnClickListener(this);

        popAllLayout=(LinearLayout) findViewById(R.id.ly_pop_all);
        titleTv.setText(getString(R.string.modify_psd));

        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // This row sends forgetpaypsw false, while the set-password row in onClick sends true.
        modifyPsmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               Intent i = new Intent(ModifyPsdActivity.this, SettingPaypswActivity.class);
                i.putExtra("forgetpaypsw",false);
                startActivity(i);
            }
        });

        modifyPasLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(ModifyPsdActivity.this, AlertLoginPwdActivity.class);
                startActivity(i);
            }
        });
    }

    private void initData() {
        // A missing extra gives 3, which falls into the else branch and hides the set-password
        // row.
        int payStatus=getIntent().getIntExtra(SettingActivity.payStatusKey,3);

        if(payStatus==0)
        {
            settingPsdLayout.setVisibility(View.VISIBLE);
            padHideLayout.setVisibility(View.GONE);
        }else
        {
            settingPsdLayout.setVisibility(View.GONE);
            padHideLayout.setVisibility(View.VISIBLE);

        }

        profile=PTProfile.getLocalCurrentUserProfile();
        if(null!=profile)
            authStatus=profile.getAuth_status();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.rl_setting_pay_psd:

                Intent i = new Intent(this, SettingPaypswActivity.class);

                i.putExtra("forgetpaypsw",true);
                startActivity(i);
                break;

            case R.id.rl_forget_pay_psd:
                // Only status 2 opens the reset screen directly; every other status goes through
                // showAuthDialog.
                if(authStatus==2){
                    Intent intent=new Intent(this,ForgetPayPasswordActivity.class);

                    startActivity(intent);
                    }
                else
                {
                    showAuthDialog();
                }
                break;

        }
    }


    private void showAuthDialog(){

        PopWindowUtil.showCenterPop(popAllLayout, "", getResources().getString(R.string.modifypswauth), getResources().getString(R.string.cancel), getResources().getString(R.string.confirm), 1, new PopWindowUtil.OnCenterClickListener() {
            @Override
            public void onCancelClick() {

            }

            @Override
            public void onOkClick() {

                // Status 0 opens identity authentication and 1 or -2 opens the authentication
                // result. Any other value makes OK start nothing.
                if (authStatus== 0) {

                    Intent intent = new Intent(TimeApplication.getInstance().getApplicationContext(), IdentityAuthenticationActivity.class);
                    startActivity(intent);


                } else if (authStatus== 1||authStatus==-2) {

                    Intent intent = new Intent(TimeApplication.getInstance().getApplicationContext(), IdAuthenResultActivity.class);
                    startActivity(intent);


                }
            }

            @Override
            public void onOkClickText(String text) {}
        });
    }

}

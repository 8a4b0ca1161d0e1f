/*
 * Shows the result of setting a payment password. onCreate reads the extra named by
 * SettingPaypswActivity.RESULT_FLAG and sets the title, and for failure the image. The back arrow,
 * the done button and the back key each just close the page.
 */
package com.cyridor.app.activity.pay;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.BaseAcivity;

/**
 * 设置支付密码结果
 *
 */
public class SettingPaypswResultActivity extends BaseAcivity {
    private ImageView backButton; //返回按钮
    private TextView titleText; // 标题
    private ImageView resultImage; //结果显示
    private Button doButton; // 完成

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so that the inflated layout uses it.
        setTheme(R.style.theme_publish_pt);
        setContentView(R.layout.act_paypwsresult);
        initViews();
        showResult(); // 显示结果
    }

    /**初始化控件*/
    private void initViews(){
        backButton = (ImageView) this.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleText = (TextView) this.findViewById(R.id.title_text);
        resultImage = (ImageView) this.findViewById(R.id.iv_act_paypswresult);
        doButton = (Button) this.findViewById(R.id.btn_paypwsRest_do);
        doButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**显示结果*/
    private void showResult(){
        // A missing extra gives 0. Any value other than 1 or 2 leaves the title and image as the
        // layout defines them, and success changes only the title.
        int flag = getIntent().getIntExtra(SettingPaypswActivity.RESULT_FLAG, 0);
        if(flag == 1){ // 成功
            titleText.setText(getResources().getString(R.string.settingsuc));
        }else if(flag == 2){ //失败
            titleText.setText(getResources().getString(R.string.settingfail));
            resultImage.setImageResource(R.mipmap.img_shibai);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the back key after finishing.
            finish();
            return true;
        }
        // Other keys fall through to the default key handling.
        return super.onKeyDown(keyCode, event);
    }
}

/*
 * Shows the screen reached after a successful withdrawal. Its back arrow and done button both just
 * finish the activity, returning to the screen beneath it.
 */
package com.cyridor.app.activity.wallet;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.BaseAcivity;

/**
 *  描述:提现成功页面
 *  类型:Activity
 */
public class WithdrawSucActivity extends BaseAcivity {

    private Button doneButton;
    private TextView titleText;
    private ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.theme_publish_pt);
        // The theme is set before setContentView so the layout inflates with it.
        setContentView(R.layout.act_withdrawsuc);
        initViews();
    }

    /** 
     *  描述:获取视图
     *  类型:void 
     */ 
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText(getResources().getString(R.string.withdrawsuc));
        // The done button does exactly what the back arrow does.
        doneButton = (Button) findViewById(R.id.btn_withdrawsuc_do);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}

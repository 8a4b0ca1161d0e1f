package com.cyridor.app.activity.myself;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.BaseAcivity;

/**
 * The title bar's right-hand text is made visible here and acts as the save button. Its click is
 * handled by AddOtherServiceActivity$2.
 */
public class AddOtherServiceActivity extends BaseAcivity {
    private ImageView backButton;
    private TextView titleView;
    TextView saveText;
    EditText nameInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.theme_publish_pt);
        setContentView(R.layout.act_otherservice_add);
        backButton = (ImageView) findViewById(R.id.btn_back);
        titleView = (TextView) findViewById(R.id.title_text);
        saveText = (TextView) findViewById(R.id.publish_title_bar_right_text);
        nameInput = (EditText) findViewById(R.id.act_otherservice_add_name);
        saveText.setVisibility(View.VISIBLE);
        saveText.setText("保存");
        titleView.setText("输入服务名");

        backButton.setOnClickListener(new AddOtherServiceActivity$1(this));
        //保存
        saveText.setOnClickListener(new AddOtherServiceActivity$2(this));
    }
}

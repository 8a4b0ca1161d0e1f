/*
 * Shows a confirmation message and an OK button that closes the screen. The message comes from
 * getText, which subclasses override to change only the wording.
 */
package com.cyridor.app.activity.publish;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.BaseAcivity;

/**
 * 任务发布成功。
 */
public class PublishSuccessActivity extends BaseAcivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_publish_success);
        ((TextView) findViewById(R.id.publish_success_text)).setText(getText());
        Button okButton = (Button) findViewById(R.id.publish_success_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Package-private hook that subclasses in this package override to supply their own message.
     */
    String getText() {
        return getString(R.string.publish_success_task);
    }
}

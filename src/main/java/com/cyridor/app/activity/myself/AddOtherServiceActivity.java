/*
 * Lets the user type a custom service name and save it as a PTTimeService with a fixed tag id.
 * SaveClickListener checks that the name is non-empty, 2 to 6 characters long, and not already in
 * AddServiceActivity.tagNames, and only then shows a progress dialog and starts the save.
 * ServiceSaveCallback dismisses the dialog and re-enables the save text. On success it sends two
 * broadcasts and finishes the activity. The save text is disabled at the start of each click and
 * re-enabled on every branch that does not start a save.
 */
package com.cyridor.app.activity.myself;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.model.PTTimeService;
import com.cyridor.app.utils.DialogUtils;
import com.cyridor.app.utils.ToastUtil;

/**
 * The title bar's right-hand text is made visible here and acts as the save button. Its click is
 * handled by SaveClickListener.
 */
public class AddOtherServiceActivity extends BaseAcivity {
    private ImageView backButton;
    private TextView titleView;
    /**
     * Package-visible so the static listener and callback classes can reach it through their
     * activity reference.
     */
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

        // Each listener is a static nested class that holds the activity explicitly instead of
        // capturing it implicitly.
        backButton.setOnClickListener(new BackClickListener(this));
        //保存
        saveText.setOnClickListener(new SaveClickListener(this));
    }

    static class BackClickListener implements View.OnClickListener {
        final AddOtherServiceActivity activity;

        BackClickListener(AddOtherServiceActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            activity.finish();
        }
    }

    static class SaveClickListener implements View.OnClickListener {
        final AddOtherServiceActivity activity;

        SaveClickListener(AddOtherServiceActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            // Disabling first blocks repeat taps while the input is checked or saved; each
            // rejecting branch below turns it back on.
            activity.saveText.setClickable(false);
            if (activity.nameInput.getText().toString().isEmpty()) {
                activity.saveText.setClickable(true);
                ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "服务名不能为空");
            } else if (((activity.nameInput.getText().toString().length() >= 2) && (activity.nameInput.getText().toString().length() <= 6))) {
                boolean bExist = false;
                int i = 0;
                // Linear scan with exact, case-sensitive equals, so only an identical name counts
                // as a duplicate.
                for (; i < AddServiceActivity.tagNames.size(); i++) {
                    if (AddServiceActivity.tagNames.get(i).equals(activity.nameInput.getText().toString())) {
                        bExist = true;
                        break;
                    }
                }

                if (false == bExist) {
                    DialogUtils.showProgressDialog(activity, "任务保存中...");
                    PTTimeService timeService = new PTTimeService();
                    timeService.setTagId("04");
                    timeService.setTag(activity.nameInput.getText().toString());
                    // The button stays disabled until ServiceSaveCallback runs.
                    timeService.save(new ServiceSaveCallback(this));
                } else {
                    activity.saveText.setClickable(true);
                    ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "服务名已存在");

                }


            } else {
                ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "服务名长度2-6位");
                activity.saveText.setClickable(true);
            }
        }
    }

    static class ServiceSaveCallback implements PTTimeService.SaveCallback {
        final SaveClickListener outer;

        ServiceSaveCallback(SaveClickListener outer) {
            this.outer = outer;
        }

        @Override
        public void onSaved(boolean success) {
            // Re-enabled whatever the outcome, so a failed save can be retried.
            if (outer.activity.saveText != null) {
                outer.activity.saveText.setClickable(true);
            }
            DialogUtils.dismissProgressDialog();
            if (success) {
                ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "保存成功");

                //发通知刷新
                Intent i = new Intent();
                i.setAction("MyServiceActivity_refresh");
                outer.activity.sendBroadcast(i);

                Intent i2 = new Intent();
                i2.setAction(AddServiceActivity.finishAction);
                outer.activity.sendBroadcast(i2);
                outer.activity.finish();
            } else {
                // On failure the screen stays open with the typed name kept for another try.
                ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "保存失败，请重试");
            }
        }
    }
}

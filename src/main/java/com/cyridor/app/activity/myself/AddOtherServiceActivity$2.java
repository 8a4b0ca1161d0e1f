package com.cyridor.app.activity.myself;

import android.view.View;

import com.cyridor.app.TimeApplication;
import com.cyridor.app.model.PTTimeService;
import com.cyridor.app.utils.DialogUtils;
import com.cyridor.app.utils.ToastUtil;

/**
 * Disables the save button first so a second tap cannot start another save. Every rejecting branch
 * re-enables it.
 */
class AddOtherServiceActivity$2 implements View.OnClickListener {
    final AddOtherServiceActivity activity;

    AddOtherServiceActivity$2(AddOtherServiceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.saveText.setClickable(false);
        if (activity.nameInput.getText().toString().isEmpty()) {
            activity.saveText.setClickable(true);
            ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "服务名不能为空");
        } else if (((activity.nameInput.getText().toString().length() >= 2) && (activity.nameInput.getText().toString().length() <= 6))) {
            boolean bExist = false;
            int i = 0;
            // An exact, case-sensitive match against AddServiceActivity.tagNames means a
            // duplicate, which is rejected without saving.
            for (; i < AddServiceActivity.tagNames.size(); i++) {
                if (((String) AddServiceActivity.tagNames.get(i)).equals(activity.nameInput.getText().toString())) {
                    bExist = true;
                    break;
                }
            }

            if (false == bExist) {
                DialogUtils.showProgressDialog(activity, "任务保存中...");
                PTTimeService timeService = new PTTimeService();
                timeService.setTagId("04");
                timeService.setTag(activity.nameInput.getText().toString());
                // The button stays disabled until AddOtherServiceActivity$2$1 runs.
                timeService.save(new AddOtherServiceActivity$2$1(this));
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

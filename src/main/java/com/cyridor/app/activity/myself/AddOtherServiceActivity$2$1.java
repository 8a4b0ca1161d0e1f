package com.cyridor.app.activity.myself;

import android.content.Intent;

import com.cyridor.app.TimeApplication;
import com.cyridor.app.model.PTTimeService;
import com.cyridor.app.utils.DialogUtils;
import com.cyridor.app.utils.ToastUtil;

/**
 * Save result. It re-enables the save button and dismisses the progress dialog on both outcomes.
 */
class AddOtherServiceActivity$2$1 implements PTTimeService.SaveCallback {
    final AddOtherServiceActivity$2 outer;

    AddOtherServiceActivity$2$1(AddOtherServiceActivity$2 outer) {
        this.outer = outer;
    }

    @Override
    public void onSaved(boolean success) {
        if (outer.activity.saveText != null) {
            outer.activity.saveText.setClickable(true);
        }
        DialogUtils.dismissProgressDialog();
        if (success) {
            ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "保存成功");

            //发通知刷新
            Intent i = new Intent();
            // Broadcasts the "MyServiceActivity_refresh" action and then
            // AddServiceActivity.finishAction, so listeners refresh or close before this screen
            // finishes.
            i.setAction("MyServiceActivity_refresh");
            outer.activity.sendBroadcast(i);

            Intent i2 = new Intent();
            i2.setAction(AddServiceActivity.finishAction);
            outer.activity.sendBroadcast(i2);
            outer.activity.finish();
        } else {
            // On failure the screen stays open with the typed name, so the user can retry.
            ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), "保存失败，请重试");
        }
    }
}

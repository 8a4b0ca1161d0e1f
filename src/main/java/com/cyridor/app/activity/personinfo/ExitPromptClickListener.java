/*
 * Handles the centered prompt's buttons: cancel closes the activity through finish, and ok hands
 * the result back through returnResult. The text callback does nothing.
 */
package com.cyridor.app.activity.personinfo;

import com.cyridor.app.widget.PopWindowUtil;

class ExitPromptClickListener implements PopWindowUtil.OnCenterClickListener {
    final SelectPositionActivity activity;

    ExitPromptClickListener(SelectPositionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancelClick() {
        this.activity.finish();
    }

    @Override
    public void onOkClick() {
        this.activity.returnResult();
    }

    @Override
    public void onOkClickText(String values) {
    }
}

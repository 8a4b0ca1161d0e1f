/*
 * Reuses the success screen, changing only the message text through the getText override.
 */
package com.cyridor.app.activity.publish;

import com.cyridor.app.R;

/**
 * 红包任务发布成功。
 */
public class PublishSuccessRedPActivity extends PublishSuccessActivity {

    @Override
    String getText() {
        return getString(R.string.publish_success_red);
    }
}

/*
 * Lets the current user take a task with a short note. onCreate reads the task id and starts
 * loading that order so its fee can be copied later. commit checks the note and saves a campaigner
 * record that links the signed-in user to the task. On a successful save it broadcasts two refresh
 * actions and closes; on failure it stays open with the button enabled again.
 */
package com.cyridor.app.activity.order;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.model.PTCampaigner;
import com.cyridor.app.model.PTReleaseOrder;
import com.cyridor.app.utils.ToastUtil;
import com.zenmeza.baas.android.HubUser;

/**
 * 接单留言：给 "id" 所指的任务留一句话并接单，存为一条 task_order。
 */
public class JoiningMsgActivity extends BaseAcivity implements View.OnClickListener {
    private EditText msgEdit;
    private Button commitButton;
    private String taskId;
    private PTReleaseOrder order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.theme_publish_pt);
        setContentView(R.layout.act_joining_msg);
        taskId = getIntent().getStringExtra("id");

        ImageView backButton = (ImageView) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        ((TextView) findViewById(R.id.title_text)).setText("接单留言");
        msgEdit = (EditText) findViewById(R.id.act_joining_msg_edit);
        commitButton = (Button) findViewById(R.id.act_joining_msg_commit_btn);
        commitButton.setOnClickListener(this);

        // The lookup runs asynchronously and its errors are ignored, so order stays null if the
        // lookup fails or has not answered before commit runs.
        PTReleaseOrder.getCmpOrderByID(taskId, new PTReleaseOrder.GetCallback() {
            @Override
            public void onSuccess(java.util.ArrayList<PTReleaseOrder> orders) {
                if (orders != null && orders.size() > 0) {
                    // Only the first result is kept; any further matches are ignored.
                    order = orders.get(0);
                }
            }

            @Override
            public void onError(int code) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.act_joining_msg_commit_btn:
                commit();
                break;
            default:
                break;
        }
    }

    private void commit() {
        String msg = msgEdit.getText().toString().trim();
        if (TextUtils.isEmpty(msg)) {
            ToastUtil.show(this, "请填写留言");
            return;
        }
        // With no signed-in user the tap is silently ignored, and the button is never disabled.
        if (HubUser.current() == null) {
            return;
        }
        commitButton.setClickable(false);
        PTCampaigner campaigner = new PTCampaigner();
        campaigner.setOrderId(taskId);
        campaigner.setUserId(HubUser.current().getName());
        campaigner.setMessage(msg);
        // The join time is the device clock in milliseconds since the epoch.
        campaigner.setJoinTime(System.currentTimeMillis());
        campaigner.setOrderStatus(1);
        // If the order has not loaded, the task price is left unset and the join still goes
        // through.
        if (order != null) {
            campaigner.setTaskPrice(order.getFee());
        }
        campaigner.save(new PTCampaigner.SaveCallback() {
            @Override
            public void onSaved(boolean succ) {
                // Re-enabled for both outcomes; on success the activity finishes right after.
                commitButton.setClickable(true);
                if (succ) {
                    ToastUtil.show(JoiningMsgActivity.this, "接单成功");
                    // 任务详情的接单按钮变为已接单，首页列表刷新
                    sendBroadcast(new Intent("TaskDetailsPosiActivity_refresh"));
                    sendBroadcast(new Intent("FragmentMainPosition_list_refresh"));
                    finish();
                } else {
                    ToastUtil.show(JoiningMsgActivity.this, "接单失败");
                }
            }
        });
    }
}

/*
 * Files an appeal against a task order. A required reason and an optional note are packed into an
 * apl object, which is saved to the order named by the intent's id together with a new status, all
 * in one document save. The submit button stays disabled until the save answers, and a success
 * closes the screen.
 */
package com.cyridor.app.activity.order;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.utils.ToastUtil;
import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.json.JsonArray;
import com.zenmeza.baas.android.json.JsonObject;

/**
 * 申诉：对 "id" 所指的 task_order 提出申诉（s = 9，apl 含原因 r 与说明 msg）。
 */
public class ShenSuActivity extends BaseAcivity implements View.OnClickListener {
    private EditText reasonEdit;
    private EditText msgEdit;
    private Button commitButton;
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.theme_publish_pt);
        setContentView(R.layout.act_shensu);
        // A missing id extra leaves id null, and that null is passed unchanged to
        // HubDocument.create on submit.
        id = getIntent().getStringExtra("id");
        ((ImageView) findViewById(R.id.btn_back)).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_text)).setText("申诉");
        reasonEdit = (EditText) findViewById(R.id.act_shensu_reason_edit);
        msgEdit = (EditText) findViewById(R.id.act_shensu_msg_edit);
        commitButton = (Button) findViewById(R.id.act_shensu_commit_btn);
        commitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
            return;
        }
        // The reason is trimmed first, so a reason made only of spaces counts as empty and is
        // refused.
        String reason = reasonEdit.getText().toString().trim();
        if (TextUtils.isEmpty(reason)) {
            ToastUtil.show(this, "请填写申诉原因");
            return;
        }
        commitButton.setClickable(false);
        // The note may be empty, and i is always sent as an empty array.
        JsonObject apl = new JsonObject().put("r", reason).put("msg", msgEdit.getText().toString().trim())
                .put("i", new JsonArray());
        HubDocument doc = HubDocument.create("task_order", id);
        doc.put("s", 9l);
        doc.put("apl", apl);
        doc.save(new HubHandler<HubDocument>() {
            @Override
            public void handle(HubResult<HubDocument> res) {
                // Re-enabled for both outcomes, so a failed appeal can be sent again.
                commitButton.setClickable(true);
                if (res.isSuccess()) {
                    ToastUtil.show(ShenSuActivity.this, "申诉已提交");
                    finish();
                } else {
                    ToastUtil.show(ShenSuActivity.this, "申诉失败");
                }
            }
        });
    }
}

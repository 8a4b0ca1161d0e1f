/*
 * Rates the taker of a task order. onCreate reads the order id from the intent and wires the back
 * and submit buttons. onClick either closes the screen, or checks the rating and then saves the
 * star count, the like flag and a new status to that order in one document save. The submit button
 * stays disabled while the save is in flight and is re-enabled when it answers, whether it
 * succeeded or failed.
 */
package com.cyridor.app.activity.order;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.utils.ToastUtil;
import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;

/**
 * 评价接单人：给 "id" 所指的 task_order 打分（cr）、选择是否点赞（like），订单转为已评价（s = 12）。
 */
public class JoinEvaluateActivity extends BaseAcivity implements View.OnClickListener {
    private RatingBar ratingBar;
    private CheckBox likeCheck;
    private Button commitButton;
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.theme_publish_pt);
        setContentView(R.layout.act_join_evaluate);
        id = getIntent().getStringExtra("id");
        ((ImageView) findViewById(R.id.btn_back)).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_text)).setText("评价");
        ratingBar = (RatingBar) findViewById(R.id.act_join_evaluate_rating);
        likeCheck = (CheckBox) findViewById(R.id.act_join_evaluate_like);
        commitButton = (Button) findViewById(R.id.act_join_evaluate_commit_btn);
        commitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
            return;
        }
        // The cast drops any fractional star, so 3.5 stars saves as 3. A bar left at 0 stars gives
        // 0 and is refused below.
        int cr = (int) ratingBar.getRating();
        if (cr < 1) {
            ToastUtil.show(this, "请选择评分");
            return;
        }
        // Blocks repeat taps that would start a second save while the first is still pending.
        commitButton.setClickable(false);
        HubDocument doc = HubDocument.create("task_order", id);
        // The status is put as a long (12l), unlike the rating and the like flag, which are ints.
        doc.put("s", 12l);
        doc.put("cr", cr);
        doc.put("like", likeCheck.isChecked() ? 1 : 0);
        doc.save(new HubHandler<HubDocument>() {
            @Override
            public void handle(HubResult<HubDocument> res) {
                commitButton.setClickable(true);
                if (res.isSuccess()) {
                    ToastUtil.show(JoinEvaluateActivity.this, "评价成功");
                    finish();
                } else {
                    ToastUtil.show(JoinEvaluateActivity.this, "评价失败");
                }
            }
        });
    }
}

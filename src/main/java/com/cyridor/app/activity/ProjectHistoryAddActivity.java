/*
 * A form for creating or editing one project-history entry of a user, saved through PTProjects. In
 * edit mode the intent supplies the record id and prefills every field, and the id is set on the
 * saved object only in that mode, so add mode saves a record without one. commit checks the fields
 * in a fixed order and shows only the first failing message. A successful save returns result code
 * 7 and closes the activity, while a failed save leaves it open so the user can submit again.
 */
package com.cyridor.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.cyridor.app.R;
import com.cyridor.app.model.PTProjects;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 添加（flag 为 "add"）或修改（flag 为 "alert"，带 id 和各字段）一条项目经历，保存成功后返回结果码 7。
 * 时间按 "yyyy-MM" 填写。
 */
public class ProjectHistoryAddActivity extends BaseActivity implements OnClickListener {

	private EditText editText_project;
	private EditText editText_role;
	private EditText editText_time1;
	private EditText editText_time2;
	private EditText editText_content;
	private EditText editText_service;
	private EditText editText_url;
	/**
	 * The mode comes from the "flag" extra: "alert" means edit, and any other value, including
	 * null, behaves as add.
	 */
	private String tag;
	private String uid;
	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_project_history_add);
		Intent intent = getIntent();
		tag = intent.getStringExtra("flag");
		uid = intent.getStringExtra("uid");
		editText_project = (EditText) findViewById(R.id.project_history_add_name_text);
		editText_role = (EditText) findViewById(R.id.project_history_add_role_text);
		editText_time1 = (EditText) findViewById(R.id.project_history_add_time1_text);
		editText_time2 = (EditText) findViewById(R.id.project_history_add_time2_text);
		editText_content = (EditText) findViewById(R.id.project_history_add_content);
		editText_service = (EditText) findViewById(R.id.project_history_add_service_text);
		editText_url = (EditText) findViewById(R.id.project_history_add_url_text);
		findViewById(R.id.project_history_add_back_layout).setOnClickListener(this);
		findViewById(R.id.project_history_add_commit_btn).setOnClickListener(this);
		if ("alert".equals(tag)) {
			id = intent.getStringExtra("id");
			editText_project.setText(intent.getStringExtra("project"));
			editText_role.setText(intent.getStringExtra("role"));
			editText_time1.setText(intent.getStringExtra("starttime"));
			editText_time2.setText(intent.getStringExtra("endtime"));
			editText_content.setText(intent.getStringExtra("content"));
			editText_service.setText(intent.getStringExtra("service"));
			editText_url.setText(intent.getStringExtra("url"));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.project_history_add_back_layout:
			finish();
			break;
		case R.id.project_history_add_commit_btn:
			commit();
			break;
		default:
			break;
		}
	}

	private void commit() {
		// Both dates are parsed before validation so that the date check and the save use the same
		// values. A blank field parses to null and is reported as a format error.
		Date start = parseMonth(editText_time1.getText().toString().trim());
		Date end = parseMonth(editText_time2.getText().toString().trim());
		// The name, the role and the content are only tested for being empty, not trimmed, so a
		// field holding only spaces passes. Service and URL are optional.
		if (editText_project.getText().toString().isEmpty()) {
			Toast.makeText(getApplicationContext(), "项目名称不能为空", Toast.LENGTH_SHORT).show();
		} else if (editText_role.getText().toString().isEmpty()) {
			Toast.makeText(getApplicationContext(), "担任角色不能为空", Toast.LENGTH_SHORT).show();
		} else if (start == null || end == null) {
			Toast.makeText(getApplicationContext(), "时间格式应为2010-03", Toast.LENGTH_SHORT).show();
		} else if (start.after(end)) {
			Toast.makeText(getApplicationContext(), "开始时间不能大于结束时间", Toast.LENGTH_SHORT).show();
		} else if (editText_content.getText().toString().isEmpty()) {
			Toast.makeText(getApplicationContext(), "项目内容不能为空", Toast.LENGTH_SHORT).show();
		} else {
			PTProjects projects = new PTProjects();
			if ("alert".equals(tag)) {
				projects.setId(id);
			}
			projects.setPrjectName(editText_project.getText().toString());
			projects.setProjectRole(editText_role.getText().toString());
			projects.setStartTime(start.getTime());
			projects.setEndTime(end.getTime());
			projects.setProjectContent(editText_content.getText().toString());
			projects.setProjectService(editText_service.getText().toString());
			projects.setProjectUrl(editText_url.getText().toString());
			projects.setUserId(uid);
			// The update time is the moment of saving in epoch milliseconds, and the record is
			// saved with delete status 0.
			projects.setUpdateTime(System.currentTimeMillis());
			projects.setDel_status(0);
			projects.save(new PTProjects.SaveCallback() {
				@Override
				public void onSaved(boolean success) {
					if (success) {
						Toast.makeText(getApplicationContext(), "保存成功", Toast.LENGTH_SHORT).show();
						setResult(7, new Intent());
						finish();
					} else {
						Toast.makeText(getApplicationContext(), "网络异常或服务器请求失败,请重新操作",
								Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	// "yyyy-MM" 转日期，格式不对返回 null
	private static Date parseMonth(String text) {
		// A new formatter is made on each call. Non-lenient mode rejects a month such as 13
		// instead of rolling it into the next year.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM");
		formatter.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date date = formatter.parse(text, pos);
		// The parse must consume the whole text. "2010-03x" stops at index 7 of 8 and is rejected,
		// while "2010-03" ends at 7 of 7 and returns the date.
		return pos.getIndex() == text.length() ? date : null;
	}
}

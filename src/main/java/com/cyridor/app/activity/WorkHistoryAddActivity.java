/*
 * Lets the user enter or edit one work-history entry (company, job, start and end month,
 * description) and save it as a PTWorks record. onCreate reads the intent extras and builds the
 * year list, then initView wires the views and, when the flag extra is "alert", fills them from
 * the passed values. One year/month wheel overlay serves both dates: the flag field says whether
 * wheel changes feed the start pair (year_1, month_1) or the end pair (year_2, month_2). Finishing
 * the overlay accepts a month only if it is strictly before the end or strictly after the start.
 * Commit checks every field and saves, and on success a handler returns result code 6 and closes
 * the screen.
 */
package com.cyridor.app.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyridor.app.R;
import com.cyridor.app.adapter.ArrayWheelAdapter;
import com.cyridor.app.model.PTWorks;
import com.cyridor.app.widget.wheelview.OnWheelChangedListener;
import com.cyridor.app.widget.wheelview.WheelView;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class WorkHistoryAddActivity extends Activity implements OnClickListener{

	private LinearLayout layout_back;
	private EditText editText_company;
	private EditText editText_job;
	private TextView textView_time1;
	private TextView textView_time2;
	private EditText editText_introduce;
	private TextView textView_introduce_num;
	private TextView textView_confirm;
	private RelativeLayout layout_select_time;
	
	private TextView textView_finish;
	private TextView textView_cancel;
	private WheelView wheelView_year;
	private WheelView wheelView_month;
	/**
	 * Filled in onCreate with the current year and the 59 before it, newest first, so wheel index
	 * 0 is the current year.
	 */
	private String[] years = new String[60];
	private String[] months = {"01","02","03","04","05","06","07","08","09","10","11","12"};
	/**
	 * Start-date pair as picked on the wheels; an empty string means nothing is picked, and then
	 * the end picker skips its order check.
	 */
	private String year_1 = "";
	private String month_1 = "";
	/**
	 * End-date pair, mirrored: while it is empty, the start picker accepts any value.
	 */
	private String year_2 = "";
	private String month_2 = "";
	/**
	 * 1 while the overlay edits the start date, 2 while it edits the end date; the wheel listeners
	 * and the finish and cancel buttons branch on it.
	 */
	private int flag = 1;
	/**
	 * Last wheel positions, shared by both pickers and never reset, so opening the second picker
	 * starts where the first one left the wheels.
	 */
	private int yearIndex = 0;
	private int monthIndex = 0;
	private String uid;
	/**
	 * Value of the "flag" extra; only "add" skips reading the entry fields, and only "alert"
	 * prefills the views and attaches the id on save.
	 */
	private String tag;
	private String company;
	private String job;
	private String starttime;
	private String endtime;
	private String content;
	private String id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN); 
		setContentView(R.layout.work_history_add);
		// getExtras() is dereferenced directly, so the starting intent must carry extras.
		tag = getIntent().getExtras().getString("flag");
		if("add".equals(tag)){
			uid = getIntent().getExtras().getString("uid");
		}else{
			uid = getIntent().getExtras().getString("uid");
			company = getIntent().getExtras().getString("company");
			job = getIntent().getExtras().getString("job");
			starttime = getIntent().getExtras().getString("starttime");
			endtime = getIntent().getExtras().getString("endtime");
			content = getIntent().getExtras().getString("content");
			id = getIntent().getExtras().getString("id");
		}

		
		// The year comes from the clock in a GMT+8 zone; if that year is Y, years runs Y, Y-1, and
		// so on down to Y-59.
		Time time = new Time("GMT+8");  
        time.setToNow();  
        int year = time.year;
        for(int i=0;i<60;i++){
        	years[i] = ""+(year-i);
        }
        initView();
	}
	
	/**
	 * Called once years is filled, so the year wheel gets real entries.
	 */
	private void initView() {
		layout_back = (LinearLayout) findViewById(R.id.work_history_add_back_layout);
		layout_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WorkHistoryAddActivity.this.finish();
			}
		});
		editText_company = (EditText) findViewById(R.id.work_history_add_company_text);
		editText_job = (EditText) findViewById(R.id.work_history_add_position_text);
		textView_time1 = (TextView) findViewById(R.id.work_history_add_time1_text);
		textView_time2 = (TextView) findViewById(R.id.work_history_add_time2_text);
		textView_time1.setOnClickListener(this);
		textView_time2.setOnClickListener(this);
		editText_introduce = (EditText) findViewById(R.id.work_history_add_content);
		editText_introduce.addTextChangedListener(listener_introduce);
		textView_introduce_num = (TextView) findViewById(R.id.work_history_add_content_num);
		textView_confirm = (TextView) findViewById(R.id.work_history_add_commit_btn);
		textView_confirm.setOnClickListener(this);
		layout_select_time = (RelativeLayout) findViewById(R.id.work_history_add_select_time);
		
		layout_select_time.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the backdrop hides the overlay without clearing the pair, unlike cancel,
				// so a seeded or scrolled value stays for later order checks.
				layout_select_time.setVisibility(View.GONE);
			}
		});
		textView_finish = (TextView) findViewById(R.id.select_time_finish);
		textView_cancel = (TextView) findViewById(R.id.select_time_cancel);
		wheelView_year = (WheelView) findViewById(R.id.select_time_year);
		wheelView_month = (WheelView) findViewById(R.id.select_time_month);
		
		textView_finish.setOnClickListener(this);
		textView_cancel.setOnClickListener(this);
		
		wheelView_year.setViewAdapter(new ArrayWheelAdapter<String>(getApplicationContext(), years));
		wheelView_month.setViewAdapter(new ArrayWheelAdapter<String>(getApplicationContext(), months));
		
		wheelView_year.addChangingListener(listener_year);
		wheelView_month.addChangingListener(listener_month);
		// Prefilled dates are read as "yyyy-MM"; splitting on "-" seeds both pairs, so the first
		// finish compares against the stored other date.
		if("alert".equals(tag)){
			editText_company.setText(company);
			editText_job.setText(job);
			textView_time1.setText(starttime);
			textView_time2.setText(endtime);
			if(starttime != null && starttime.contains("-")){
				year_1 = starttime.split("-")[0];
				month_1 = starttime.split("-")[1];
			}
			if(endtime != null && endtime.contains("-")){
				year_2 = endtime.split("-")[0];
				month_2 = endtime.split("-")[1];
			}
			editText_introduce.setText(content);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.work_history_add_time1_text:
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
			boolean isOpen = imm.isActive();  
			// Hides the keyboard so it does not cover the wheel overlay.
			if (isOpen){  
				((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			} 
			// Set before the overlay shows, so any wheel movement updates the start pair.
			flag = 1;
			layout_select_time.setVisibility(View.VISIBLE);
			// The change listeners fire only when a wheel moves. Seeding with the wheels' current
			// entries means finish without scrolling still gives the shown value.
			year_1 = years[yearIndex];
			month_1 = months[monthIndex];
			break;
		case R.id.work_history_add_time2_text:
			InputMethodManager imm2 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
			boolean isOpen2 = imm2.isActive();  
			if (isOpen2){  
				((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			} 
			flag = 2;
			layout_select_time.setVisibility(View.VISIBLE);	
			// The end pair starts from the wheels' current entries. Finishing without scrolling
			// right after picking a start then gives an equal month, which the order check below rejects.
			year_2 = years[yearIndex];
			month_2 = months[monthIndex];
			break;
		case R.id.work_history_add_commit_btn:
			// Fields are checked in screen order and only the first empty one gets a toast;
			// nothing is saved until all five have text.
			if(editText_company.getText().toString().isEmpty()){
				Toast.makeText(getApplicationContext(), "公司名不能为空", Toast.LENGTH_SHORT).show();
			}else if(editText_job.getText().toString().isEmpty()){
				Toast.makeText(getApplicationContext(), "职位不能为空", Toast.LENGTH_SHORT).show();
			}else if(textView_time1.getText().toString().isEmpty()){
				Toast.makeText(getApplicationContext(), "开始时间不能为空", Toast.LENGTH_SHORT).show();
			}else if(textView_time2.getText().toString().isEmpty()){
				Toast.makeText(getApplicationContext(), "结束时间不能为空", Toast.LENGTH_SHORT).show();
			}else if(editText_introduce.getText().toString().isEmpty()){				
				Toast.makeText(getApplicationContext(), "工作内容不能为空", Toast.LENGTH_SHORT).show();
			}else{
				PTWorks works = new PTWorks();
				works.setCompanyName(editText_company.getText().toString());
				works.setCompanyJob(editText_job.getText().toString());
				// The time text views hold "yyyy-MM", which strToDate turns into epoch
				// milliseconds.
				works.setStarttime(WorkHistoryAddActivity.strToDate(textView_time1.getText().toString()));
				works.setEndtime(WorkHistoryAddActivity.strToDate(textView_time2.getText().toString()));
				works.setJobcontent(editText_introduce.getText().toString());
				works.setUserId(uid);
				works.setUpdatetime(System.currentTimeMillis());
				works.setDel_status(0);
				if("alert".equals(tag)){
					works.setId(id);
				}
				// On success the result goes through the handler, which finishes the activity; on
				// failure the form stays open for another try.
				works.save(new PTWorks.SaveCallback() {
					
					@Override
					public void onSaveResult(boolean succ) {
						if(succ){
							Toast.makeText(getApplicationContext(), "添加成功", Toast.LENGTH_SHORT).show();
							Message msg = new Message();
							msg.arg1 = 1;
							handler.sendMessage(msg);
						}else{
							Toast.makeText(getApplicationContext(), "网络异常或服务器请求失败,请重新操作", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
			break;
		case R.id.select_time_cancel:
			// Cancel drops the pair being edited but leaves its text view showing any earlier
			// value.
			if(flag==1){
				year_1 = "";
				month_1 = "";
			}else{
				year_2 = "";
				month_2 = "";
			}
			layout_select_time.setVisibility(View.GONE);
			break;
		case R.id.select_time_finish:
			// The start is accepted only when strictly earlier than the end: against an end of
			// Y-05, a start of Y-05 fails the month test and Y-04 passes; with no end picked, any
			// start goes through.
			if(flag==1){
				if("".equals(year_2)||"".equals(month_2)){
					textView_time1.setText(year_1 + "-" + month_1);
					layout_select_time.setVisibility(View.GONE);
				}else if(Integer.parseInt(year_1)<Integer.parseInt(year_2)){
					textView_time1.setText(year_1 + "-" + month_1);
					layout_select_time.setVisibility(View.GONE);
				}else if(Integer.parseInt(year_1) == Integer.parseInt(year_2)){
					if(Integer.parseInt(month_1)<Integer.parseInt(month_2)){
						textView_time1.setText(year_1 + "-" + month_1);
						layout_select_time.setVisibility(View.GONE);
					}else{
						Toast.makeText(getApplicationContext(), "开始时间不能大于结束时间", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(getApplicationContext(), "开始时间不能大于结束时间", Toast.LENGTH_SHORT).show();
				}
				
			}else{
				// Mirror check for the end date: it must be strictly later than the start, and any
				// end is taken while the start pair is empty.
				if("".equals(year_1)||"".equals(month_1)){
					textView_time2.setText(year_2 + "-" + month_2);
					layout_select_time.setVisibility(View.GONE);
				}else if(Integer.parseInt(year_1)<Integer.parseInt(year_2)){
					textView_time2.setText(year_2 + "-" + month_2);
					layout_select_time.setVisibility(View.GONE);
				}else if(Integer.parseInt(year_1) == Integer.parseInt(year_2)){
					if(Integer.parseInt(month_1)<Integer.parseInt(month_2)){
						textView_time2.setText(year_2 + "-" + month_2);
						layout_select_time.setVisibility(View.GONE);
					}else {
						Toast.makeText(getApplicationContext(), "结束时间不能小于开始时间", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(getApplicationContext(), "结束时间不能小于开始时间", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Fires only when the wheel moves; newValue indexes years, and the position is kept in
	 * yearIndex to seed the next opening of either picker.
	 */
	private OnWheelChangedListener listener_year= new OnWheelChangedListener() { 
		@Override 
		public void onChanged(WheelView wheelView, int oldValue,  int newValue) { 
			if(flag==1){
				year_1 = years[newValue]; 
			}else{
				year_2 = years[newValue];
			}
			yearIndex = newValue;
			
		} 
	}; 
	
	/**
	 * Works like the year listener for months, with index 0 mapping to "01".
	 */
	private OnWheelChangedListener listener_month = new OnWheelChangedListener() { 
		@Override 
		public void onChanged(WheelView wheelView, int oldValue, int newValue) { 
			if(flag==1){
				month_1 = months[newValue];
			}else{
				month_2 = months[newValue];
			}
			monthIndex = newValue;
		} 
	};
	
	private TextWatcher listener_introduce = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Counts the whole text; past 300 characters only a toast shows and the counter keeps
			// its last value.
			if(editText_introduce.getText().toString().length() <= 300){
				textView_introduce_num.setText(""+editText_introduce.getText().toString().length());
			}else{				
				Toast.makeText(getApplicationContext(), "最多只能输入300字", Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
	
	/**
	 * Created as a field on the main thread, so it handles messages on that thread's looper; a
	 * message with arg1 of 1 sets result code 6 with an empty intent and closes the activity.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.arg1 == 1){				
				Intent intent = new Intent();
				setResult(6, intent);
				finish();
			}
		}
	};
	
	/**
	 * Parses "yyyy-MM" in the default time zone with the day set to 1 at midnight, so "Y-03" gives
	 * the milliseconds of the first of March of year Y; any text after the month is ignored.
	 */
	public static long strToDate(String strDate) { 
	    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM"); 
		    ParsePosition pos = new ParsePosition(0); 
		    Date strtodate = formatter.parse(strDate, pos);
		return strtodate.getTime(); 
	}
}

/*
 * Loads the signed-in user's PTProfile asynchronously, fills an edit form with it, lists the
 * user's work and project history, and writes edits back through PTProfile.save. Most edits go
 * through other activities and come back in onActivityResult, which branches on resultCode, not
 * requestCode. Commit copies the form into myProfile, may upload a recorded voice file to OSS, and
 * then runs pullUserinfo through handler message 20 to rename the user if needed and save; a
 * successful save reloads everything through initUserInfo. Voice recording and playback share
 * fields across a full-screen popup, a timer loop and a level meter.
 */
package com.cyridor.app.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.ant.liao.GifView;
import com.ant.liao.GifView.GifImageType;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.adapter.ArrayWheelAdapter;
import com.cyridor.app.adapter.OSSImgAdapter;
import com.cyridor.app.adapter.VoicePlayClickListener;
import com.cyridor.app.domain.PTPhotoInfo;
import com.cyridor.app.fx.GalleryActivity;
import com.cyridor.app.manager.PTVoicePlayManager;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.model.PTProjects;
import com.cyridor.app.model.PTWorks;
import com.cyridor.app.utils.CommonUtils;
import com.cyridor.app.utils.PathUtil;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.utils.VoiceRecorder;
import com.cyridor.app.widget.CircleProgress;
import com.cyridor.app.widget.CircleProgressBar;
import com.cyridor.app.widget.XCFlowLayout;
import com.cyridor.app.widget.cameraview.util.Bimp;
import com.cyridor.app.task.OSSInitialize;
import com.cyridor.app.widget.cameraview.util.Utils;
import com.cyridor.app.widget.cameraview.util.constant.Constant;
import com.cyridor.app.widget.wheelview.OnWheelChangedListener;
import com.cyridor.app.widget.wheelview.WheelView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Clicks on the title bar, history, birthday, voice, skill, position and fee controls all arrive
 * in onClick and are told apart by view id; rows, wheels and popup buttons use their own listeners
 * instead.
 */
public class AlertUserInfoActivity extends Activity implements
		View.OnClickListener {

	// ---------标题栏----------
	private LinearLayout layout_back;
	private TextView textView_commit;
	// ---------标题栏----------

	// ---------工作经历----------
	private TextView textView_work_num;
	private LinearLayout layout_workhistory;
	private LinearLayout layout_add_workhistory;
	/**
	 * Holds the work entries from the last load, or the list after a local delete. Each row view
	 * carries its index into this list as a string tag, so the rows must be rebuilt whenever the
	 * list changes or the tags point at the wrong entries.
	 */
	private ArrayList<PTWorks> arr_works = new ArrayList<PTWorks>();
	// ---------工作经历----------

	// ---------项目经历----------
	private TextView textView_project_num;
	private LinearLayout layout_projecthistory;
	private LinearLayout layout_add_projecthistory;
	/**
	 * Project counterpart of arr_works, with the same index-tag rule for its row views.
	 */
	private ArrayList<PTProjects> arr_project = new ArrayList<PTProjects>();
	// ---------项目经历----------

	// ---------工作技能----------
	private RelativeLayout layout_skills;
	private RelativeLayout layout_position;
	private TextView textView_skills;
	private TextView textView_position;
	// ---------工作技能----------

	// ---------个人介绍----------
	private EditText editText_content;
	private TextView textView_content_num;
	/**
	 * Root view inflated in onCreate; it anchors the voice popup and is the parent for snackbars
	 * on failed saves.
	 */
	private View parentView;
	private TextView textView_news_zf;
	private XCFlowLayout xcFlowLayout_zf;
	private LinearLayout layout_news_zf;
	/**
	 * Looked up on the first tap of the fee row, not in initView, so it stays null until that tap.
	 */
	private LinearLayout layout_select_zf_main;

	// ---------个人介绍----------

	// ---------我的图册----------
	private GridView gridView_logo;
	/**
	 * Loading overlay shown while the profile loads or a save runs, and hidden in the matching
	 * callback.
	 */
	private RelativeLayout sip_init_waiting;
	private OSSImgAdapter ossAdapter;
	// ---------我的图册----------

	// ---------生日控件----------
	private TextView textView_select_birthday;
	private RelativeLayout layout_select_birthday;
	private WheelView wheelView_year;
	private WheelView wheelView_month;
	private WheelView wheelView_day;
	/**
	 * Filled in onCreate, newest first: index 0 is the current year and index 59 is 59 years
	 * earlier.
	 */
	private String[] years = new String[60];
	private String[] months = { "01", "02", "03", "04", "05", "06", "07", "08",
			"09", "10", "11", "12" };

	/**
	 * Eighteen message-fee choices from 0.15 to 1.00 in steps of 0.05; each choice's index is
	 * stored as its view tag and read back on click.
	 */
	private String[] zf = { "0.15", "0.20", "0.25", "0.30", "0.35", "0.40",
			"0.45", "0.50", "0.55", "0.60", "0.65", "0.70", "0.75", "0.80",
			"0.85", "0.90", "0.95", "1.00" };

	private TextView textView_finish_birthday;
	private TextView textView_cancel_birthday;

	/**
	 * Values picked on the three wheels; the finish button joins them as year-month-day, each
	 * month and day zero-padded to two digits.
	 */
	private String year;
	private String month;
	private String day;
	/**
	 * Day labels for the month now shown; rebuilt with 28, 29, 30 or 31 entries whenever the month
	 * or, for February, the year changes.
	 */
	private String[] days;
	// ---------生日控件----------

	// ---------基本信息----------
	private EditText editText_uid;
	private TextView textView_uid;
	private EditText editText_xq;
	private EditText editText_nickname;
	private RadioGroup radioGroup_sex;
	private RadioButton radioButton_boy;
	private RadioButton radioButton_girl;
	private ImageView imageView_voice;
	private CircleProgressBar circleProgressBar;
	private EditText editText_edu;

	// ---------基本信息----------

	// ---------编辑框----------
	private RelativeLayout layout_editor;
	private TextView textView_editor_del;
	private TextView textView_editor_alert;
	/**
	 * Tells the editor overlay which list the long-pressed row came from: 1 for work, 2 for
	 * projects. It is set in the long-click listeners.
	 */
	private int flag_int_history;
	/**
	 * Index of the long-pressed work row, read later by the delete and edit buttons and by the
	 * delete callback.
	 */
	private int tag_int_work;
	private int tag_int_project;

	// ---------编辑框----------

	private PTProfile myProfile;
	public String TAG = getClass().getSimpleName();

	/**
	 * True when a voice intro exists, either loaded from the profile or confirmed with the popup's
	 * send button. It makes the voice button open playback instead of the recorder, and makes
	 * commit try an upload.
	 */
	private boolean isSuccessVoice = false;
	private HubUser user;
	private String userName;
	private SharedPreferences sharedPreferences;
	private boolean isRecommendNumber = false;
	private boolean ischangeRecommendNumber;
	/**
	 * Copied from the profile; when true the ID is shown read-only and pullUserinfo saves without
	 * trying a rename.
	 */
	private boolean ischangeUsername;
	/**
	 * Tags of the profile's time services, rebuilt on each load and passed to the project editor
	 * as arr_service.
	 */
	private ArrayList<String> arr_service = new ArrayList<String>();
	/**
	 * Set in uploadVoiceData and used to build the uploaded file's URL in the success callback.
	 */
	public OSS oss;
	private GifView gifView_guide_work;
	private ImageView imageView_close;
	private RelativeLayout layout_guide_workhistory;
	private RelativeLayout layout_guide_pic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; Android throws if content is
		// already set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Pans the window so the focused field stays visible when the keyboard opens, instead of
		// resizing the layout.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		parentView = getLayoutInflater().inflate(R.layout.alert_userinfo, null);
		setContentView(parentView);
		// The current user supplies the default ID text and is later used for changeUsername in
		// pullUserinfo.
		user = HubUser.current();
		userName = user.getName();

		// The year list is built in GMT+8: if that zone's current year is Y, years holds Y, Y-1,
		// down to Y-59.
		Time time = new Time("GMT+8");
		time.setToNow();
		int year = time.year;

		for (int i = 0; i < 60; i++) {
			years[i] = "" + (year - i);
		}
		// initView wires every view and then starts the async profile load.
		initView();
	}

	private void initView() {
		sip_init_waiting = (RelativeLayout) findViewById(R.id.sip_init_waiting);
		circleProgressBar = (CircleProgressBar) findViewById(R.id.userinfo_details1_process);
		// 设置CircleProgressBar颜色
		circleProgressBar.setColorSchemeResources(
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		// The progress bar and overlay stay visible until the profile callback hides them.
		circleProgressBar.setVisibility(View.VISIBLE);
		sip_init_waiting.setVisibility(View.VISIBLE);

		textView_commit = (TextView) findViewById(R.id.alert_userinfo_commit_btn);
		textView_commit.setOnClickListener(this);

		layout_back = (LinearLayout) findViewById(R.id.alert_userinfo_back_layout);
		layout_back.setOnClickListener(this);

		// ---------工作经历----------
		layout_workhistory = (LinearLayout) findViewById(R.id.alert_userinfo_workhistory_list);
		layout_projecthistory = (LinearLayout) findViewById(R.id.alert_userinfo_projecthistory_list);
		layout_add_projecthistory = (LinearLayout) findViewById(R.id.alert_userinfo_projecthistory_add);
		layout_add_workhistory = (LinearLayout) findViewById(R.id.alert_userinfo_workhistory_add);
		// Both add buttons are handled in onClick, which caps each list at three entries.
		layout_add_workhistory.setOnClickListener(this);

		layout_add_projecthistory.setOnClickListener(this);
		// ---------工作经历----------

		// ---------工作技能----------
		layout_skills = (RelativeLayout) findViewById(R.id.alert_userinfo_skill_layout);
		layout_position = (RelativeLayout) findViewById(R.id.alert_userinfo_position_layout);
		textView_skills = (TextView) findViewById(R.id.alert_userinfo_skill_text);
		textView_position = (TextView) findViewById(R.id.alert_userinfo_position_text);
		layout_position.setOnClickListener(this);
		layout_skills.setOnClickListener(this);
		// ---------工作技能----------

		// ---------个人介绍----------
		editText_content = (EditText) findViewById(R.id.alert_userinfo_introduce_content);
		textView_content_num = (TextView) findViewById(R.id.alert_userinfo_introduce_num);
		editText_content.addTextChangedListener(listener_text_change);
		textView_news_zf = (TextView) findViewById(R.id.alert_userinfo_news_charges);
		layout_news_zf = (LinearLayout) findViewById(R.id.alert_userinfo_news_charges_layout);
		layout_news_zf.setOnClickListener(this);
		// ---------个人介绍----------

		// ---------我的图册----------
		gridView_logo = (GridView) findViewById(R.id.alert_userinfo_logo_noScrollgridview);
		// A transparent selector hides the default press highlight on grid cells.
		gridView_logo.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridView_logo.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A position equal to the photo list size is the cell one past the last photo and
				// opens the photo picker; any other position opens GalleryActivity at that index.
				if (position == Bimp.tempSelectBitmap.size()) {
					Intent intent_pohoto = new Intent();
					intent_pohoto.setClass(getApplicationContext(),
							SelectPohotoActivity.class);
					intent_pohoto.putExtra("username", userName);
					// pic_size counts the avatar together with the extra icons. With an avatar and
					// two icons it is "3"; with no avatar and two icons it is "2"; with no icon
					// list it is "1" or "0" depending on the avatar.
					if (myProfile.getAvator() != null
							&& !"".equals(myProfile.getAvator().toString())) {
						if (myProfile.getUserIcon() == null) {// 初始化无图片传1
							intent_pohoto.putExtra("pic_size", "" + 1);
						} else {// 查询之后，+1
							intent_pohoto.putExtra("pic_size", ""
									+ (myProfile.getUserIcon().size() + 1));
						}
					} else {// 用来表示是否有头像
						if (myProfile.getUserIcon() == null) {// 初始化无图片传0
							intent_pohoto.putExtra("pic_size", "" + 0);
						} else {// 查询之后
							intent_pohoto.putExtra("pic_size", ""
									+ myProfile.getUserIcon().size());
						}
					}
					ArrayList<String> arrayList = new ArrayList<String>();
					// The picker always gets a usericon list: the profile's own list cast to
					// ArrayList, or a new empty one.
					if (myProfile.getUserIcon() == null) {
						intent_pohoto.putStringArrayListExtra("usericon",
								arrayList);
					} else {
						intent_pohoto.putStringArrayListExtra("usericon",
								(ArrayList<String>) myProfile.getUserIcon());
					}

					// The picker's reply is told apart by resultCode (3, 4, 5 or 8) in
					// onActivityResult, not by this request code.
					startActivityForResult(intent_pohoto, 100);
				} else {
					Intent intent = new Intent(AlertUserInfoActivity.this,
							GalleryActivity.class);
					intent.putExtra("position", "1");
					intent.putExtra("ID", position);

					// size is the icon count plus one, or "1" when there are no icons; the
					// usericon extra is only added when icons exist.
					if (myProfile.getUserIcon() == null || myProfile.getUserIcon().size() == 0) {
						intent.putExtra("size", "" + 1);
					} else {
						intent.putExtra("size",
								"" + (myProfile.getUserIcon().size() + 1));
						intent.putStringArrayListExtra("usericon",
								(ArrayList<String>) myProfile.getUserIcon());
					}

					startActivityForResult(intent, 999);
				}
			}

		});
		// ---------我的图册----------

		// ---------选择生日----------
		textView_select_birthday = (TextView) findViewById(R.id.alert_userinfo_birthday_text);
		layout_select_birthday = (RelativeLayout) findViewById(R.id.alert_userinfo_select_birthday_layout);

		wheelView_year = (WheelView) findViewById(R.id.select_birthday_year);
		wheelView_month = (WheelView) findViewById(R.id.select_birthday_month);
		wheelView_day = (WheelView) findViewById(R.id.select_birthday_day);
		textView_finish_birthday = (TextView) findViewById(R.id.select_birthday_finish);
		textView_cancel_birthday = (TextView) findViewById(R.id.select_birthday_cancel);
		textView_select_birthday.setOnClickListener(this);
		textView_cancel_birthday.setOnClickListener(this);
		textView_finish_birthday.setOnClickListener(this);

		// Listeners are registered now, but the wheels only get adapters when showSelectBirthday
		// runs.
		wheelView_day.addChangingListener(listener_day);
		wheelView_year.addChangingListener(listener_year);
		wheelView_month.addChangingListener(listener_month);

		wheelView_year.setCurrentItem(0);
		wheelView_month.setCurrentItem(0);
		wheelView_day.setCurrentItem(0);
		// ---------选择生日----------

		// ---------基本信息----------
		editText_uid = (EditText) findViewById(R.id.alert_userinfo_IDnum_text);
		textView_uid = (TextView) findViewById(R.id.alert_userinfo_IDnum_text2);
		editText_nickname = (EditText) findViewById(R.id.alert_userinfo_nickname_text);
		radioGroup_sex = (RadioGroup) findViewById(R.id.alert_userinfo_radiogroup_sex);
		radioButton_boy = (RadioButton) findViewById(R.id.alert_userinfo_sex_boy);
		radioButton_girl = (RadioButton) findViewById(R.id.alert_userinfo_sex_girl);
		imageView_voice = (ImageView) findViewById(R.id.alert_userinfo_voice_btn);
		editText_edu = (EditText) findViewById(R.id.alert_userinfo_education_text);
		editText_xq = (EditText) findViewById(R.id.alert_userinfo_interest_text);
		layout_editor = (RelativeLayout) findViewById(R.id.alert_userinfo_editor_layout);
		// A tap on the overlay outside its two buttons just hides it; the buttons have their own
		// handlers.
		layout_editor.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				layout_editor.setVisibility(View.GONE);
			}
		});

		textView_editor_del = (TextView) findViewById(R.id.alert_userinfo_editor_del_text);
		textView_editor_alert = (TextView) findViewById(R.id.alert_userinfo_editor_alert_text);
		textView_editor_alert.setOnClickListener(this);
		textView_editor_del.setOnClickListener(this);
		// Starts the async profile load while the remaining views are still being found below.
		initUserInfo();

		imageView_voice.setOnClickListener(this);

		// ---------基本信息----------

		textView_work_num = (TextView) findViewById(R.id.alert_userinfo_workhistory_num);
		textView_project_num = (TextView) findViewById(R.id.alert_userinfo_projecthistory_num);
		
		layout_guide_pic=(RelativeLayout)findViewById(R.id.alert_userinfo_guide_addpic_layout);
		layout_guide_workhistory= (RelativeLayout)findViewById(R.id.alert_userinfo_work_click_guide_layout);
		imageView_close =(ImageView)findViewById(R.id.close_btn);
		gifView_guide_work=(GifView)findViewById(R.id.alert_userinfo_work_click_guide_gifview);
		
		// Shows the add-photo hint on the first visit only.
		initAddPicGuide();
	}

	/**
	 * Set in the profile callback to the app cache directory plus a trailing slash.
	 */
	private String cachePath;

	/**
	 * Shows the overlay, then fetches the profile. In the callback, a non-null profile becomes
	 * myProfile and fills every form field, the photo grid and the voice state. A null profile
	 * leaves the form as it is, with an empty PTProfile for later edits. It also runs after each
	 * successful save in pullUserinfo.
	 */
	private void initUserInfo() {
		sip_init_waiting.setVisibility(View.VISIBLE);
		PTProfile.getCurrentUserProfile(new PTProfile.GetProfileCallback() {
			@Override
			public void getProfileCallback(PTProfile profile) {
				Log.e(TAG, "getProfileCallback " + profile);
				cachePath = getCacheDir() + "/";
				HubUser user = HubUser.current();
				Log.e(TAG, "initProfile current user=" + user);
				if (profile != null) {
					// Cleared first so repeated loads after saves don't add the same service tags
					// twice.
					arr_service.clear();
					myProfile = profile;
					// The history lists are fetched again with each profile load, using the new
					// profile's username.
					initWorkExperience();
					initProjectExperience();
					List<String> userIcon = myProfile.getUserIcon();
					String nickName = myProfile.getNickname();
					int gender = myProfile.getGender();
					String birthday = myProfile.getBirthday();
					String description = myProfile.getDescription();
					String fliepath = myProfile.getDesAudioUrl();
					final long l = myProfile.getDesAudioDuration();
					String school = myProfile.getSchool();
					String major = myProfile.getMajor() == null ? null : android.text.TextUtils.join(",", myProfile.getMajor());
					String company = myProfile.getCompany();
					String jobtitle = myProfile.getJobTitle();
					final String avator = myProfile.getAvator();
					ischangeUsername = myProfile.ischangeUsername();
					if (isRecommendNumber) {
						ischangeRecommendNumber = myProfile
								.ischangeRecommendNumber();
					} else {
						ischangeRecommendNumber = true;
					}

					if (myProfile.getListTimeService() != null) {
						for (int i = 0; i < myProfile.getListTimeService()
								.size(); i++) {
							arr_service.add(myProfile.getListTimeService()
									.get(i).getTag());
						}
					}

					// A changed ID locks the field: the read-only TextView shows and the EditText
					// hides. Otherwise the EditText is editable.
					if (ischangeUsername) {
						editText_uid.setVisibility(View.GONE);
						textView_uid.setVisibility(View.VISIBLE);
					} else {
						editText_uid.setVisibility(View.VISIBLE);
						textView_uid.setVisibility(View.GONE);
					}

					// Gender 1 checks the boy button and 0 checks the girl button; any other value
					// leaves both as they were.
					if (myProfile.getGender() == 1) {
						radioButton_boy.setChecked(true);
					}

					if (myProfile.getGender() == 0) {
						radioButton_girl.setChecked(true);
					}

					// ---------我的图册----------
					Bimp.tempSelectBitmap.clear();
					// The shared static photo list gets the avatar at index 0 when its URL is
					// longer than one character, then each icon at i+1. With an avatar and two
					// icons the entries are 0, 1 and 2; without an avatar they are 1 and 2.
					if (myProfile.getAvator() != null
							&& myProfile.getAvator().length() > 1) {

						PTPhotoInfo ptPhotoInfo = new PTPhotoInfo(0, avator,
								null);
						Bimp.tempSelectBitmap.add(ptPhotoInfo);
					}

					if (myProfile.getUserIcon() != null
							&& myProfile.getUserIcon().size() > 0) {
						for (int i = 0; i < userIcon.size(); i++) {
							PTPhotoInfo ptPhotoInfo = new PTPhotoInfo(i + 1,
									userIcon.get(i), null);
							Bimp.tempSelectBitmap.add(ptPhotoInfo);
						}
						Log.e(TAG, "Bimp.tempSelectBitmap="
								+ Bimp.tempSelectBitmap.toString());
						// Both branches build the adapter over the same static list, so later
						// changes need only notifyDataSetChanged.
						ossAdapter = new OSSImgAdapter(
								AlertUserInfoActivity.this,
								Bimp.tempSelectBitmap);
						gridView_logo.setAdapter(ossAdapter);
						ossAdapter.notifyDataSetChanged();
					} else {
						ossAdapter = new OSSImgAdapter(
								AlertUserInfoActivity.this,
								Bimp.tempSelectBitmap);
						gridView_logo.setAdapter(ossAdapter);
						ossAdapter.notifyDataSetChanged();
					}
					// ---------我的图册----------

					if (myProfile.getNickname() != null) {
						editText_nickname.setText(nickName);
					}

					Log.i(TAG,
							"Username      " + myProfile.getTimeID());
					Log.i(TAG,
							"RecommendedNumber      "
									+ myProfile.getRecommendedNumber());

					// After a rename the stored TimeID is shown if it is non-empty; in every other
					// case the account name is shown.
					if (userName != null) {
						if (ischangeUsername) {
							if (myProfile.getTimeID() != null
									&& myProfile.getTimeID().length() > 0) {
								textView_uid.setText(myProfile.getTimeID());
								editText_uid.setText(myProfile.getTimeID());
							} else {
								editText_uid.setText(userName);
								textView_uid.setText(userName);
							}
						} else {
							editText_uid.setText(userName);
							textView_uid.setText(userName);
						}
					}

					// ---------选择生日----------
					if (myProfile.getBirthday() == null) {
						textView_select_birthday.setText("未设置");
					} else {
						if (!birthday.isEmpty()) {
							textView_select_birthday.setText(birthday);
						}
					}
					// ---------选择生日----------

					// ---------个人介绍----------
					if (myProfile.getDescription() != null) {
						editText_content.setText(description);
					}
					// ---------个人介绍----------

					if (myProfile.getSchool() != null) {
						editText_edu.setText(school);
					}

					if (myProfile.getInterest() != null) {
						editText_xq.setText(myProfile.getInterest().toString());
					}

					// Null or empty skills show the placeholder, which the skill row and commit
					// both compare against.
					if (myProfile.getSkills() == null
							|| "".equals(myProfile.getSkills())) {
						textView_skills.setText("未设置");
					} else {
						textView_skills.setText(myProfile.getSkills()
								.toString());
					}

					if (myProfile.getJobPosition() == null
							|| "".equals(myProfile.getJobPosition())) {
						textView_position.setText("未设置");
					} else {
						// The position list is joined with "/", and commit and onActivityResult
						// split on "/" again, so ["A","B"] shows as "A/B".
						textView_position.setText(android.text.TextUtils.join("/",
								myProfile.getJobPosition()));
					}

					// The fee text is later parsed back to a double in commitUserInfo.
					textView_news_zf.setText(""
							+ myProfile.getMessageFee());

					// A voice intro counts only if its URL is longer than three characters and its
					// duration is positive.
					if (myProfile.getDesAudioUrl() != null
							&& myProfile.getDesAudioUrl().length() > 3
							&& myProfile.getDesAudioDuration() > 0) {
						String voiceUrl = myProfile.getDesAudioUrl();
						int voiceLength = myProfile.getDesAudioDuration();
						// The local name is the URL text after the last "/": ".../u1.voice.amr"
						// gives "u1.voice.amr", stored under the voice path as <voice
						// dir>/u1.voice.amr.
						String voiceName = voiceUrl.substring(voiceUrl
								.lastIndexOf("/") + 1);
						String cacheVoicePath = "" + PathUtil.getInstance().getVoicePath() + "/" + voiceName;
						Log.i(TAG, "cacheVoicePath=" + cacheVoicePath
								+ "  ,voiceName=" + voiceName);
						length = voiceLength;
						filePath = cacheVoicePath;
						fileName = voiceName;
						imageView_voice
								.setImageDrawable(getResources().getDrawable(
										R.drawable.voice_img_btn));
						// The file is fetched into the cache only when it is missing, so reopening
						// the screen reuses the earlier copy.
						if (!isExistsFile(cacheVoicePath)) {
							Utils.saveOOSFile(AlertUserInfoActivity.this,
									fileName, filePath);
						}
						// Marks the voice as present so the voice button opens playback and commit
						// will try an upload.
						isSuccessVoice = true;
					} else {
						imageView_voice.setImageDrawable(getResources()
								.getDrawable(R.drawable.voice_img_btn_no));
					}
					sip_init_waiting.setVisibility(View.GONE);
				} else {
					// Without a profile a blank PTProfile is used, so later setters and saves have
					// an object; the form keeps its layout defaults.
					myProfile = new PTProfile();
					sip_init_waiting.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Returns false when the path doesn't exist and also when checking it throws.
	 */
	public boolean isExistsFile(String cachePath) {
		boolean isExists = false;
		try {
			File f = new File(cachePath);
			if (f.exists()) {
				isExists = true;
			}
		} catch (Exception e) {

		}
		return isExists;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Result code 55 is returned here and in onKeyDown, so both ways of leaving report the
		// same result.
		case R.id.alert_userinfo_back_layout:
			Intent intent = new Intent();
			setResult(55, intent);
			finish();
			break;
		case R.id.alert_userinfo_commit_btn:
			commitUserInfo();
			break;
		case R.id.alert_userinfo_birthday_text:
			// Hides the keyboard before the wheel overlay opens so it doesn't cover the wheels.
			if (((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.isActive()) {
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(v
								.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
			}
			showSelectBirthday();
			break;
		case R.id.alert_userinfo_voice_btn:
			// The microphone is probed first; the recorder or playback only opens when the probe
			// succeeds.
			if (!isHasPermission(getApplicationContext())) {
				// Runtime requests exist only from API 23. Below that, a failed probe does
				// nothing. The result callback is empty, so after granting the user taps the
				// button again.
				if (Build.VERSION.SDK_INT >= 23) {
					AlertUserInfoActivity.this
							.requestPermissions(
									new String[] {
											Manifest.permission.WRITE_EXTERNAL_STORAGE,
											Manifest.permission.RECORD_AUDIO,
											Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
											Manifest.permission.MODIFY_AUDIO_SETTINGS,
											Manifest.permission.WAKE_LOCK,
											Manifest.permission.WRITE_SETTINGS,
											Manifest.permission.READ_EXTERNAL_STORAGE,
											Manifest.permission.CAMERA,
											Manifest.permission.VIBRATE,
											Manifest.permission.ACCESS_NETWORK_STATE,
											Manifest.permission.GET_ACCOUNTS,
											Manifest.permission.WRITE_SETTINGS },
									10000);
				}
			} else {
				// With no voice yet the recorder popup opens; with one, the playback view opens on
				// the saved file.
				if (!isSuccessVoice) {
					startRecordVoice();
				} else {
					showSuccessVoice();
				}
			}
			break;
		case R.id.alert_userinfo_position_layout:
			Intent intent_position = new Intent();
			intent_position.setClass(getApplicationContext(),
					SelectPositionActivity.class);
			// The position picker replies with resultCode 2, handled in onActivityResult.
			startActivityForResult(intent_position, 100);
			break;
		case R.id.alert_userinfo_skill_layout:
			// Skills need a position first, judged by the position text still being the
			// placeholder.
			if ("未设置".equals(textView_position.getText().toString())) {
				Toast.makeText(getApplicationContext(), "请先选择职位",
						Toast.LENGTH_SHORT).show();
			} else {
				Intent intent_skills = new Intent();
				intent_skills.setClass(getApplicationContext(),
						SkillsActivity.class);
				startActivityForResult(intent_skills, 100);
			}
			break;
		case R.id.alert_userinfo_workhistory_add:
			// At most three work entries can be added. Below three the editor opens in add mode;
			// its reply with resultCode 6 reloads the list.
			if (arr_works.size() < 3) {
				Intent intent_workhistory = new Intent();
				intent_workhistory.setClass(getApplicationContext(),
						WorkHistoryAddActivity.class);
				intent_workhistory.putExtra("flag", "add");
				intent_workhistory.putExtra("uid", myProfile.getUsername());
				startActivityForResult(intent_workhistory, 600);
			} else {
				// The first time the limit is hit the animated guide shows and the flag is stored;
				// every later time only a toast appears.
				SharedPreferences sharedPre = getSharedPreferences(
						"work_click_guide_status", MODE_PRIVATE);
				String status = sharedPre.getString("status", "");
				if ("".equals(status)) {
					initWorkClickGuide();
					Editor editor = sharedPre.edit();
					editor.putString("status", "1");
					editor.commit();
				} else {
					Toast.makeText(getApplicationContext(), "最多只能添加3条工作经历",
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.alert_userinfo_projecthistory_add:
			if (arr_project.size() < 3) {
				Intent intent_projecthistory = new Intent();
				intent_projecthistory.setClass(getApplicationContext(),
						ProjectHistoryAddActivity.class);
				intent_projecthistory.putExtra("flag", "add");
				intent_projecthistory.putExtra("uid", myProfile.getUsername());
				intent_projecthistory.putStringArrayListExtra("arr_service",
						arr_service);
				startActivityForResult(intent_projecthistory, 600);
			} else {
				// Uses the same preference file and key as the work branch, so the guide shows
				// once in total, whichever list reaches three first.
				SharedPreferences sharedPre = getSharedPreferences(
						"work_click_guide_status", MODE_PRIVATE);
				String status = sharedPre.getString("status", "");
				if ("".equals(status)) {
					initWorkClickGuide();
					Editor editor = sharedPre.edit();
					editor.putString("status", "1");
					editor.commit();
				} else {
					Toast.makeText(getApplicationContext(), "最多只能添加3条项目经历",
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.alert_userinfo_news_charges_layout:
			layout_select_zf_main = (LinearLayout) findViewById(R.id.alert_userinfo_select_zf);
			xcFlowLayout_zf = (XCFlowLayout) findViewById(R.id.alert_userinfo_zf_select_follow);
			layout_select_zf_main.setVisibility(View.VISIBLE);
			// Old chips are removed first, so reopening the fee panel doesn't add a second set.
			if (xcFlowLayout_zf.getChildCount() > 0) {
				xcFlowLayout_zf.removeAllViews();
			}
			ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			LayoutInflater layoutInflater = LayoutInflater
					.from(getApplicationContext());
			for (int i = 0; i < zf.length; i++) {
				View view = layoutInflater.inflate(
						R.layout.skill_layout_item, null);
				TextView textView = (TextView) view
						.findViewById(R.id.skill_layout_item_text);
				textView.setText(zf[i]);
				// The index is kept as a string tag; the click handler parses it back to read zf,
				// so tag "3" selects "0.30".
				textView.setTag("" + i);
				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int tag = Integer.parseInt(v.getTag().toString());
						textView_news_zf.setText(zf[tag]);
						layout_select_zf_main.setVisibility(View.GONE);
					}
				});
				xcFlowLayout_zf.addView(view, lp);
			}
			break;
		case R.id.alert_userinfo_editor_del_text:
			// Deletion saves a record carrying only the id, a delete status of 1 and the current
			// time, and removes the row locally only if the save succeeds.
			if (flag_int_history ==  1) {
				PTWorks ptWorks = new PTWorks();
				ptWorks.setDel_status(1);
				ptWorks.setId(arr_works.get(tag_int_work).getId());
				ptWorks.setUpdatetime(System.currentTimeMillis());
				ptWorks.save(new PTWorks.SaveCallback() {
					@Override
					public void onSaveResult(boolean r) {
					if (r) {
							// The index is read from the field when the callback runs, so it must
							// still point at the same row; the rows are then rebuilt so their tags
							// match the shorter list.
							arr_works.remove(tag_int_work);
							updateWorkView();
							Toast.makeText(getApplicationContext(), "删除成功",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(), "删除失败",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
			} else {
				PTProjects ptProjects = new PTProjects();
				ptProjects.setDel_status(1);
				ptProjects.setId(arr_project.get(tag_int_project).getId());
				ptProjects.setUpdateTime(System.currentTimeMillis());
				ptProjects.save(new PTProjects.SaveCallback() {
					@Override
					public void onSaved(boolean r) {
						if (r) {
							arr_project.remove(tag_int_project);
							updateProjectView();
							Toast.makeText(getApplicationContext(), "删除成功",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(), "删除失败",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
			// The overlay closes right away, before the delete result comes back.
			layout_editor.setVisibility(View.GONE);
			break;
		case R.id.alert_userinfo_editor_alert_text:// 修改工作经历 项目经历
			// Opens the editor in "alert" mode with the same extras as a row tap; work replies
			// arrive with request code 300 and projects with 400.
			if (flag_int_history ==  1) {
				Intent intent_w = new Intent();
				intent_w.setClass(getApplicationContext(),
						WorkHistoryAddActivity.class);
				intent_w.putExtra("flag", "alert");
				intent_w.putExtra("id", arr_works.get(tag_int_work).getId());
				intent_w.putExtra("company", arr_works.get(tag_int_work).getCompanyName());
				intent_w.putExtra("job", arr_works.get(tag_int_work).getCompanyJob());
				intent_w.putExtra("starttime", formatTime(arr_works.get(tag_int_work).getStarttime()));
				intent_w.putExtra("endtime", formatTime(arr_works.get(tag_int_work).getEndtime()));
				intent_w.putExtra("content", arr_works.get(tag_int_work).getJobcontent());
				intent_w.putExtra("uid", arr_works.get(tag_int_work).getUserId());
				startActivityForResult(intent_w, 300);
			} else {
				Intent intent_p = new Intent();
				intent_p.setClass(getApplicationContext(),
						ProjectHistoryAddActivity.class);
				intent_p.putExtra("flag", "alert");
				intent_p.putExtra("id", arr_project.get(tag_int_project).getId());
				intent_p.putExtra("project", arr_project.get(tag_int_project).getPrjectName());
				intent_p.putExtra("role", arr_project.get(tag_int_project).getProjectRole());
				intent_p.putExtra("starttime", formatTime(arr_project.get(tag_int_project).getStartTime()));
				intent_p.putExtra("endtime", formatTime(arr_project.get(tag_int_project).getEndTime()));
				intent_p.putExtra("content", arr_project.get(tag_int_project).getProjectContent());
				intent_p.putExtra("service", arr_project.get(tag_int_project).getProjectService());
				intent_p.putExtra("url", arr_project.get(tag_int_project).getProjectUrl());
				intent_p.putExtra("uid", arr_project.get(tag_int_project).getUserId());
				intent_p.putStringArrayListExtra("arr_service", arr_service);
				startActivityForResult(intent_p, 400);
			}
			layout_editor.setVisibility(View.GONE);
			break;
		case R.id.select_birthday_cancel:
			layout_select_birthday.setVisibility(View.GONE);
			break;
		case R.id.select_birthday_finish:
			// Writes the wheel values, for example year Y, month "02" and day "09" become
			// "Y-02-09"; commit saves this text unless it is the placeholder.
			textView_select_birthday.setText(year + "-" + month + "-" + day);
			layout_select_birthday.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Left empty, so granting permissions starts nothing; the voice button must be tapped again.
	 */
	@Override
	public void onRequestPermissionsResult(int permsRequestCode,
			String[] permissions, int[] grantResults) {
	}

	private View viewVoice;
	private String fileName;
	private String filePath;
	private int length = 0;
	private PopupWindow popVoice;
	/**
	 * These static settings (microphone, 44100 Hz, stereo, 16-bit PCM) are used only by the
	 * isHasPermission probe.
	 */
	public static int audioSource = MediaRecorder.AudioSource.MIC;
	public static int sampleRateInHz = 44100;
	public static int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
	public static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Overwritten with the minimum buffer size on every probe.
	 */
	public static int bufferSizeInBytes = 0;

	/**
	 * Probes recording access by opening an AudioRecord and trying to start it; an
	 * IllegalStateException from startRecording counts as no access. The recorder is stopped only
	 * if it started, and released in every case.
	 */
	public static boolean isHasPermission(Context context) {
		boolean status = true;
		bufferSizeInBytes = 0;
		bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz,
				channelConfig, audioFormat);
		AudioRecord audioRecord = new AudioRecord(audioSource, sampleRateInHz,
				channelConfig, audioFormat, bufferSizeInBytes);
		try {
			audioRecord.startRecording();
		} catch (IllegalStateException e) {
			status = false;
		}
		if (status) {
			audioRecord.stop();
		}
		audioRecord.release();

		return status;
	}

	/**
	 * Animated panel inside the voice popup; its animation is cleared whenever the popup is
	 * dismissed.
	 */
	private LinearLayout time_ll_popup2;

	/**
	 * Reopens the popup on an existing voice file. It builds a fresh popup, forces isRecording
	 * false so performStartRecordingEvents runs and wires the circle, ends that state at once with
	 * stopRecordingEvents, and then shows the playback view. Nothing happens unless the length is
	 * positive and both path and name are longer than one character.
	 */
	private void showSuccessVoice() {
		if (length > 0 && filePath.length() > 1 && fileName.length() > 1) {
			startRecordVoice();
			isRecording = false;
			performStartRecordingEvents();
			stopRecordingEvents();
			showRecordPlayingView(length, filePath, fileName);
		}
	}

	/**
	 * Builds a new full-screen popup on each call, resets it to the idle recorder state, prepares
	 * the recorder and level meter, and shows it centred over parentView.
	 */
	private void startRecordVoice() {
		popVoice = new PopupWindow(getApplicationContext());
		viewVoice = getLayoutInflater().inflate(
				R.layout.start_record_voice_popupwindows, null);
		showVoiceRecordView();

		initVoiceView();

		time_ll_popup2 = (LinearLayout) viewVoice.findViewById(R.id.ll_popup);
		popVoice.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		popVoice.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
		// A non-null background lets the popup react to touches outside it, as setOutsideTouchable
		// needs.
		popVoice.setBackgroundDrawable(new BitmapDrawable());
		popVoice.setFocusable(true);
		popVoice.setOutsideTouchable(true);
		popVoice.setContentView(viewVoice);

		time_ll_popup2.startAnimation(AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.activity_translate_in));

		popVoice.showAtLocation(parentView, Gravity.CENTER, 0, 0);

		viewVoice.setFocusable(true);
		viewVoice.setFocusableInTouchMode(true);

		// Back presses inside the popup are consumed with a toast, so back does not close it; it
		// closes only through send or delete.
		viewVoice.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Log.i(TAG, "onKey        v=" + v + "  ,keyCode=" + keyCode
						+ "  ,event=" + event.toString());
				boolean isKeyBack = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					Toast.makeText(getApplicationContext(), "按pop返回键",
							Toast.LENGTH_SHORT).show();
					isKeyBack = true;
				}
				return isKeyBack;
			}
		});
	}

	/**
	 * Puts the popup into its idle state: the record button and the hint are shown, and the top
	 * bar, timer and playback controls are hidden.
	 */
	private void showVoiceRecordView() {
		View voice_record_layout = viewVoice
				.findViewById(R.id.voice_record_layout);
		voice_record_layout.setVisibility(View.VISIBLE);

		View voice_record_top_layout = viewVoice
				.findViewById(R.id.voice_record_top_layout);
		voice_record_top_layout.setVisibility(View.INVISIBLE);

		View voice_record_play_time = viewVoice
				.findViewById(R.id.record_play_time);
		voice_record_play_time.setVisibility(View.GONE);

		View btn_press_to_speak = viewVoice
				.findViewById(R.id.btn_press_to_speak);
		btn_press_to_speak.setVisibility(View.VISIBLE);

		View playing_layout = viewVoice.findViewById(R.id.playing_layout);
		playing_layout.setVisibility(View.INVISIBLE);

		TextView recording_status = (TextView) viewVoice
				.findViewById(R.id.recording_status);
		recording_status.setVisibility(View.VISIBLE);
		recording_status.setText(R.string.click_recording);

		View playing_action_layout = viewVoice
				.findViewById(R.id.playing_action_layout);
		playing_action_layout.setVisibility(View.INVISIBLE);
	}

	protected void initVoiceView() {
		// The wake lock is created once and reused; it dims the screen rather than letting it turn
		// off, and is held from record start until the circle is tapped.
		if (wakeLock == null) {
			wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
					.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
							"demo");
		}
		recordingHint = (TextView) viewVoice
				.findViewById(R.id.recording_status);
		recording_status_ing = (TextView) viewVoice
				.findViewById(R.id.recording_status_ing);
		ImageView buttonPressToSpeak = (ImageView) viewVoice
				.findViewById(R.id.btn_press_to_speak);

		micImages = new Drawable[] {
				getResources().getDrawable(R.drawable.sound_wave_icon_04),
				getResources().getDrawable(R.drawable.sound_wave_icon_03),
				getResources().getDrawable(R.drawable.sound_wave_icon_02),
				getResources().getDrawable(R.drawable.sound_wave_icon_01) };

		// The meter is reset for the new popup: ten copies of the quietest image are queued, and
		// the bar lists are cleared so the next meter update looks them up in the new view.
		voiceImgQueue.clear();
		leftMicroLevelViews = null;
		rightMicroLevelViews = null;
		for (int qi = 0; qi < 10; qi++) {
			voiceImgQueue.add(micImages[0]);
		}

		// The recorder gets micImageHandler, whose messages drive the level meter.
		voiceRecorder = new VoiceRecorder(micImageHandler);
		buttonPressToSpeak.setOnClickListener(new ClickToSpeakListen());

	}

	/**
	 * Switches the popup to recording mode only when not already recording. It hides the hint,
	 * shows the bars and timer, disables play and pause, starts the 400 ms timer, and makes the
	 * circle the stop control.
	 */
	private void performStartRecordingEvents() {
		if (!isRecording) {
			isRecording = true;
			recordingHint.setVisibility(View.INVISIBLE);
			recording_status_ing.setVisibility(View.VISIBLE);

			View voice_record_top_layout = viewVoice
					.findViewById(R.id.voice_record_top_layout);
			voice_record_top_layout.setVisibility(View.VISIBLE);

			View btn_press_to_speak = viewVoice
					.findViewById(R.id.btn_press_to_speak);
			btn_press_to_speak.setVisibility(View.GONE);

			recordingHint.setVisibility(View.GONE);
			View playing_layout = viewVoice.findViewById(R.id.playing_layout);
			playing_layout.setVisibility(View.VISIBLE);

			View btn_to_pause = viewVoice.findViewById(R.id.btn_to_pause);
			btn_to_pause.setVisibility(View.VISIBLE);
			// Listeners are removed so play and pause do nothing while recording.
			btn_to_pause.setOnClickListener(null);

			View btn_to_play = viewVoice.findViewById(R.id.btn_to_play);
			btn_to_play.setVisibility(View.INVISIBLE);
			btn_to_play.setOnClickListener(null);
			CircleProgress record_play_circle_progress = (CircleProgress) viewVoice
					.findViewById(R.id.record_play_circle_progress);
			record_play_circle_progress.setType(0);
			record_play_circle_progress.setmSubCurProgress(0);
			record_play_circle_progress.setShowText(false);
			updateRecordingEvents();
			record_play_circle_progress.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Log.e(TAG, "record_play_circle_progress onClick");
							// Stopping releases the wake lock and clears isRecording first, which
							// ends the timer loop at its next tick.
							if (wakeLock.isHeld()) {
								wakeLock.release();
							}
							stopRecordingEvents();

							if (voiceRecorder.isRecording()) {
								try {
									// stopRecoding's return picks the branch: a positive length
									// keeps the file and shows playback, -1011 means no
									// permission, and any other value is treated as too short. The
									// last two return to the idle view.
									length = voiceRecorder.stopRecoding();
									Log.i(TAG, "record length       " + length);
									if (length > 0) {

										filePath = voiceRecorder.getVoiceFilePath();
										// The upload name is the account name plus ".voice.amr",
										// not the local file name.
										fileName = userName + ".voice.amr";
										showRecordPlayingView(length, filePath,
												fileName);

									} else if (length == -1011) {
										Toast.makeText(
												getApplicationContext(),
												"无录音权限", Toast.LENGTH_SHORT)
												.show();
										showVoiceRecordView();
									} else {
										Toast.makeText(
												getApplicationContext(),
												"录音时间太短",
												Toast.LENGTH_SHORT).show();
										showVoiceRecordView();
									}
								} catch (Exception e) {
									e.printStackTrace();
									Toast.makeText(
											AlertUserInfoActivity.this,
											"请检测服务器是否连接",
											Toast.LENGTH_SHORT).show();
									showVoiceRecordView();
								}

							} else {
								Toast.makeText(getApplicationContext(),
										"暂不支持该机型录音", Toast.LENGTH_SHORT)
										.show();
							}
						}
					});
		}
	}

	/**
	 * Null when no playback is loaded; the stopPlaying callback sets it back to null.
	 */
	private PTVoicePlayManager voicePlayManager;

	/**
	 * Switches the popup to playback of filePath. It wires delete, send, play and pause, creates a
	 * new PTVoicePlayManager and starts playing at once. Its parameters hide the fields with the
	 * same names inside its listeners.
	 */
	private void showRecordPlayingView(final int length,
			final String filePath, final String fileName) {

		Log.e(TAG, "showRecordPlayingView");
		final boolean r = false;
		View voice_record_top_layout = viewVoice
				.findViewById(R.id.voice_record_top_layout);
		voice_record_top_layout.setVisibility(View.INVISIBLE);

		recording_status_ing.setVisibility(View.INVISIBLE);

		final View btn_to_pause = viewVoice.findViewById(R.id.btn_to_pause);
		btn_to_pause.setVisibility(View.GONE);

		final View btn_to_play = viewVoice.findViewById(R.id.btn_to_play);
		btn_to_play.setVisibility(View.VISIBLE);

		View playing_action_layout = viewVoice
				.findViewById(R.id.playing_action_layout);
		playing_action_layout.setVisibility(View.VISIBLE);

		final TextView record_play_time = (TextView) viewVoice
				.findViewById(R.id.record_play_time);
		record_play_time.setVisibility(View.VISIBLE);
		record_play_time.setText("");

		CircleProgress record_play_circle_progress = (CircleProgress) viewVoice
				.findViewById(R.id.record_play_circle_progress);
		record_play_circle_progress.setType(0);
		record_play_circle_progress.setmSubCurProgress(0);
		record_play_circle_progress.setShowText(false);

		View record_playing_del = viewVoice
				.findViewById(R.id.record_playing_del);
		record_playing_del.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (voicePlayManager != null && voicePlayManager.isPlaying()) {
					voicePlayManager.stopPlayVoice();
				}
				// Delete stops playback, removes the recorded file and resets the voice fields, so
				// commit then clears the profile's audio.
				voiceRecorder.deleteRecordingFile();
				isRecording = false;
				delVoiceData();
			}
		});

		View record_playing_send = viewVoice
				.findViewById(R.id.record_playing_send);
		record_playing_send.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (voicePlayManager != null && voicePlayManager.isPlaying()) {
					voicePlayManager.stopPlayVoice();
				}
				Log.d(TAG, "uploadVoiceData(filePath ,fileName,length);   filePath="
						+ filePath + "     fileName=" + fileName + "    ,length=" + length);
				// Send only closes the popup and marks the voice as present. Clearing the stored
				// URL and duration leaves commit to upload the new file and set them again.
				popVoice.dismiss();
				time_ll_popup2.clearAnimation();
				isSuccessVoice = true;
				myProfile.setDesAudioUrl("");
				myProfile.setDesAudioDuration(0);
			}
		});

		btn_to_play.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// After playback ends the manager is null, so play rebuilds this view and plays
				// again from the start; a non-null manager that reports playing is resumed, and
				// otherwise playVoice restarts the file.
				if (voicePlayManager == null) {
					showRecordPlayingView(length, filePath, fileName);
				} else if (voicePlayManager.isPlaying()) {
					voicePlayManager.resume();
				} else {
					voicePlayManager.playVoice(filePath);
				}
			}
		});

		btn_to_pause.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (voicePlayManager != null) {
					voicePlayManager.pause();
				}
			}
		});

		// The callbacks swap the play and pause buttons; starting playback begins the 400 ms
		// progress loop and stopping ends it.
		voicePlayManager = new PTVoicePlayManager(this,
				new PTVoicePlayManager.OnPlayCallback() {
					@Override
					public void startPlaying() {
						btn_to_pause.setVisibility(View.VISIBLE);
						btn_to_play.setVisibility(View.GONE);
						startUpdateRecordPlaying();
					}

					@Override
					public void stopPlaying() {
						btn_to_pause.setVisibility(View.GONE);
						btn_to_play.setVisibility(View.VISIBLE);
						voicePlayManager = null;
						stopUpdateRecordPlaying();
					}

					@Override
					public void onPause() {
						btn_to_pause.setVisibility(View.GONE);
						btn_to_play.setVisibility(View.VISIBLE);
					}

					@Override
					public void onResume() {
						btn_to_pause.setVisibility(View.VISIBLE);
						btn_to_play.setVisibility(View.GONE);
					}
				});
		voicePlayManager.playVoice(filePath);

		if (r) {
			try {
				voicePlayManager.stopPlayVoice();
				voicePlayManager = null;
				Toast.makeText(this, R.string.failed_to_play_recording,
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	/**
	 * Returns the popup to idle, closes it, and clears the voice fields, so commitUserInfo later
	 * sets an empty audio URL and a duration of 0.
	 */
	private void delVoiceData() {
		showVoiceRecordView();
		popVoice.dismiss();
		time_ll_popup2.clearAnimation();
		isSuccessVoice = false;
		length = 0;
		fileName = "";
		filePath = "";
	}

	/**
	 * While playing, sets the ring to position*100/duration and the timer to mm:ss, then checks
	 * again after 400 ms. Once stopped it shows "00:00" and an empty ring, and does not schedule
	 * again.
	 */
	private void updateRecordPlaying() {
		TextView record_time = (TextView) viewVoice
				.findViewById(R.id.record_play_time);
		CircleProgress record_play_circle_progress = (CircleProgress) viewVoice
				.findViewById(R.id.record_play_circle_progress);
		if (!isRecordPlaying) {
			record_time.setText("00:00");
			record_play_circle_progress.setmSubCurProgress(0);
		} else {
			long position = voicePlayManager.getPlayingPosition();
			long length = voicePlayManager.getPlayDuration();
			record_play_circle_progress
					.setmSubCurProgress((int) (position * 100.0F / length));
			if (position < 0) {
				position = 0;
			}
			// 75000 ms gives 1 minute and 15 seconds, padded to "01:15".
			long min = position / (60 * 1000);
			long sec = (position % (60 * 1000)) / 1000;
			StringBuilder sb = new StringBuilder();
			if (min < 10) {
				sb.append("0");
			}
			sb.append(min);
			sb.append(":");
			if (sec < 10) {
				sb.append("0");
			}
			sb.append(sec);
			record_time.setText(sb.toString());
			// The task is posted as a Runnable, so it runs the Runnable and does not reach
			// handleMessage or the level meter.
			micImageHandler.postDelayed(new Runnable() {
				public void run() {
					updateRecordPlaying();
				}
			}, 400L);
		}
	}

	private static final long OneMinute = 60 * 1000;
	/**
	 * Guards the progress loop; clearing it ends the loop at its next tick.
	 */
	private boolean isRecordPlaying = false;

	private void startUpdateRecordPlaying() {
		if (!isRecordPlaying) {
			isRecordPlaying = true;
			updateRecordPlaying();
		}
	}

	private void stopUpdateRecordPlaying() {
		if (isRecordPlaying) {
			isRecordPlaying = false;
		}
	}

	/**
	 * While recording, shows the elapsed time since the recorder's start time as mm:ss and repeats
	 * every 400 ms. A negative difference is shown as 00:00.
	 */
	private void updateRecordingEvents() {
		if (isRecording) {
			TextView record_time = (TextView) viewVoice
					.findViewById(R.id.record_time);
			long duration = System.currentTimeMillis()
					- voiceRecorder.getStartTime();
			if (duration < 0) {
				duration = 0;
			}
			long min = duration / (60 * 1000);
			long sec = (duration % (60 * 1000)) / 1000;
			StringBuilder sb = new StringBuilder();
			if (min < 10) {
				sb.append("0");
			}
			sb.append(min);
			sb.append(":");
			if (sec < 10) {
				sb.append("0");
			}
			sb.append(sec);
			record_time.setText(sb.toString());
			micImageHandler.postDelayed(new Runnable() {
				public void run() {
					updateRecordingEvents();
				}
			}, 400L);
		}
	}

	/**
	 * Draws queue entries 0–9 into ten left and ten right bars, each pair showing the same image.
	 * It then drops the oldest entry once the queue exceeds ten, so after each new level it goes
	 * back to ten entries.
	 */
	private synchronized void updateMirVoiceLevel() {
		// The twenty bar views are looked up on the first call for each popup and cached in these
		// lists afterwards.
		if (this.leftMicroLevelViews == null) {
			this.leftMicroLevelViews = new ArrayList();
			this.leftMicroLevelViews.add((ImageView) viewVoice
					.findViewById(R.id.mic_level_left_0));
			this.leftMicroLevelViews.add((ImageView) viewVoice
					.findViewById(R.id.mic_level_left_1));
			this.leftMicroLevelViews.add((ImageView) viewVoice
					.findViewById(R.id.mic_level_left_2));
			this.leftMicroLevelViews.add((ImageView) viewVoice
					.findViewById(R.id.mic_level_left_3));
			this.leftMicroLevelViews.add((ImageView) viewVoice
					.findViewById(R.id.mic_level_left_4));
			this.leftMicroLevelViews.add((ImageView) viewVoice
					.findViewById(R.id.mic_level_left_5));
			this.leftMicroLevelViews.add((ImageView) viewVoice
					.findViewById(R.id.mic_level_left_6));
			this.leftMicroLevelViews.add((ImageView) viewVoice
					.findViewById(R.id.mic_level_left_7));
			this.leftMicroLevelViews.add((ImageView) viewVoice
					.findViewById(R.id.mic_level_left_8));
			this.leftMicroLevelViews.add((ImageView) viewVoice
					.findViewById(R.id.mic_level_left_9));
		}
		if (this.rightMicroLevelViews == null) {
			this.rightMicroLevelViews = new ArrayList();
			this.rightMicroLevelViews.add((ImageView) viewVoice
					.findViewById(R.id.mic_level_right_0));
			this.rightMicroLevelViews.add((ImageView) viewVoice
					.findViewById(R.id.mic_level_right_1));
			this.rightMicroLevelViews.add((ImageView) viewVoice
					.findViewById(R.id.mic_level_right_2));
			this.rightMicroLevelViews.add((ImageView) viewVoice
					.findViewById(R.id.mic_level_right_3));
			this.rightMicroLevelViews.add((ImageView) viewVoice
					.findViewById(R.id.mic_level_right_4));
			this.rightMicroLevelViews.add((ImageView) viewVoice
					.findViewById(R.id.mic_level_right_5));
			this.rightMicroLevelViews.add((ImageView) viewVoice
					.findViewById(R.id.mic_level_right_6));
			this.rightMicroLevelViews.add((ImageView) viewVoice
					.findViewById(R.id.mic_level_right_7));
			this.rightMicroLevelViews.add((ImageView) viewVoice
					.findViewById(R.id.mic_level_right_8));
			this.rightMicroLevelViews.add((ImageView) viewVoice
					.findViewById(R.id.mic_level_right_9));
		}
		for (int qi = 0; qi < this.leftMicroLevelViews.size(); qi++) {
			Drawable drawable = (Drawable) this.voiceImgQueue.get(qi);
			ImageView img = (ImageView) this.leftMicroLevelViews.get(qi);
			img.setImageDrawable(drawable);
			img = (ImageView) this.rightMicroLevelViews.get(qi);
			img.setImageDrawable(drawable);
		}
		if (this.voiceImgQueue.size() > 10) {
			this.voiceImgQueue.remove(0);
		}
	}

	/**
	 * Clearing isRecording here ends the timer loop and lets performStartRecordingEvents run again
	 * later.
	 */
	private void stopRecordingEvents() {
		if (this.isRecording) {
			this.isRecording = false;
			viewVoice.findViewById(R.id.voice_record_top_layout).setVisibility(
					View.INVISIBLE);
		}
	}

	/**
	 * Starts recording on tap when no recording is running and the sdcard check passes. Any
	 * failure while starting undoes the setup and returns the popup to idle.
	 */
	class ClickToSpeakListen implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Log.e(TAG, "ClickToSpeakListen isRecording=" + isRecording);
			if (!isRecording) {
				if (!CommonUtils.isExitsSdcard()) {
					Toast.makeText(AlertUserInfoActivity.this, "录制语音需要sdcard支持！",
							Toast.LENGTH_SHORT).show();
				} else {
					try {
						wakeLock.acquire();
						// Any voice already playing through VoicePlayClickListener is stopped
						// before recording starts.
						if (VoicePlayClickListener.isPlaying) {
							VoicePlayClickListener.currentPlayListener
									.stopPlayVoice();
						}
						voiceRecorder.startRecording(null, userName,
								getApplicationContext());
						performStartRecordingEvents();
					} catch (Exception e) {
						e.printStackTrace();
						v.setPressed(false);
						if (wakeLock.isHeld())
							wakeLock.release();
						if (voiceRecorder != null)
							voiceRecorder.discardRecording();
						Toast.makeText(AlertUserInfoActivity.this,
								R.string.recoding_fail, Toast.LENGTH_SHORT)
								.show();
						stopRecordingEvents();
						showVoiceRecordView();
					}
				}
			}
		}
	}

	private Drawable[] micImages;
	private TextView recording_status_ing;
	/**
	 * Queue of level images, oldest first; the meter shows the first ten entries.
	 */
	private List<Drawable> voiceImgQueue = new ArrayList();
	private List<ImageView> leftMicroLevelViews;
	private boolean isRecording = false;
	private List<ImageView> rightMicroLevelViews;
	private VoiceRecorder voiceRecorder;
	private TextView recordingHint;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Each message's what value picks a level: below 2 gives 0, 2–4 gives 1, 5–9 gives 2 and 10 or
	 * more gives 3. For example what 7 queues micImages[2] and redraws the bars.
	 */
	@SuppressLint("HandlerLeak")
	private Handler micImageHandler = new Handler() {
		public void handleMessage(Message msg) {
			int level = 0;
			if (msg.what < 2) {
				level = 0;
			} else if ((msg.what >= 2) && (msg.what < 5)) {
				level = 1;
			} else if ((msg.what >= 5) && (msg.what < 10)) {
				level = 2;
			} else if (msg.what >= 10) {
				level = 3;
			}
			AlertUserInfoActivity.this.voiceImgQueue
					.add(AlertUserInfoActivity.this.micImages[level]);
			AlertUserInfoActivity.this.updateMirVoiceLevel();
		}
	};

	/**
	 * Opens the birthday wheels reset to the newest year, month "01" and a 31-day list. The picked
	 * values are reset to those first entries each time, so the wheels and the stored values match
	 * when the overlay opens.
	 */
	private void showSelectBirthday() {
		days = new String[31];
		for (int i = 0; i < 31; i++) {
			if (i < 10) {
				days[i] = "0" + (i + 1);
			} else {
				days[i] = "" + (i + 1);
			}
		}
		layout_select_birthday.setVisibility(View.VISIBLE);
		layout_select_birthday.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				layout_select_birthday.setVisibility(View.GONE);
			}
		});
		wheelView_year.setViewAdapter(new ArrayWheelAdapter<String>(
				getApplicationContext(), years));
		wheelView_month.setViewAdapter(new ArrayWheelAdapter<String>(
				getApplicationContext(), months));
		wheelView_day.setViewAdapter(new ArrayWheelAdapter<String>(
				getApplicationContext(), days));
		year = years[0];
		month = months[0];
		day = days[0];
		wheelView_year.setCurrentItem(0);
		wheelView_month.setCurrentItem(0);
		wheelView_day.setCurrentItem(0);
	}

	/**
	 * When February is chosen, a new year re-runs the month logic with index 1 so the day list
	 * follows that year's leap rule.
	 */
	private OnWheelChangedListener listener_year = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			year = years[newValue];
			if ("02".equals(month)) {
				AlertUserInfoActivity.this.listener_month.onChanged(wheelView_month, 1, 1);
			}
		}
	};

	/**
	 * Rebuilds the day list for the chosen month: 31 days for months 01, 03, 05, 07, 08, 10 and
	 * 12, 30 for 04, 06, 09 and 11, and for February 29 or 28 by the year's leap rule.
	 */
	private OnWheelChangedListener listener_month = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			month = months[newValue];
			if ("01".equals(months[newValue]) || "03".equals(months[newValue])
					|| "05".equals(months[newValue])
					|| "07".equals(months[newValue])
					|| "08".equals(months[newValue])
					|| "10".equals(months[newValue])
					|| "12".equals(months[newValue])) {
				days = new String[31];
				for (int i = 0; i < 31; i++) {
					if (i < 10) {
						days[i] = "0" + (i + 1);
					} else {
						days[i] = "" + (i + 1);
					}
				}
			} else if ("04".equals(months[newValue])
					|| "06".equals(months[newValue])
					|| "09".equals(months[newValue])
					|| "11".equals(months[newValue])) {
				days = new String[30];
				for (int i = 0; i < 30; i++) {
					if (i < 10) {
						days[i] = "0" + (i + 1);
					} else {
						days[i] = "" + (i + 1);
					}
				}
			} else {
				// Leap years are those divisible by 4 but not by 100, or divisible by 400; a year
				// divisible by 100 but not 400 gets 28 days.
				int year_int = Integer.parseInt(year);
				if (year_int % 4 == 0 && year_int % 100 != 0
						|| year_int % 400 == 0) {
					days = new String[29];
					for (int i = 0; i < 29; i++) {
						if (i < 10) {
							days[i] = "0" + (i + 1);
						} else {
							days[i] = "" + (i + 1);
						}
					}
				} else {
					days = new String[28];
					for (int i = 0; i < 28; i++) {
						if (i < 10) {
							days[i] = "0" + (i + 1);
						} else {
							days[i] = "" + (i + 1);
						}
					}
				}
			}
			// A new adapter replaces the day labels; the day value already picked is kept until
			// the day wheel changes.
			wheelView_day.setViewAdapter(new ArrayWheelAdapter<String>(
					getApplicationContext(), days));
		}
	};

	private OnWheelChangedListener listener_day = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			day = days[newValue];
		}
	};

	/**
	 * Shows the intro length while it is at most 120 characters. Above that it shows a toast on
	 * each change and the counter keeps its last value; the text itself is not cut here.
	 */
	private TextWatcher listener_text_change = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
			if (editText_content.getText().toString().length() <= 120) {
				textView_content_num.setText(""
						+ editText_content.getText().toString().length());
			} else {
				Toast.makeText(getApplicationContext(), "最多只能输入120字",
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};
	private ArrayList<String> arrayList = new ArrayList<String>();

	/**
	 * Replies are told apart by resultCode: 1 is skills and 2 is position, each saved when the
	 * result is non-empty; 3 is the avatar, 4 the gallery, and 5 and 8 both; 6 and 7 reload the
	 * work or project list from the server. Codes 1–5 and 8 read data's extras.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 1) {// 工作技能返回
			String result = data.getExtras().getString("result");
			// An empty result leaves the field and the profile unchanged.
			if (!"".equals(result)) {
				sip_init_waiting.setVisibility(View.VISIBLE);
				textView_skills.setText(result);
				myProfile.setSkills(result);
				myProfile.save(new PTProfile.SaveProfileCallback() {
					@Override
					public void onSaved(boolean r) {
						if (r) {
							sip_init_waiting.setVisibility(View.GONE);
							Toast.makeText(getApplicationContext(), "工作技能保存成功",
									Toast.LENGTH_SHORT).show();
						} else {
							sip_init_waiting.setVisibility(View.GONE);
							ToastUtil.showSnackbar(
									getString(R.string.order_again_operate),
									parentView);
						}
					}
				}, false);
			}
		} else if (resultCode == 2) {// 职位返回
			String result = data.getExtras().getString("result");
			if (!"".equals(result)) {
				sip_init_waiting.setVisibility(View.VISIBLE);
				textView_position.setText(result);
				// The position text such as "A/B" is stored as the list ["A","B"], matching the
				// "/" join used when loading.
				myProfile.setJobPosition(java.util.Arrays.asList(result.split("/")));
				myProfile.save(new PTProfile.SaveProfileCallback() {
					@Override
					public void onSaved(boolean r) {
						if (r) {
							sip_init_waiting.setVisibility(View.GONE);
							Toast.makeText(getApplicationContext(), "职位保存成功",
									Toast.LENGTH_SHORT).show();
						} else {
							sip_init_waiting.setVisibility(View.GONE);
							ToastUtil.showSnackbar(
									getString(R.string.order_again_operate),
									parentView);
						}
					}
				}, false);
			}
		} else if (resultCode == 3) {// 更新头像
			sip_init_waiting.setVisibility(View.VISIBLE);
			// The profile's URL is updated, the grid is rebuilt from it, and the profile is saved;
			// the overlay stays up until the save answers.
			myProfile.setAvator(data.getExtras().getString("url"));
			valitLogo();
			myProfile.save(new PTProfile.SaveProfileCallback() {
				@Override
				public void onSaved(boolean r) {
					Log.e(TAG, "是否保存成功" + r);
					if (r) {
						sip_init_waiting.setVisibility(View.GONE);
						Toast.makeText(getApplicationContext(), "保存成功",
								Toast.LENGTH_SHORT).show();
					} else {
						sip_init_waiting.setVisibility(View.GONE);
						ToastUtil.showSnackbar(
								getString(R.string.order_again_operate),
								parentView);
					}
				}
			}, false);
		} else if (resultCode == 4) {// 图册
			sip_init_waiting.setVisibility(View.VISIBLE);
			myProfile.setUserIcon((ArrayList<String>) data.getExtras()
					.getStringArrayList("usericon"));
			valitLogo();
			myProfile.save(new PTProfile.SaveProfileCallback() {
				@Override
				public void onSaved(boolean r) {
					Log.e(TAG, "是否保存成功" + r);
					if (r) {
						sip_init_waiting.setVisibility(View.GONE);
						Toast.makeText(getApplicationContext(), "保存成功",
								Toast.LENGTH_SHORT).show();
					} else {
						sip_init_waiting.setVisibility(View.GONE);
						ToastUtil.showSnackbar(
								getString(R.string.order_again_operate),
								parentView);
					}
				}
			}, false);
		} else if (resultCode == 5) {// 头像+图册
			sip_init_waiting.setVisibility(View.VISIBLE);
			myProfile.setAvator(data.getExtras().getString("url"));
			myProfile.setUserIcon((ArrayList<String>) data.getExtras()
					.getStringArrayList("usericon"));
			valitLogo();
			myProfile.save(new PTProfile.SaveProfileCallback() {
				@Override
				public void onSaved(boolean r) {
					Log.e(TAG, "是否保存成功" + r);
					if (r) {
						sip_init_waiting.setVisibility(View.GONE);
						Toast.makeText(getApplicationContext(), "保存成功",
								Toast.LENGTH_SHORT).show();
					} else {
						sip_init_waiting.setVisibility(View.GONE);
						ToastUtil.showSnackbar(
								getString(R.string.order_again_operate),
								parentView);
					}
				}
			}, false);
		} else if (resultCode == 6) {
			// Work and project editors save their own records, so only a reload from the server is
			// needed here.
			initWorkExperience();
		} else if (resultCode == 7) {
			initProjectExperience();
		} else if (resultCode == 8) {
			sip_init_waiting.setVisibility(View.VISIBLE);
			myProfile.setAvator(data.getExtras().getString("url"));
			myProfile.setUserIcon((ArrayList<String>) data.getExtras()
					.getStringArrayList("usericon"));
			valitLogo();

			myProfile.save(new PTProfile.SaveProfileCallback() {
				@Override
				public void onSaved(boolean r) {
					Log.e(TAG, "是否保存成功" + r);
					if (r) {
						sip_init_waiting.setVisibility(View.GONE);
						Toast.makeText(getApplicationContext(), "保存成功",
								Toast.LENGTH_SHORT).show();
					} else {
						sip_init_waiting.setVisibility(View.GONE);
						ToastUtil.showSnackbar(
								getString(R.string.order_again_operate),
								parentView);
					}
				}
			}, false);
		}
	}

	/**
	 * Rebuilds the shared photo list from myProfile, with the same ordering as initUserInfo: the
	 * avatar first, then the icons from 1. It then refreshes the grid through ossAdapter, which
	 * the profile callback must already have created.
	 */
	private void valitLogo() {
		Bimp.tempSelectBitmap.clear();
		if (myProfile.getAvator() != null && myProfile.getAvator().length() > 1) {

			PTPhotoInfo ptPhotoInfo = new PTPhotoInfo(0,
					myProfile.getAvator(), null);
			Bimp.tempSelectBitmap.add(ptPhotoInfo);
		}
		if (myProfile.getUserIcon() != null
				&& myProfile.getUserIcon().size() > 0) {
			for (int i = 0; i < myProfile.getUserIcon().size(); i++) {
				PTPhotoInfo ptPhotoInfo = new PTPhotoInfo(i + 1, myProfile
						.getUserIcon().get(i), null);
				Bimp.tempSelectBitmap.add(ptPhotoInfo);

			}
			Log.e(TAG,
					"Bimp.tempSelectBitmap="
							+ Bimp.tempSelectBitmap.toString());
			ossAdapter.notifyDataSetChanged();
		}else {
			ossAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 转换图片成圆形
	 *
	 * @param bitmap
	 *            传入Bitmap对象
	 * @return 圆形Bitmap
	 */
	public Bitmap toRoundBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float roundPx;
		float left, top, right, bottom, dst_left, dst_top, dst_right, dst_bottom;
		// Crops to a centred square whose side is the shorter side. A 200×100 bitmap gives roundPx
		// 50, clip 50, source (50,0,150,100) and a 100×100 output. A 100×200 bitmap takes its top
		// 100×100. Halving uses integer division, so a width of 101 gives a radius of 50.
		if (width <= height) {
			roundPx = width / 2;
			left = 0;
			top = 0;
			right = width;
			bottom = width;
			height = width;
			dst_left = 0;
			dst_top = 0;
			dst_right = width;
			dst_bottom = width;
		} else {
			roundPx = height / 2;
			float clip = (width - height) / 2;
			left = clip;
			top = 0;
			right = width - clip;
			bottom = height;
			width = height;
			dst_left = 0;
			dst_top = 0;
			dst_right = height;
			dst_bottom = height;
		}

		Bitmap output = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect src = new Rect((int) left, (int) top, (int) right,
				(int) bottom);
		final Rect dst = new Rect((int) dst_left, (int) dst_top,
				(int) dst_right, (int) dst_bottom);
		final RectF rectF = new RectF(dst);

		paint.setAntiAlias(true);

		// The canvas starts fully transparent so everything outside the circle stays clear.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawCircle(roundPx, roundPx, roundPx, paint);

		// With SRC_IN the bitmap is drawn only where the grey circle already has pixels, which
		// gives the round crop.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, dst, paint);
		return output;
	}

	/**
	 * Clears the rows, fetches the user's work entries (0 and 10 are passed as the range), and
	 * builds one row per entry. Each row is tagged with its index: a tap edits it and a long press
	 * opens the editor overlay. A null reply shows a count of "0".
	 */
	private void initWorkExperience() {
		if (layout_workhistory.getChildCount() > 0) {
			layout_workhistory.removeAllViews();
		}
		PTWorks.getWorks(myProfile.getUsername(), 0, 10,
				new PTWorks.GetCallback() {
					@Override
					public void onWorksLoaded(ArrayList<PTWorks> listComment) {
						if (listComment != null) {
							textView_work_num.setText(""
									+ listComment.size());
							// Replaces the list outright, so arr_works and the row tags refer to
							// the same entries.
							arr_works = listComment;
							LayoutInflater layoutInflater = LayoutInflater
									.from(getApplicationContext());
							for (int i = 0; i < listComment.size(); i++) {
								View view = layoutInflater.inflate(
										R.layout.alert_userinfo_work_item, null);
								TextView textView_company = (TextView) view
										.findViewById(R.id.alert_userinfo_work_item_company);
								TextView textView_job = (TextView) view
										.findViewById(R.id.alert_userinfo_work_position);
								TextView textView_time = (TextView) view
										.findViewById(R.id.alert_userinfo_work_time);

								textView_company.setText(listComment.get(i)
										.getCompanyName());
								textView_job.setText(listComment.get(i)
										.getCompanyJob());
								String time = formatTime(listComment.get(i).getStarttime()) + " 至 " + formatTime(listComment.get(i).getEndtime());
								textView_time.setText(time);
								view.setTag("" + i);
								view.setOnClickListener(listener_work_history);
								// Returning true consumes the long press, so the row's click
								// listener does not also fire.
								view.setOnLongClickListener(new View.OnLongClickListener() {
									@Override
									public boolean onLongClick(View v) {
										tag_int_work = Integer.parseInt(v
												.getTag().toString());
										layout_editor.setVisibility(View.VISIBLE);
										flag_int_history = 1;
										return true;
									}
								});
								layout_workhistory.addView(view);
							}
						} else {
							textView_work_num.setText("0");
							if (layout_workhistory.getChildCount() > 0) {
								layout_workhistory.removeAllViews();
							}
						}
					}
				});
	}

	/**
	 * Same flow as initWorkExperience for projects, reusing the work row layout; long presses set
	 * the flag to 2.
	 */
	private void initProjectExperience() {
		if (layout_projecthistory.getChildCount() > 0) {
			layout_projecthistory.removeAllViews();
		}
		PTProjects.getProjects(myProfile.getUsername(), 0, 10,
				new PTProjects.GetCallback() {
					@Override
					public void onProjectsLoaded(ArrayList<PTProjects> listComment) {
						if (listComment != null) {
							textView_project_num.setText(""
									+ listComment.size());
							arr_project = listComment;
							LayoutInflater layoutInflater = LayoutInflater
									.from(getApplicationContext());
							for (int i = 0; i < listComment.size(); i++) {
								View view = layoutInflater.inflate(
										R.layout.alert_userinfo_work_item, null);
								TextView textView_project = (TextView) view
										.findViewById(R.id.alert_userinfo_work_item_company);
								TextView textView_role = (TextView) view
										.findViewById(R.id.alert_userinfo_work_position);
								TextView textView_time = (TextView) view
										.findViewById(R.id.alert_userinfo_work_time);
								textView_project.setText(listComment.get(i)
										.getPrjectName());
								textView_role.setText(listComment.get(i)
										.getProjectRole());
								String time = formatTime(listComment.get(i).getStartTime()) + " 至 " + formatTime(listComment.get(i).getEndTime());
								textView_time.setText(time);
								view.setTag("" + i);
								view.setOnClickListener(listener_project_history);
								view.setOnLongClickListener(new View.OnLongClickListener() {
									@Override
									public boolean onLongClick(View v) {
										tag_int_project = Integer.parseInt(v
												.getTag().toString());
										layout_editor.setVisibility(View.VISIBLE);
										flag_int_history = 2;
										return true;
									}
								});
								layout_projecthistory.addView(view);
							}
						} else {
							textView_project_num.setText("0");
							if (layout_projecthistory.getChildCount() > 0) {
								layout_projecthistory.removeAllViews();
							}
						}
					}
				});
	}

	/**
	 * Formats epoch milliseconds as "yyyy-MM" in the device's default time zone. The long is boxed
	 * to a Long, which DateFormat.format(Object) accepts as a Number.
	 */
	private String formatTime(long time){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM");
		return formatter.format(time);
	}

	// /工作经历点击事件
	private View.OnClickListener listener_work_history = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The row's string tag gives the index into arr_works, so the rows must have been
			// built from the current list.
			int tag = Integer.parseInt(v.getTag().toString());
			Intent intent_workhistory = new Intent();
			intent_workhistory.setClass(getApplicationContext(),
					WorkHistoryAddActivity.class);
			intent_workhistory.putExtra("flag", "alert");
			intent_workhistory.putExtra("id", arr_works.get(tag).getId());
			intent_workhistory.putExtra("company", arr_works.get(tag).getCompanyName());
			intent_workhistory.putExtra("job", arr_works.get(tag).getCompanyJob());
			intent_workhistory.putExtra("starttime", formatTime(arr_works.get(tag).getStarttime()));
			intent_workhistory.putExtra("endtime", formatTime(arr_works.get(tag).getEndtime()));
			intent_workhistory.putExtra("content", arr_works.get(tag).getJobcontent());
			intent_workhistory.putExtra("uid", arr_works.get(tag).getUserId());
			startActivityForResult(intent_workhistory, 300);
		}
	};

	// /项目经历点击事件
	private View.OnClickListener listener_project_history = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The project editor also receives arr_service so it can offer the user's service
			// tags.
			int tag = Integer.parseInt(v.getTag().toString());
			Intent intent_projecthistory = new Intent();
			intent_projecthistory.setClass(getApplicationContext(),
					ProjectHistoryAddActivity.class);
			intent_projecthistory.putExtra("flag", "alert");
			intent_projecthistory.putExtra("id", arr_project.get(tag).getId());
			intent_projecthistory.putExtra("project", arr_project.get(tag).getPrjectName());
			intent_projecthistory.putExtra("role", arr_project.get(tag).getProjectRole());
			intent_projecthistory.putExtra("starttime", formatTime(arr_project.get(tag).getStartTime()));
			intent_projecthistory.putExtra("endtime", formatTime(arr_project.get(tag).getEndTime()));
			intent_projecthistory.putExtra("content", arr_project.get(tag).getProjectContent());
			intent_projecthistory.putExtra("service", arr_project.get(tag).getProjectService());
			intent_projecthistory.putExtra("url", arr_project.get(tag).getProjectUrl());
			intent_projecthistory.putExtra("uid", arr_project.get(tag).getUserId());
			intent_projecthistory.putStringArrayListExtra("arr_service", arr_service);
			startActivityForResult(intent_projecthistory, 400);
		}
	};

	/**
	 * Rebuilds the work rows from the in-memory list without a fetch, used after a delete. Rows
	 * are re-tagged 0..n-1: deleting index 0 of three leaves tags 0 and 1.
	 */
	private void updateWorkView() {
		if (layout_workhistory.getChildCount() > 0) {
			layout_workhistory.removeAllViews();
		}
		textView_work_num.setText(""
				+ arr_works.size());
		LayoutInflater layoutInflater = LayoutInflater
				.from(getApplicationContext());
		for (int i = 0; i < arr_works.size(); i++) {
			View view = layoutInflater.inflate(
					R.layout.alert_userinfo_work_item, null);
			TextView textView_company = (TextView) view
					.findViewById(R.id.alert_userinfo_work_item_company);
			TextView textView_job = (TextView) view
					.findViewById(R.id.alert_userinfo_work_position);
			TextView textView_time = (TextView) view
					.findViewById(R.id.alert_userinfo_work_time);

			textView_company.setText(arr_works.get(i)
					.getCompanyName());
			textView_job.setText(arr_works.get(i)
					.getCompanyJob());
			String time = formatTime(arr_works.get(i).getStarttime()) + " 至 " + formatTime(arr_works.get(i).getEndtime());
			textView_time.setText(time);
			view.setTag("" + i);
			view.setOnClickListener(listener_work_history);
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					tag_int_work = Integer.parseInt(v
							.getTag().toString());
					layout_editor.setVisibility(View.VISIBLE);
					flag_int_history = 1;
					return true;
				}
			});
			layout_workhistory.addView(view);
		}
	}

	/**
	 * In-memory rebuild of the project rows, matching updateWorkView.
	 */
	private void updateProjectView() {
		if (layout_projecthistory.getChildCount() > 0) {
			layout_projecthistory.removeAllViews();
		}
		textView_project_num.setText("" + arr_project.size());
		LayoutInflater layoutInflater = LayoutInflater
				.from(getApplicationContext());
		for (int i = 0; i < arr_project.size(); i++) {
			View view = layoutInflater.inflate(
					R.layout.alert_userinfo_work_item, null);
			TextView textView_project = (TextView) view
					.findViewById(R.id.alert_userinfo_work_item_company);
			TextView textView_role = (TextView) view
					.findViewById(R.id.alert_userinfo_work_position);
			TextView textView_time = (TextView) view
					.findViewById(R.id.alert_userinfo_work_time);
			textView_project.setText(arr_project.get(i)
					.getPrjectName());
			textView_role.setText(arr_project.get(i)
					.getProjectRole());
			String time = formatTime(arr_project.get(i).getStartTime()) + " 至 " + formatTime(arr_project.get(i).getEndTime());
			textView_time.setText(time);
			view.setTag("" + i);
			view.setOnClickListener(listener_project_history);
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					tag_int_project = Integer.parseInt(v.getTag()
							.toString());
					layout_editor.setVisibility(View.VISIBLE);
					flag_int_history = 2;
					return true;
				}
			});
			layout_projecthistory.addView(view);
		}
	}

	/**
	 * Refuses an empty ID, then copies every form field into myProfile. Placeholder texts leave
	 * the matching profile fields unchanged. Saving does not happen here: it follows through
	 * handler message 20, sent directly or after the voice upload.
	 */
	private void commitUserInfo() {
		if (editText_uid.getText().toString().isEmpty()) {
			Toast.makeText(getApplicationContext(), "极时间号不能为空值",
					Toast.LENGTH_SHORT).show();
		} else {
			sip_init_waiting.setVisibility(View.VISIBLE);
			myProfile.setNickname(editText_nickname.getText()
					.toString());
			if (radioButton_girl.isChecked()) {
				myProfile.setGender(0);
			} else if (radioButton_boy.isChecked()) {
				myProfile.setGender(1);
			}
			if (!"未设置".equals(textView_select_birthday.getText().toString())) {
				myProfile.setBirthday(textView_select_birthday.getText()
						.toString());
			}
			myProfile.setDescription(editText_content.getText()
					.toString());
			if (!"未设置".equals(textView_skills.getText().toString())) {
				myProfile.setSkills(textView_skills.getText().toString());
			}
			if (!"未设置".equals(textView_position.getText().toString())) {
				myProfile.setJobPosition(java.util.Arrays.asList(textView_position.getText().toString().split("/")));
			}
			myProfile.setSchool(editText_edu.getText().toString());
			myProfile.setInterest(editText_xq.getText().toString());
			// The position text such as "A/B" is also stored unsplit as the job title.
			if (!"未设置".equals(textView_position.getText().toString())) {
				myProfile.setJobTitle(textView_position.getText().toString());
			}
			// The fee text comes from the profile load or a fee chip, so it holds a number such as
			// "0.30".
			myProfile.setMessageFee(Double.parseDouble(textView_news_zf
					.getText().toString()));

			if (isSuccessVoice) {
				// A recorded voice is uploaded only when the length is positive and both path and
				// name are longer than two characters. Otherwise the audio is cleared and a toast
				// shown, and no save message is sent on that path.
				if (length > 0 && filePath.length() > 2
						&& fileName.length() > 2) {
					uploadVoiceData(filePath, fileName, length);
				} else {
					myProfile.setDesAudioUrl("");
					myProfile.setDesAudioDuration(0);
					Toast.makeText(getApplicationContext(), "获取录音信息失败",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				myProfile.setDesAudioUrl("");
				myProfile.setDesAudioDuration(0);
				// Sending the message means pullUserinfo runs later on the handler's thread, after
				// this method returns.
				Message message = new Message();
				message.arg1 = 20;
				handler.sendMessage(message);
			}
			// The overlay is hidden here at once, while the upload or save still runs.
			sip_init_waiting.setVisibility(View.GONE);
		}
	}

	/**
	 * Created during construction on the activity's thread, so its messages, including one sent
	 * from the upload callback, run pullUserinfo on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case 20:
				pullUserinfo();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Saves myProfile, first renaming the account when the ID has not been changed before and the
	 * entered ID differs from the account name. Each successful save reloads the screen through
	 * initUserInfo.
	 */
	private void pullUserinfo() {

		if (ischangeUsername == false) {
			final String personalNumber = editText_uid.getText()
					.toString().trim();

			// A rename is tried only for an ID of at least six characters that differs from the
			// account name. "abc12" (five characters) or the current name skip the rename and save
			// the other fields.
			if (personalNumber != null && !personalNumber.equals("")
					&& personalNumber.length() >= 6
					&& !personalNumber.equals(userName)) {

				boolean isNumeric = isNumeric(personalNumber);
				Log.i(TAG, "isNumeric :" + isNumeric
						+ "     et_personal_number :" + personalNumber);
				if (isNumeric) {
					// The ID, the changed flag and the username are set on the profile only after
					// the server accepts the rename, then the profile is saved.
					user.changeUsername(personalNumber,
							new HubHandler<Void>() {
								@Override
								public void handle(HubResult<Void> hubResult) {
									if (hubResult.isSuccess()) {
										myProfile.setTimeID(personalNumber);
										myProfile.setIschangeUsername(true);
										myProfile.setUsername(personalNumber);
										Log.i(TAG, "user.changeUsername :"
												+ "修改nsername 成功");
										Log.e(TAG, "mymyProfile  save alert      "
														+ myProfile.toString());
										myProfile
												.save(new PTProfile.SaveProfileCallback() {
													@Override
													public void onSaved(
															boolean r) {
														if (r) {
															Toast.makeText(
																	getApplicationContext(),
																	"用户信息保存成功",
																	Toast.LENGTH_SHORT)
																	.show();
															initUserInfo();
														} else {
															sip_init_waiting
																	.setVisibility(View.GONE);
															Toast.makeText(
																	getApplicationContext(),
																	"用户信息保存失败",
																	Toast.LENGTH_SHORT)
																	.show();
														}
													}
												}, false);
									} else {
										sip_init_waiting
												.setVisibility(View.GONE);
										DemoApplication
												.handleHubException(hubResult
														.error());
										Log.i(TAG,
												"user.changeUsername :hubResult.error()     "
														+ hubResult.error());
										// Both error texts are only logged;
										// DemoApplication.handleHubException above gets the error,
										// and the profile is not saved on this path.
										if ((hubResult.error().getMessage())
												.equals("'username' exist")) {
											Log.i(TAG,
													"user.changeUsername :"
															+ "修改nsername 失败     "
															+ getString(R.string.username_is_exist));
										} else {
											Log.i(TAG,
													"user.changeUsername :"
															+ "修改nsername 失败     "
															+ getString(R.string.order_again_operate));
										}
									}
								}
							});
				} else {
					// An ID that fails the pattern gets a toast and nothing is saved.
					Toast.makeText(
							getApplicationContext(),
							"时间ID格式不对，数字、下划线、英文 6位以上",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// The flag is kept false so the ID stays editable on the next load.
				myProfile.setIschangeUsername(false);
				Log.e(TAG, "mymyProfile  save alert      "
						+ myProfile.toString());
				myProfile.save(new PTProfile.SaveProfileCallback() {
					@Override
					public void onSaved(boolean r) {
						if (r) {
							Toast.makeText(getApplicationContext(), "用户信息保存成功",
									Toast.LENGTH_SHORT).show();
							initUserInfo();
						} else {
							sip_init_waiting.setVisibility(View.GONE);
							Toast.makeText(getApplicationContext(), "用户信息保存失败",
									Toast.LENGTH_SHORT).show();
						}
					}
				}, false);
			}
		} else {
			// Once renamed, the ID field is read-only and only the other fields are saved.
			Log.e(TAG, "mymyProfile  save alert      " + myProfile.toString());
			myProfile.save(new PTProfile.SaveProfileCallback() {
				@Override
				public void onSaved(boolean r) {
					if (r) {
						Toast.makeText(getApplicationContext(), "用户信息保存成功",
								Toast.LENGTH_SHORT).show();
						initUserInfo();
					} else {
						sip_init_waiting.setVisibility(View.GONE);
						Toast.makeText(getApplicationContext(), "用户信息保存失败",
								Toast.LENGTH_SHORT).show();
					}
				}
			}, false);
		}
	}

	/**
	 * Matches 6 to 16 characters made only of digits, ASCII letters or underscores: "abc_123"
	 * matches, while "ab-cdef" and "abc12" do not.
	 */
	public boolean isNumeric(String str) {
		Pattern pattern = Pattern.compile("^[\\da-zA-Z0-9_]{6,16}$");
		Matcher isNum = pattern.matcher(str);
		return isNum.matches();
	}

	/**
	 * 语音上传oss
	 */
	private void uploadVoiceData(final String voicePath, final String voiceName,
			final int length) {
		// A new OSS client is made per upload and kept in the oss field for building the URL on
		// success.
		OSSInitialize ossInitialize = new OSSInitialize(AlertUserInfoActivity.this);
		oss = ossInitialize.GetOSS();
		OSSProgressCallback<PutObjectRequest> progressCallback = new OSSProgressCallback<PutObjectRequest>() {

			@Override
			public void onProgress(PutObjectRequest request, long currentSize,
					long totalSize) {
				Log.d(TAG,
						"PutObject-----------currentSize: " + currentSize
								+ " totalSize: " + totalSize);
			}
		};
		// Uploads the local file at voicePath under the key voiceName; progress is only logged.
		Utils.ossAsyncPutObject(AlertUserInfoActivity.this, voiceName, voicePath,
				progressCallback,
				new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
					@Override
					public void onSuccess(PutObjectRequest putObjectRequest1,
							PutObjectResult putObjectResult2) {
						String url = Utils.getUrlFromOSS(oss, Constant.BUCKET,
								"" + voiceName);

						Log.d(TAG, "上传声音成功   putObjectRequest="
								+ putObjectRequest1.toString() + "    ,url=" + url);
						// The URL is built from the field fileName, which commitUserInfo also
						// passed in as voiceName, so both name the same uploaded object.
						myProfile.setDesAudioUrl(Utils.getUrlFromOSS(oss,
								Constant.BUCKET, "" + fileName));
						myProfile.setDesAudioDuration(length);

						// The duration and URL are set before message 20 starts the save in
						// pullUserinfo.
						Message message = new Message();
						message.arg1 = 20;
						handler.sendMessage(message);

					}

					@Override
					public void onFailure(PutObjectRequest putObjectRequest,
							ClientException e, ServiceException e1) {
						// A failed upload only shows a toast; no save follows.
						Toast.makeText(AlertUserInfoActivity.this,
								R.string.failed_to_save_doc_to_server,
								Toast.LENGTH_SHORT).show();

					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with result code 55, the same as the title-bar back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			setResult(55, intent);
			finish();
			return true;
		}
		// Keys other than back go to the default handling.
		return super.onKeyDown(keyCode, event);
	}

	private Bitmap compressImage(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 20, baos);// 质量压缩方法，把压缩后的数据存放到baos中
		// Starting from a quality-20 encoding over 100 KB, the loop re-encodes at 90, 80, 70 and
		// so on. Integer division means any size below 101×1024 bytes counts as 100 KB or less and
		// ends the loop.
		int options = 100;
		while (baos.toByteArray().length / 1024 > 100 && options > 0) { // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
			baos.reset();// 重置baos即清空baos
			// Bitmap.compress accepts quality 0–100 only, so the loop stops after the pass at 0.
			options -= 10;// 每次都减少10
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
		return bitmap;
	}
	
	/**
	 * Shows the add-photo hint only when the "add_pic_guide_status" preference is empty, then
	 * stores "1" so it never shows again; tapping the hint hides it.
	 */
	private void initAddPicGuide(){
		layout_guide_pic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				layout_guide_pic.setVisibility(View.GONE);
			}
		});
		SharedPreferences sharedPre=getSharedPreferences("add_pic_guide_status", MODE_PRIVATE);  
		String status=sharedPre.getString("status", "");
		if("".equals(status)){
			layout_guide_pic.setVisibility(View.VISIBLE);
			Editor editor=sharedPre.edit();
			editor.putString("status", "1");
			editor.commit();
		}
	}

	
	/**
	 * Shows the animated work-history guide. It is measured with UNSPECIFIED specs to get a width
	 * before layout, and the GIF is sized to that width by 150.
	 */
	private void initWorkClickGuide(){
		layout_guide_workhistory.setVisibility(View.VISIBLE);
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		layout_guide_workhistory.measure(w, h);
		
		gifView_guide_work.setGifImage(R.drawable.work_click_guide);
		gifView_guide_work.setShowDimension(layout_guide_workhistory.getMeasuredWidth(), 150);
		gifView_guide_work.setGifImageType(GifImageType.COVER);
		// An empty listener makes the overlay clickable, so taps on it don't reach views
		// underneath; only the close button hides it.
		layout_guide_workhistory.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		imageView_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				layout_guide_workhistory.setVisibility(View.GONE);
			}
		});
	}
}

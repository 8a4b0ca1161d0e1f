/*
 * Edits the signed-in user's profile: nickname, user number, recommend number, gender, birthday,
 * description, school, major, company, job title, a recorded voice intro, and a photo grid whose
 * first entry is the avatar. onCreate looks up the widgets, builds the photo sheet and the
 * birthday wheels, then asks PTProfile for the current profile; its callback fills the widgets,
 * seeds the shared Bimp.tempSelectBitmap list and hides the loading overlay. The save button
 * copies the fields into myProfile, compresses and uploads new photos and the voice file through
 * OSS, may request a username change, and then posts message 1 or 2 to handlerhandler.
 * handlerhandler calls myProfile.save and finishes with RESULT_OK on success. The voice popup
 * records, replays and keeps one clip for the next save, and onDestroy clears the shared photo
 * list and releases recorder state.
 */
package com.cyridor.app.fx;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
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

import cn.finalteam.galleryfinal.CoreConfig;
import cn.finalteam.galleryfinal.FunctionConfig;
import cn.finalteam.galleryfinal.GalleryFinal;
import cn.finalteam.galleryfinal.ImageLoader;
import cn.finalteam.galleryfinal.PauseOnScrollListener;
import cn.finalteam.galleryfinal.ThemeConfig;
import cn.finalteam.galleryfinal.model.PhotoInfo;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.squareup.picasso.Picasso;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.activity.SwipeBackActivity;
import com.cyridor.app.adapter.OSSImgAdapter;
import com.cyridor.app.adapter.VoicePlayClickListener;
import com.cyridor.app.domain.PTPhotoInfo;
import com.cyridor.app.manager.PTVoicePlayManager;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.utils.CommonUtils;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.utils.VoiceRecorder;
import com.cyridor.app.video.util.AsyncTask;
import com.cyridor.app.widget.CircleProgress;
import com.cyridor.app.widget.cameraview.util.Bimp;
import com.cyridor.app.widget.cameraview.util.FileSizeUtil;
import com.cyridor.app.task.OSSInitialize;
import com.cyridor.app.widget.cameraview.util.PictureUtil;
import com.cyridor.app.widget.cameraview.util.Utils;
import com.cyridor.app.widget.cameraview.util.constant.Constant;
import com.cyridor.app.widget.cameraview.util.constant.PublicWay;
import com.cyridor.app.widget.galleryfinalview.listener.PicassoPauseOnScrollListener;
import com.cyridor.app.widget.galleryfinalview.loader.PicassoImageLoader;
import com.cyridor.app.widget.rollerview.LoopView;
import com.cyridor.app.widget.rollerview.OnItemSelectedListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the click listener for the return, save, birthday and voice controls, and onClick picks
 * the action by view id.
 */
public class PersonalDataEditActivity extends SwipeBackActivity implements OnClickListener {

	/**
	 * Milliseconds in a minute, which both time labels use to split a duration: 75000 ms gives 1
	 * minute and (75000 % 60000) / 1000 = 15 seconds, shown as "01:15".
	 */
	private static final long OneMinute = 60000;

	public static final String TAG = "PersonalDataEditActivity";
	private LinearLayout ll_popup;
	private PopupWindow pop = null;
	private PopupWindow popTime = null;
	private PopupWindow popVoice;
	private GridView noScrollgridview;
	private EditText et_personal_name;
	private EditText et_description;
	private EditText et_personal_number;
	private EditText et_recommend_number;
	private TextView tv_character_num;
	private TextView tv_recommend_number;
	private TextView tv_personal_birthday;
	private RadioButton rb_personal_man;
	private RadioButton rb_personal_woman;
	private EditText et_myself_school;
	private EditText et_myself_major;
	private EditText et_myself_company;
	private EditText et_myself_position;
	private RelativeLayout rl_personal_number;
	private TextView tv_personal_number;
	private RelativeLayout rl_recommend_number;
	private View parentView;
	private View viewVoice;
	private LinearLayout time_ll_popup;
	private LinearLayout time_ll_popup2;
	/**
	 * day, month and year hold the birthday wheels' current choice. They start at 1, 1 and 1896,
	 * the first entry of each wheel, so pressing finish without scrolling writes "1896-1-1".
	 */
	private int day = 1;
	private int month = 1;
	private int year = 1896;
	public static Bitmap bimap;
	private File newFile;
	/**
	 * Number of photos the current save must upload, counted from grid entries whose URL is null.
	 * uploadData posts the save message when successNum reaches it.
	 */
	private int filePhotoNum;
	private FunctionConfig functionConfig;
	private ThemeConfig themeConfig;
	private final int REQUEST_CODE_CAMERA = 1000;
	private final int REQUEST_CODE_GALLERY = 1001;
	private final int REQUEST_CODE_CROP = 1002;
	private final int REQUEST_CODE_EDIT = 1003;
	private RelativeLayout waiting;
	private RelativeLayout sip_init_waiting;
	/**
	 * Shared by the worker threads and upload callbacks that post the save to handlerhandler. The
	 * save press creates a new Message before any of them sends it, so each press posts its own
	 * object.
	 */
	private Message message;
	private String userName;
	/**
	 * Result of the last username change request, written by its callback. When isChange is set,
	 * handlerhandler saves only if this is true.
	 */
	private boolean ischangeUserSuccess;
	// True while a username change awaits its answer. A save message that arrives meanwhile is kept
	// in heldSave and sent again once the answer is in.
	private boolean ischangingUser;
	/**
	 * The what value of a save message that arrived while a username change was pending. 0 means
	 * nothing is held, which cannot clash with the real codes 1 and 2.
	 */
	private int heldSave;
	/**
	 * Loaded from the profile. When true, the user number is shown read-only from timeID, and the
	 * save press neither changes the username nor writes a recommend number.
	 */
	private boolean ischangeUsername;
	private PTProfile myProfile;
	private boolean ischangeRecommendNumber;
	private String content;
	/**
	 * Code set by a failed username change: 403 when the server reports that the name exists, 404
	 * otherwise. handlerhandler picks its snackbar text from it.
	 */
	private int error;
	private LoopView loopview_year;
	private LoopView loopview_month;
	private LoopView loopview_day;
	private String filePath;
	private String fileName;
	/**
	 * URLs for the profile's icon list, rebuilt on each save press from kept URLs plus the URLs of
	 * finished uploads.
	 */
	private List<String> userIcons;
	/**
	 * Paths of the compressed files made during a save; handlerhandler only sums their sizes for
	 * the log.
	 */
	private List<String> fileIcons;
	/**
	 * Count of photo uploads that have succeeded in the current save; reset on each press.
	 */
	private int successNum = 0;
	private HubUser user;
	public OSS oss;
	private OSSImgAdapter ossAdapter;
	private DonutProgress donut_progress;
	private RelativeLayout rl_progress;

	/**
	 * Set in the profile callback to the cache directory plus a slash, and compressedImage writes
	 * its JPEGs under this prefix.
	 */
	private String cachePath;
	/**
	 * External storage root plus a fixed photo subfolder; getFilePath puts it in front of a file
	 * name.
	 */
	public static final String File_Directory_Path = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/Zenmeza/Photo/";

	int progressStatus = 0;

	 /**
	  * Pick limit handed to the gallery for multi-pick, recomputed by startGallery as 5 minus the
	  * photos already listed.
	  */
	 private int tMaxSize = 5;
	 private boolean isUserIcons=false;
	 private boolean isAvatorUri=false;

	 /**
	  * True while a voice clip is kept, either loaded with the profile or sent from the popup. It
	  * makes the voice button reopen playback instead of recording, and makes the save press
	  * handle the voice fields.
	  */
	 private boolean isSuccessVoice=false;
	 /**
	  * Set during a save when the entered user number has at least six characters and differs from
	  * userName. handlerhandler then saves only if the username change succeeded.
	  */
	 private boolean isChange=false;
	 /**
	  * While this is false, initProfile treats the recommend number as already changed and shows
	  * it read-only.
	  */
	 private boolean isRecommendNumber=false;
	 private boolean isRecording;
	 /**
	  * Duration of the kept voice clip, taken from the recorder or from the profile, and written
	  * to the profile on save.
	  */
	 private int length;
	 /**
	  * Action of the broadcast sent from onDestroy.
	  */
	 public static final String action = "CTtime.broadcast.imageaction";
	 private Timer timer;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PublicWay.activityList.add(this);
		// The inflated root is kept as parentView because the popups use it as their anchor and
		// the snackbars attach to it.
		parentView = getLayoutInflater().inflate(R.layout.activity_personal_data_edit, null);
		setContentView(parentView);

		// The user field is kept for the changeUsername call on save. With no current user,
		// userName stays null and the profile callback skips filling the number.
		user = HubUser.current();
		if (user != null) {
			userName = user.getName();
		}
		Log.i(TAG,"user.getName()="+userName);

		// This local shadows the user field and is only logged.
		HubUser user = HubUser.current();
		Log.i(TAG,"onCreate current user="+user);

		// init() has to run first, because the profile callback writes into the widgets and hides
		// the waiting overlay that init() looks up. The callback also uses noScrollgridview, which
		// initImage() assigns, and it runs at once when the profile is cached, so it comes last.
		init();

		initImage();
		initTime();
		initProfile();

	}


	  /**
	   * 底部弹出时间选择器
	   */
	  	  private void initTime() {
		//获取手机系统当前时间
		Calendar calendar = Calendar.getInstance();
		// Only the current year is used, as the last entry of the year wheel.
		int curYear = calendar.get(Calendar.YEAR);
		int curMonth = calendar.get(Calendar.MONTH) + 1;
		int curDate = calendar.get(Calendar.DATE);

		// The birthday popup is built once here and shown by the birthday label's click in
		// onClick.
		popTime = new PopupWindow(PersonalDataEditActivity.this);
		View viewTime = getLayoutInflater().inflate(R.layout.time_popupwindows,
				null);
		time_ll_popup= (LinearLayout)viewTime.findViewById(R.id.ll_popup);
		popTime.setWidth(LayoutParams.MATCH_PARENT);
		popTime.setHeight(LayoutParams.WRAP_CONTENT);
		// A background drawable is set so that the focusable popup closes on an outside touch or
		// on Back.
		popTime.setBackgroundDrawable(new BitmapDrawable());
		popTime.setFocusable(true);
		popTime.setOutsideTouchable(true);
		popTime.setContentView(viewTime);
		loopview_year= (LoopView)viewTime.findViewById(R.id.loopview_year);
		loopview_month = (LoopView)viewTime.findViewById(R.id.loopview_month);
		loopview_day = (LoopView)viewTime.findViewById(R.id.loopview_day);
		yearIntList=new ArrayList<>();
		yearList=new ArrayList<>();
		// Labels and integers are filled at matching indexes, so index i stands for year 1896 + i;
		// index 100, for example, is 1996.
		for (int i = 1896; i <=curYear; i++) {
			yearIntList.add(i);
			yearList.add(i+"年");
		}
		monthList=new ArrayList<>();
		monthIntList=new ArrayList<>();
		// Months 1 to 12; index i stands for month i + 1.
		for (int i = 1; i < 12+1; i++) {
			monthIntList.add(i);
			monthList.add(i+"月");
		}
		dayIntList=new ArrayList<>();
		dayList=new ArrayList<>();
		// Days 1 to 31, used for January, March, May, July, August, October and December.
		for (int i = 1; i < 31+1; i++) {
			dayIntList.add(i);
			dayList.add(i+"日");
		}
		dayIntList2=new ArrayList<>();
		dayList2=new ArrayList<>();
		// The bound 31 + 1 - 1 = 31 is exclusive, so this list runs from 1 to 30 and serves April,
		// June, September and November.
		for (int i = 1; i < 31+1-1; i++) {
			dayIntList2.add(i);
			dayList2.add(i+"日");
		}
		dayIntList3=new ArrayList<>();
		dayList3=new ArrayList<>();
		// The bound 31 + 1 - 2 = 30 is exclusive, so this list runs from 1 to 29.
		for (int i = 1; i < 31+1-2; i++) {
			dayIntList3.add(i);
			dayList3.add(i+"日");
		}
		dayIntList4=new ArrayList<>();
		dayList4=new ArrayList<>();
		// The bound 31 + 1 - 3 = 29 is exclusive, so this list runs from 1 to 28.
		for (int i = 1; i < 31+1-3; i++) {
			dayIntList4.add(i);
			dayList4.add(i+"日");
		}

		loopview_year.setListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(int index) {
				Log.d("debug", "Item " + index + "=======" + yearList.get(index));
				year=yearIntList.get(index);
				// Gregorian rule: a year divisible by 4 but not by 100, or divisible by 400, is a
				// leap year. 2000 and 1996 count as leap years; 1900 does not.
				if ((year%4==0 && year%100!=0)||(year%400) == 0) {
					isLeapYear = true;
					if (is2month) {
						loopview_day.setItems(dayList4);
					}
					// The month tests are mutually exclusive, so at most one of them replaces the
					// day list. February is handled only through is2month.
					if (month == 1 || month == 3 || month == 5 || month == 7 || month == 8 || month == 10 || month == 12) {
						loopview_day.setItems(dayList);
					}
					if (month == 4 || month == 6 || month == 9 || month ==11) {
						loopview_day.setItems(dayList2);
					}

					Log.e(TAG, "是闰年。");
				} else {
					isLeapYear = false;
					if (is2month) {
						loopview_day.setItems(dayList3);
					}
					if (month == 1 || month == 3 || month == 5 || month == 7 || month == 8 || month == 10 || month == 12) {
						loopview_day.setItems(dayList);
					}
					if (month == 4 || month == 6 || month == 9 || month ==11) {
						loopview_day.setItems(dayList2);
					}

					Log.e(TAG, "是平年。");
				}
				// A shorter day list may move the wheel, so the day field follows what it shows.
				day = dayIntList.get(loopview_day.getSelectedItem());
			}
		});

		loopview_month.setListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(int index) {
				// The day wheel goes back to its first entry on each month change, and the day field
				// follows the wheel.
				loopview_day.setInitPosition(0);
				// is2month records February, so the year listener can pick the February list when
				// only the year changes afterwards.
				month=monthIntList.get(index);
				if (month==2){
					is2month=true;
				}else{
					is2month=false;
				}
				Log.d("debug", "Item " + index + "=======" + month);

				// The day list follows the month and the leap flag left by the last year choice.
				// Thirty-one-day months get dayList, and April, June, September and November get
				// dayList2.
				if(isLeapYear){
					if (month == 2) {
						loopview_day.setItems(dayList4);
					}
					if (month == 1 || month == 3 || month == 5 || month == 7 || month == 8 || month == 10 || month == 12) {
						loopview_day.setItems(dayList);
					}
					if (month == 4 || month == 6 || month == 9 || month == 11) {
						loopview_day.setItems(dayList2);
					}
				}else{
					if (month == 2) {
						loopview_day.setItems(dayList3);
					}
					if (month == 1 || month == 3 || month == 5 || month == 7 || month == 8 || month == 10 || month == 12) {
						loopview_day.setItems(dayList);
					}
					if (month == 4 || month == 6 || month == 9 || month == 11) {
						loopview_day.setItems(dayList2);
					}
				}
				// dayIntList can serve as the lookup for whichever day list is shown, because
				// every list maps index i to day i + 1; index 27 is day 28 in any of them.
				day = dayIntList.get(loopview_day.getSelectedItem());

			}
		});
		loopview_day.setListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(int index) {
				Log.d(TAG, "Item =======" + index + "dayIntList.size()==" + dayIntList.size() + "dayIntList2.size()==" + dayIntList2.size() + "dayIntList3.size()==" + dayIntList3.size() + "dayIntList4.size()==" + dayIntList4.size());
				day=dayIntList.get(index);
			}
		});

		// Items are set before the initial positions, so each wheel opens on its first entry,
		// matching the field defaults.
		loopview_year.setItems(yearList);

		loopview_month.setItems(monthList);

		loopview_day.setItems(dayList);

		loopview_year.setInitPosition(0);
		loopview_month.setInitPosition(0);
		loopview_day.setInitPosition(0);
		loopview_year.setTextSize(22);
		loopview_month.setTextSize(22);
		loopview_day.setTextSize(22);
		loopview_year.setViewPadding(10, 2, 10, 2);
		loopview_month.setViewPadding(10, 2, 10, 2);
		loopview_day.setViewPadding(10, 2, 10, 2);

		final Button btn_cancel= (Button)viewTime.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				popTime.dismiss();
				time_ll_popup.clearAnimation();
			}
		});
		final Button btn_finish= (Button)viewTime.findViewById(R.id.btn_finish);
		btn_finish.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The parts are joined without zero padding, so 7 March 1996 becomes "1996-3-7".
				// The value goes into myProfile at once but reaches the server only through a
				// later save.
				String birthday=year+"-"+month+"-"+day;
				tv_personal_birthday.setText(birthday);
				myProfile.setBirthday(birthday);
				popTime.dismiss();
				time_ll_popup.clearAnimation();
			}
		});



	}

	/**
	 * Leap flag of the year last chosen on the wheel, read by the month listener.
	 */
	private boolean isLeapYear = false;
	/**
	 * True while February is chosen on the month wheel.
	 */
	private boolean is2month = false;
	/**
	 * Each label list pairs entry by entry with the integer list of the same name.
	 */
	private ArrayList<Integer> yearIntList;
	private ArrayList<String> yearList;
	private ArrayList<Integer> monthIntList;
	private ArrayList<String> monthList;
	private ArrayList<Integer> dayIntList;
	private ArrayList<String> dayList;
	private ArrayList<Integer> dayIntList2;
	private ArrayList<String> dayList2;
	private ArrayList<Integer> dayIntList3;
	private ArrayList<String> dayList3;
	private ArrayList<Integer> dayIntList4;
	private ArrayList<String> dayList4;


	/**
	 * Loads the current profile through a callback. For a non-null profile it fills every widget,
	 * puts the avatar and icons into Bimp.tempSelectBitmap, attaches the grid adapter, prepares
	 * the cached voice clip and hides the waiting overlay. For null it starts a blank PTProfile
	 * and leaves the overlay visible.
	 */
	private void initProfile() {
		PTProfile.getCurrentUserProfile(new PTProfile.GetProfileCallback() {
			@Override
			public void onProfile(PTProfile profile) {
				Log.e(TAG, "getProfileCallback " + profile);
				cachePath= getCacheDir()+"/";

				HubUser user = HubUser.current();
				Log.e(TAG,"initProfile current user="+user);
				if (profile != null) {
					// myProfile is assigned before the radio buttons are checked below, because
					// checking a button fires the group listener, which writes the gender back
					// into myProfile.
					myProfile = profile;
					List<String> userIcon = myProfile.getUserIcon();
					String nickName = myProfile.getNickname();
					myProfile.getGender();
					String birthday = myProfile.getBirthday();
					String description = myProfile.getDescription();
					myProfile.getDesAudioUrl();
					long l = myProfile.getDesAudioDuration();
					String school =  myProfile.getSchool();
					// A major with several entries is joined with spaces. The save press stores
					// the edited text back as a one-entry list, so ["math", "physics"] comes back
					// as ["math physics"].
					String major = myProfile.getMajor() == null ? null : android.text.TextUtils.join(" ", myProfile.getMajor());
					String company =  myProfile.getCompany();
					String jobTitle =  myProfile.getJobTitle();
					String avator =  myProfile.getAvator();
					String timeID = myProfile.getTimeID();

					ischangeUsername = myProfile.ischangeUsername();
					// With isRecommendNumber false, the stored flag is ignored and the recommend
					// number counts as changed.
					ischangeRecommendNumber = isRecommendNumber ? myProfile.ischangeRecommendNumber() : true;

					// Once the recommend number counts as changed, its editable row is hidden and
					// the read-only text is shown. The user number rows follow the same rule
					// below.
					if (ischangeRecommendNumber) {
						rl_recommend_number.setVisibility(View.GONE);
						tv_recommend_number.setVisibility(View.VISIBLE);
					}else{
						rl_recommend_number.setVisibility(View.VISIBLE);
						tv_recommend_number.setVisibility(View.GONE);
					}

					if (ischangeUsername) {
						rl_personal_number.setVisibility(View.GONE);
						tv_personal_number.setVisibility(View.VISIBLE);
					}else{
						rl_personal_number.setVisibility(View.VISIBLE);
						tv_personal_number.setVisibility(View.GONE);
					}
					// Gender 1 checks the man button and 0 checks the woman button; any other
					// value checks neither.
					if (myProfile.getGender() == 1) {
						rb_personal_man.setChecked(true);
					}
					if (myProfile.getGender() == 0) {
						rb_personal_woman.setChecked(true);
					}


					// The avatar enters the grid first, with id 0 and no local path. Its non-null
					// URL marks it as already uploaded, so the save press does not count it in
					// filePhotoNum.
					if (myProfile.getAvator() != null && myProfile.getAvator().length() > 1) {
						PTPhotoInfo ptPhotoInfo = new PTPhotoInfo(0,avator,null);
						Bimp.tempSelectBitmap.add(ptPhotoInfo);
					}
					// Icons follow with ids 1 to n. Without an avatar, the first icon lands at
					// position 0.
					if (myProfile.getUserIcon() != null && myProfile.getUserIcon().size() > 0) {
						for (int i = 0; i < userIcon.size(); i++) {
							PTPhotoInfo ptPhotoInfo = new PTPhotoInfo(i+1,userIcon.get(i),null);
							Bimp.tempSelectBitmap.add(ptPhotoInfo);
						}
                  Log.e(TAG, "Bimp.tempSelectBitmap=" + Bimp.tempSelectBitmap.toString());

                  // Both branches attach an adapter over the same shared list, so the grid is set
                  // up whether or not icons exist.
                  ossAdapter= new OSSImgAdapter(PersonalDataEditActivity.this,Bimp.tempSelectBitmap);
                  noScrollgridview.setAdapter(ossAdapter);
                  ossAdapter.notifyDataSetChanged();
					}else{
					ossAdapter = new OSSImgAdapter(PersonalDataEditActivity.this,Bimp.tempSelectBitmap);
					noScrollgridview.setAdapter(ossAdapter);
					ossAdapter.notifyDataSetChanged();
					}



					if (myProfile.getNickname() != null) {
						et_personal_name.setText(nickName);
					}
					// When the username has already been changed, the read-only number shows
					// timeID; otherwise the editable field starts with userName.
					if (userName != null) {
						if (ischangeUsername) {
							if (timeID != null && timeID.length() > 0) {
								tv_personal_number.setText(timeID);
							}

						} else {
							et_personal_number.setText(userName);
						}
					}
					// The phone is shown only when it is longer than ten characters, such as an
					// eleven-digit number.
					if (myProfile.getPhone() != null&&myProfile.getPhone().length() >10) {
						tv_recommend_number.setText(myProfile.getPhone());
					}

					// A null birthday shows a placeholder label; an empty one leaves the label's
					// text unchanged.
					if (myProfile.getBirthday() == null) {
						tv_personal_birthday.setText("未设置");
					} else  {
						if (!birthday.isEmpty()) {
							tv_personal_birthday.setText(birthday);
						}
					}
					if (myProfile.getDescription() != null) {
						et_description.setText(description);
					}
					if (myProfile.getSchool() != null) {
						et_myself_school.setText(school);
					}
					if (myProfile.getMajor() != null) {
						et_myself_major.setText(major);
					}
					if (myProfile.getCompany() != null) {
						et_myself_company.setText(company);
					}
					if (myProfile.getJobTitle() != null) {
						et_myself_position.setText(jobTitle);
					}

					// A voice intro is restored only when its URL is longer than three characters
					// and its duration is positive. The local name is the URL's last path segment,
					// so a URL ending in "/u.voice.amr" is cached as cacheDir + "/u.voice.amr".
					if (myProfile.getDesAudioUrl() != null&& myProfile.getDesAudioUrl().length() > 3 && myProfile.getDesAudioDuration()>0) {
					String voiceUrl = myProfile.getDesAudioUrl();
					int voiceLength = myProfile.getDesAudioDuration();
					String voiceName = voiceUrl.substring(voiceUrl.lastIndexOf("/") +1);


						String cacheVoicePath = getCacheDir()+"/" + voiceName;

						Log.i(TAG, "cacheVoicePath=" + cacheVoicePath+"  ,voiceName="+voiceName);

						length=voiceLength;
						filePath=cacheVoicePath;
						fileName=voiceName;

						// The clip is fetched into the cache only when that file is not already
						// there. isSuccessVoice then lets the voice button replay it, and makes
						// the next save upload it again.
						if (!isExistsFile(cacheVoicePath)){
							Utils.saveOOSFile(PersonalDataEditActivity.this,fileName,filePath);
						}
						isSuccessVoice=true;
					}
					// The waiting overlay shown by init is hidden only here.
					waiting.setVisibility(View.GONE);

				} else {
					myProfile = new PTProfile();
				}

			}
		});

	}

	/**
	 * Looks up the form views, registers the grid-refresh receiver, wires the click and change
	 * listeners and creates the recorder. It must run before initProfile, whose callback writes
	 * into these views.
	 */
	private void init() {
		rl_personal_number= (RelativeLayout) findViewById(R.id.rl_personal_number);
		tv_personal_number= (TextView) findViewById(R.id.tv_personal_number);
		rl_recommend_number= (RelativeLayout) findViewById(R.id.rl_recommend_number);
		tv_recommend_number = (TextView) findViewById(R.id.tv_recommend_number);

		// The receiver refreshes the photo grid when this action arrives. onDestroy unregisters
		// it, pairing with this registration.
		IntentFilter filter = new IntentFilter("CTtime.broadcast.action");
		registerReceiver(broadcastReceiver, filter);

		userIcons = new ArrayList<>();
		Button btn_personal_voice = (Button) findViewById(R.id.btn_personal_voice);
		btn_personal_voice.setOnClickListener(this);

		RelativeLayout btn_return = (RelativeLayout) findViewById(R.id.btn_return);
		btn_return.setOnClickListener(this);
		sip_init_waiting = (RelativeLayout) findViewById(R.id.sip_init_waiting);
		waiting = (RelativeLayout) findViewById(R.id.waiting);
		// Stays visible until the profile callback hides it.
		waiting.setVisibility(View.VISIBLE);
		tv_personal_birthday = (TextView) findViewById(R.id.tv_personal_birthday);
		tv_personal_birthday.setOnClickListener(this);
		et_personal_name = (EditText) findViewById(R.id.et_personal_name);
		et_personal_number = (EditText) findViewById(R.id.et_personal_number);
		et_description = (EditText) findViewById(R.id.et_description);
		et_recommend_number = (EditText) findViewById(R.id.et_recommend_number);
		tv_character_num = (TextView) findViewById(R.id.tv_character_num);

		// The description is capped at 120 characters, and the watcher shows the current length in
		// tv_character_num, such as "57".
		et_description.setFilters( new InputFilter[]{new InputFilter.LengthFilter(120)});
		et_description.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// setText in initProfile also fires this watcher, so content holds the loaded
				// description as well as later edits. It stays null only when neither happened,
				// and the save then leaves the profile's description alone.
				content=et_description.getText().toString();
				Log.e(TAG, "S=" + s + "  ,start=" + start + "  ,before=" + before + "  ,count=" + content.length());
				if (s != null) {
                    tv_character_num.setText("" + content.length());
                }


			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		et_myself_school = (EditText) findViewById(R.id.et_myself_school);
		et_myself_major = (EditText) findViewById(R.id.et_myself_major);
		et_myself_company = (EditText) findViewById(R.id.et_myself_company);
		et_myself_position = (EditText) findViewById(R.id.et_myself_position);

		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radiogroup_personal);
		rb_personal_man = (RadioButton) findViewById(R.id.rb_personal_man);
		rb_personal_woman = (RadioButton) findViewById(R.id.rb_personal_woman);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// 获取变更后的选中项的ID
				int radioButtonId = group.getCheckedRadioButtonId();
				// Gender is written straight into myProfile: 1 for the man button, 0 for the woman
				// button.
				switch (radioButtonId) {
					case R.id.rb_personal_man:
						Log.e(TAG, "getProfileCallback ====男=====" + +R.id.rb_personal_man);

						myProfile.setGender(1);
						break;
					case R.id.rb_personal_woman:
						Log.e(TAG, "getProfileCallback ====女=====" + +R.id.rb_personal_woman);
						myProfile.setGender(0);
						break;
				}

			}
		});

		Button btn_personal_preserve = (Button) findViewById(R.id.btn_personal_preserve);
		btn_personal_preserve.setOnClickListener(this);
		// micImageHandler is passed to the recorder. Its handleMessage reads msg.what as a sound
		// level, and the same handler also runs the 400 ms time-label loops.
		voiceRecorder = new VoiceRecorder(micImageHandler);

	}


	/**
	 * Refreshes the grid adapter when the registered action arrives, so changes to the shared
	 * photo list made elsewhere show here. It does nothing before the adapter exists.
	 */
	protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (ossAdapter != null) {
				ossAdapter.notifyDataSetChanged();
			}

		}
	};
	/**
	 * Builds a new full-screen popup for the recorder on each call and resets it to the idle
	 * record view. It then wires the mic images and the record button, and slides the popup in,
	 * centred over parentView.
	 */
	private void startRecordVoice() {

		// 该处因为要写自定义内容,所以选择PopupWindow,也可以用AlertDialog/Dialog等等自选

		popVoice = new PopupWindow(getApplicationContext());
		viewVoice = getLayoutInflater().inflate(R.layout.start_record_voice_popupwindows,
				null);

		/**
		 * 初始化PopupWindow视图
		 */
		showVoiceRecordView();
		initVoiceView();
		time_ll_popup2 = (LinearLayout) viewVoice.findViewById(R.id.ll_popup);

		popVoice.setWidth(LayoutParams.MATCH_PARENT);
		popVoice.setHeight(LayoutParams.MATCH_PARENT);
		popVoice.setBackgroundDrawable(new BitmapDrawable());

		popVoice.setFocusable(true);
		popVoice.setOutsideTouchable(true);

		popVoice.setContentView(viewVoice);


		/**
		 * 动画
		 */
		time_ll_popup2.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.activity_translate_in));
		/**
		 * Anchor = 父布局
		 */
		popVoice.showAtLocation(parentView, Gravity.CENTER, 0, 0);

		viewVoice.setFocusable( true );
		viewVoice.setFocusableInTouchMode( true );
		// Back presses on the popup view are consumed with a toast and return true, so the popup
		// stays open; it closes through send or delete.
		viewVoice.setOnKeyListener( new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Log.i( TAG, "onKey        v=" + v + "  ,keyCode=" + keyCode + "  ,event=" + event.toString() );
				if ( keyCode == KeyEvent.KEYCODE_BACK ) {
					Toast.makeText( getApplicationContext(), "按pop返回键", Toast.LENGTH_SHORT ).show();
					return true;
				}

				return false;
			}
		} );
	}



	/**
	 * Resets the popup to its idle state: the record layout and prompt are visible, while the
	 * timer, play controls and action row are hidden.
	 */
	private void showVoiceRecordView() {
		View voice_record_layout = viewVoice.findViewById(R.id.voice_record_layout);
		voice_record_layout.setVisibility(View.VISIBLE);
		View voice_record_top_layout = viewVoice.findViewById(R.id.voice_record_top_layout);
		voice_record_top_layout.setVisibility(View.INVISIBLE);
		View record_play_time = viewVoice.findViewById(R.id.record_play_time);
		record_play_time.setVisibility(View.GONE);
		View btn_press_to_speak = viewVoice.findViewById(R.id.btn_press_to_speak);
		btn_press_to_speak.setVisibility(View.VISIBLE);
		View playing_layout = viewVoice.findViewById(R.id.playing_layout);
		playing_layout.setVisibility(View.INVISIBLE);

		TextView recording_status = (TextView) viewVoice.findViewById(R.id.recording_status);
		recording_status.setVisibility(View.VISIBLE);
		recording_status.setText(R.string.click_recording);

		View playing_action_layout = viewVoice.findViewById(R.id.playing_action_layout);
		playing_action_layout.setVisibility(View.INVISIBLE);
	}


	/**
	 * Hides the record layout, ends the playback progress loop, and stops and drops the current
	 * player.
	 */
	private void hideVoiceRecordView() {
		viewVoice.findViewById(R.id.voice_record_layout).setVisibility(View.GONE);
		stopUpdateRecordPlaying();
		try {
			if (voicePlayManager != null && voicePlayManager.isPlaying()) {
				voicePlayManager.stopPlayVoice();
				voicePlayManager = null;
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

	}

	/**
	 * Null when no playback session exists. The stopPlaying callback clears it, and a play tap
	 * then rebuilds the session.
	 */
	private PTVoicePlayManager voicePlayManager;
	private VoiceRecorder voiceRecorder;
	private Drawable[] micImages;
	private TextView recordingHint;
	private TextView recording_status_ing;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Rolling list of level images for the ten mic bars. The handler appends one per message, and
	 * updateMirVoiceLevel drops the head once the list passes ten entries.
	 */
	private List<Drawable> voiceImgQueue = new ArrayList<Drawable>();
	/**
	 * True while the playback progress loop is running.
	 */
	private boolean isRecordPlaying;
	private List<ImageView> leftMicroLevelViews;
	private List<ImageView> rightMicroLevelViews;
	/**
	 * 语音录制
	 */
	protected void initVoiceView() {

		// The wake lock is made once and reused. The record button acquires it, and the stop tap,
		// a failed start or onDestroy releases it.
		if (wakeLock == null) {
			wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK, "demo");
		}
		recordingHint = (TextView) viewVoice.findViewById(R.id.recording_status);
		recording_status_ing = (TextView) viewVoice.findViewById(R.id.recording_status_ing);

		ImageView buttonPressToSpeak = (ImageView) viewVoice.findViewById(R.id.btn_press_to_speak);

		// Indexed by level 0 to 3, so micImages[level] is the picture for that level.
		micImages = new Drawable[] {
				getResources().getDrawable(R.drawable.sound_wave_icon_04),
				getResources().getDrawable(R.drawable.sound_wave_icon_03),
				getResources().getDrawable(R.drawable.sound_wave_icon_02),
				getResources().getDrawable(R.drawable.sound_wave_icon_01) };
		// Ten level-0 entries fill the queue, so each of the ten bars has an image from the first
		// update.
		for (int qi = 0; qi < 10; qi++) {
			voiceImgQueue.add(micImages[0]);
		}
// continue to start voice recording
		buttonPressToSpeak.setOnClickListener(new ClickToSpeakListen());
	}


	@SuppressLint("HandlerLeak")
	private Handler micImageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int level = 0;
			// msg.what maps to a level: below 2 is 0, 2 to 4 is 1, 5 to 9 is 2, and 10 or above is
			// 3. A value of 7, for example, shows micImages[2].
			if (msg.what < 2) {
				level = 0;
			} else if (msg.what >= 2 && msg.what < 5) {
				level = 1;
			} else if (msg.what >= 5 && msg.what < 10) {
				level = 2;
			} else if (msg.what >= 10) {
				level = 3;
			}
			voiceImgQueue.add(micImages[level]);

			updateMirVoiceLevel();
		}
	};// 麦克风图片动画

	// click event on start to record
	class ClickToSpeakListen implements OnClickListener {
		@Override
		public void onClick(View v) {
			Log.e(TAG, "ClickToSpeakListen isRecording=" + isRecording);
			// A tap starts recording only when none is running; while recording, the progress
			// circle ends it rather than this button.
			if (!isRecording) {
				// Recording needs external storage. Without it, a toast is shown and nothing
				// starts.
				if (!CommonUtils.isExitsSdcard()) {
					Toast.makeText(PersonalDataEditActivity.this, "录制语音需要sdcard支持！", Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					// The wake lock is taken first, and any clip playing through
					// VoicePlayClickListener is stopped before the recorder starts with userName.
					wakeLock.acquire();
					if (VoicePlayClickListener.isPlaying) {
						VoicePlayClickListener.currentPlayListener.stopPlayVoice();
					}
					voiceRecorder.startRecording(null, userName, PersonalDataEditActivity.this.getApplicationContext());
					performStartRecordingEvents();
				} catch (Exception e) {
					e.printStackTrace();
					v.setPressed(false);
					if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
					if (voiceRecorder != null) {
                        voiceRecorder.discardRecording();
                    }
					Toast.makeText(PersonalDataEditActivity.this, R.string.recoding_fail, Toast.LENGTH_SHORT).show();
					stopRecordingEvents();
					showVoiceRecordView();
				}
			}
		}
	}

	/**
	 * Runs once per recording because of the isRecording guard. It switches the popup to the
	 * recording layout, disables the play and pause buttons, starts the timer loop and makes the
	 * progress circle the stop button.
	 */
	private void performStartRecordingEvents() {
		if (!isRecording) {
			isRecording = true;
			recordingHint.setVisibility(View.INVISIBLE);
			recording_status_ing.setVisibility(View.VISIBLE);
			View voice_record_top_layout = viewVoice.findViewById(R.id.voice_record_top_layout);
			voice_record_top_layout.setVisibility(View.VISIBLE);
			View btn_press_to_speak = viewVoice.findViewById(R.id.btn_press_to_speak);
			btn_press_to_speak.setVisibility(View.GONE);
			recordingHint.setVisibility(View.GONE);
			View playing_layout = viewVoice.findViewById(R.id.playing_layout);
			playing_layout.setVisibility(View.VISIBLE);
			View btn_to_pause = viewVoice.findViewById(R.id.btn_to_pause);
			btn_to_pause.setVisibility(View.VISIBLE);
			btn_to_pause.setOnClickListener(null);
			View btn_to_play = viewVoice.findViewById(R.id.btn_to_play);
			btn_to_play.setVisibility(View.INVISIBLE);
			btn_to_play.setOnClickListener(null);
			CircleProgress record_play_circle_progress = (CircleProgress) viewVoice.findViewById(R.id.record_play_circle_progress);
			record_play_circle_progress.setType(0);
			record_play_circle_progress.setmSubCurProgress(0);
			record_play_circle_progress.setShowText(false);

			updateRecordingEvents();

			// 点击进度圈结束录音
			record_play_circle_progress.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.e(TAG, "record_play_circle_progress onClick");

					if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
					stopRecordingEvents();

					try {
						// stopRecoding returns the clip length. Above 0, the clip is kept and
						// played back; -1011 gets its own toast; any other value shows a too-short
						// toast. The last two cases return to the idle view.
						length = voiceRecorder.stopRecoding();
						if (length > 0) {
							filePath = voiceRecorder.getVoiceFilePath();
							// The file name depends only on userName, so every recording by this
							// user is uploaded under the same key.
							fileName = userName + ".voice.amr";
							showRecordPlayingView(length, filePath, fileName);

						} else if (length == -1011) {
							Toast.makeText(getApplicationContext(), "无录音权限", Toast.LENGTH_SHORT)
									.show();
							showVoiceRecordView();
						} else {
							Toast.makeText( getApplicationContext(), "录音时间太短", Toast.LENGTH_SHORT ).show();
							showVoiceRecordView();
						}

					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(PersonalDataEditActivity.this,
								"请检测服务器是否连接", Toast.LENGTH_SHORT).show();
						showVoiceRecordView();
					}
				}
			});
		}
	}

	/**
	 * While isRecording holds, this shows the time since the recorder's start as mm:ss and calls
	 * itself again after 400 ms on micImageHandler. 125000 ms, for example, gives min 2 and sec 5,
	 * shown as "02:05". A negative difference is shown as 00:00.
	 */
	private void updateRecordingEvents() {
		if (isRecording) {

			TextView record_time = (TextView) viewVoice.findViewById(R.id.record_time);
			long duration = System.currentTimeMillis() - voiceRecorder.getStartTime();
			duration = duration < 0 ? 0 : duration;

			long min = duration / OneMinute;
			long sec = (duration % OneMinute) / 1000;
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
				@Override
				public void run() {
					updateRecordingEvents();
				}
			},400);

		}
	}

	/**
	 * Clearing isRecording ends the timer loop at its next run.
	 */
	private void stopRecordingEvents() {
		if (isRecording) {
			isRecording = false;
			viewVoice.findViewById(R.id.voice_record_top_layout).setVisibility(View.INVISIBLE);
		}

	}

	//删除音频
	private void delVoiceData() {
		// Closes the popup and forgets the clip. With isSuccessVoice false, the next save leaves
		// the profile's audio fields as they were.
		showVoiceRecordView();
		popVoice.dismiss();
		time_ll_popup2.clearAnimation();
		isSuccessVoice=false;
		length=0;
		fileName ="";
		filePath="";
	}



	/**
	 * @param filePath
	 * @param length
	 * @param fileName
	 *            显示音频播放
	 */
	private void showRecordPlayingView(final int length, final String filePath, final String fileName) {
		// Switches the popup to playback of the given clip and wires delete, send, play and pause.
		// It then creates a new PTVoicePlayManager and starts playing at once.
		Log.e(TAG, "showRecordPlayingView");
		viewVoice.findViewById(R.id.voice_record_top_layout).setVisibility(View.INVISIBLE);

		recording_status_ing.setVisibility(View.INVISIBLE);

		final View btn_to_pause = viewVoice.findViewById(R.id.btn_to_pause);
		btn_to_pause.setVisibility(View.GONE);

		final View btn_to_play = viewVoice.findViewById(R.id.btn_to_play);
		btn_to_play.setVisibility(View.VISIBLE);

		viewVoice.findViewById(R.id.playing_action_layout).setVisibility(View.VISIBLE);

		TextView record_play_time = (TextView) viewVoice.findViewById(R.id.record_play_time);
		record_play_time.setVisibility(View.VISIBLE);
		record_play_time.setText("");

		CircleProgress record_play_circle_progress = (CircleProgress) viewVoice.findViewById(R.id.record_play_circle_progress);
		record_play_circle_progress.setType(0);
		record_play_circle_progress.setmSubCurProgress(0);


		record_play_circle_progress.setShowText(false);
		//删除
		View record_playing_del = viewVoice.findViewById(R.id.record_playing_del);
		record_playing_del.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (voicePlayManager != null && voicePlayManager.isPlaying()) {
                    voicePlayManager.stopPlayVoice();
                }
				// Delete removes the recorded file and resets the kept clip through delVoiceData.
				voiceRecorder.deleteRecordingFile();
				isRecording = false;
				delVoiceData();

			}
		});
		//发送
		View record_playing_send = viewVoice.findViewById(R.id.record_playing_send);

		record_playing_send.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (voicePlayManager != null && voicePlayManager.isPlaying()) {
                    voicePlayManager.stopPlayVoice();
                }
				Log.d(TAG, "uploadVoiceData(filePath ,fileName,length);   filePath=" + filePath + "     fileName=" + fileName + "    ,length=" + length);
				popVoice.dismiss();
				time_ll_popup2.clearAnimation();
				// Send keeps the clip and clears the profile's audio URL and duration; the save
				// press then fills them from the upload key and the length.
				isSuccessVoice=true;
				myProfile.setDesAudioUrl("");
				myProfile.setDesAudioDuration(0);
			}
		});

		btn_to_play.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no player, because the last playback ended, the view is rebuilt, which
				// makes a new player and starts over. When the player reports playing, resume is
				// called; otherwise playVoice starts the file.
				if (voicePlayManager == null) {
					showRecordPlayingView(length,filePath,fileName);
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

		// The callbacks swap the pause and play buttons and start or end the progress loop.
		// stopPlaying also drops the player, so the next play tap rebuilds it.
		voicePlayManager = new PTVoicePlayManager(this, new PTVoicePlayManager.OnPlayCallback() {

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
		boolean flag = false;
		if (flag) {
			try {
				voicePlayManager.stopPlayVoice();
				voicePlayManager = null;
				Toast.makeText(PersonalDataEditActivity.this, R.string.failed_to_play_recording,
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}

		}
	}



  @Override
  protected void onPause() {
    super.onPause();

  }

	/**
	 * The flag guard keeps a second call from starting a second 400 ms loop.
	 */
	private void startUpdateRecordPlaying() {
		if (!isRecordPlaying) {
			isRecordPlaying = true;
			updateRecordPlaying();
		}
	}

	/**
	 * Only the flag is cleared. The next scheduled run of updateRecordPlaying sees it, resets the
	 * label to 00:00 and the circle to 0, and does not schedule again.
	 */
	private void stopUpdateRecordPlaying() {
		if (isRecordPlaying) {
			isRecordPlaying = false;
		}
	}

	/**
	 * Shows playback progress as a percentage on the circle and as mm:ss on the label, running
	 * again every 400 ms while isRecordPlaying holds. 3000 ms into a 12000 ms clip, for example,
	 * gives 25 and "00:03".
	 */
	private void updateRecordPlaying() {
		TextView record_play_time = (TextView) viewVoice.findViewById(R.id.record_play_time);
		CircleProgress record_play_circle_progress = (CircleProgress) viewVoice.findViewById(R.id.record_play_circle_progress);
		if (!isRecordPlaying) {
			record_play_time.setText("00:00");
			record_play_circle_progress.setmSubCurProgress(0);
		} else {
			long position = voicePlayManager.getPlayingPosition();
			long length = voicePlayManager.getPlayDuration();
			float rate = position * 100.0f / length;
			record_play_circle_progress.setmSubCurProgress((int) rate);
			position = position < 0 ? 0 : position;

			long min = position / OneMinute;
			long sec = (position % OneMinute) / 1000;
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
			record_play_time.setText(sb.toString());

			micImageHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					updateRecordPlaying();
				}
			},400);

		}
	}



	/**
	 * Looks up the ten left and ten right bar views on first use, then paints pair i with queue
	 * entry i, so the two sides mirror each other. Once the queue exceeds ten, its oldest entry is
	 * removed, so 11 entries after a message become 10.
	 */
	private synchronized void updateMirVoiceLevel() {
		if (leftMicroLevelViews == null) {
			leftMicroLevelViews = new ArrayList<ImageView>();
			leftMicroLevelViews.add((ImageView) viewVoice.findViewById(R.id.mic_level_left_0));
			leftMicroLevelViews.add((ImageView) viewVoice.findViewById(R.id.mic_level_left_1));
			leftMicroLevelViews.add((ImageView) viewVoice.findViewById(R.id.mic_level_left_2));
			leftMicroLevelViews.add((ImageView) viewVoice.findViewById(R.id.mic_level_left_3));

			leftMicroLevelViews.add((ImageView) viewVoice.findViewById(R.id.mic_level_left_4));
			leftMicroLevelViews.add((ImageView) viewVoice.findViewById(R.id.mic_level_left_5));
			leftMicroLevelViews.add((ImageView) viewVoice.findViewById(R.id.mic_level_left_6));
			leftMicroLevelViews.add((ImageView) viewVoice.findViewById(R.id.mic_level_left_7));

			leftMicroLevelViews.add((ImageView) viewVoice.findViewById(R.id.mic_level_left_8));
			leftMicroLevelViews.add((ImageView) viewVoice.findViewById(R.id.mic_level_left_9));

		}
		if (rightMicroLevelViews == null) {
			rightMicroLevelViews = new ArrayList<ImageView>();
			rightMicroLevelViews.add((ImageView) viewVoice.findViewById(R.id.mic_level_right_0));
			rightMicroLevelViews.add((ImageView) viewVoice.findViewById(R.id.mic_level_right_1));
			rightMicroLevelViews.add((ImageView) viewVoice.findViewById(R.id.mic_level_right_2));
			rightMicroLevelViews.add((ImageView) viewVoice.findViewById(R.id.mic_level_right_3));

			rightMicroLevelViews.add((ImageView) viewVoice.findViewById(R.id.mic_level_right_4));
			rightMicroLevelViews.add((ImageView) viewVoice.findViewById(R.id.mic_level_right_5));
			rightMicroLevelViews.add((ImageView) viewVoice.findViewById(R.id.mic_level_right_6));
			rightMicroLevelViews.add((ImageView) viewVoice.findViewById(R.id.mic_level_right_7));

			rightMicroLevelViews.add((ImageView) viewVoice.findViewById(R.id.mic_level_right_8));
			rightMicroLevelViews.add((ImageView) viewVoice.findViewById(R.id.mic_level_right_9));
		}


		ImageView imgLeft;
		ImageView imgRight;
		Drawable img;
		for (int i = 0; i < leftMicroLevelViews.size(); i++) {
			img = voiceImgQueue.get(i);
			imgLeft = leftMicroLevelViews.get(i);
			imgLeft.setImageDrawable(img);
			imgRight = rightMicroLevelViews.get(i);
			imgRight.setImageDrawable(img);
		}

		if (voiceImgQueue.size() > 10) {
			voiceImgQueue.remove(0);
		}
	}



	/**
	 * Builds the same camera, album and cancel sheet as initImage, but its album button opens
	 * photoOneAlbum. Calling it replaces pop and ll_popup.
	 */
	private void initIdentityCard() {
		pop = new PopupWindow(PersonalDataEditActivity.this);

		View view = getLayoutInflater().inflate(R.layout.item_popupwindows, null);
		ll_popup= (LinearLayout)view.findViewById(R.id.ll_popup);

		pop.setWidth(LayoutParams.MATCH_PARENT);
		pop.setHeight(LayoutParams.WRAP_CONTENT);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setContentView(view);

		RelativeLayout parent = (RelativeLayout)view.findViewById(R.id.parent);
		Button bt1 = (Button) view.findViewById(R.id.item_popupwindows_camera);
		Button bt2 = (Button) view.findViewById(R.id.item_popupwindows_Photo);
		Button bt3 = (Button) view.findViewById(R.id.item_popupwindows_cancel);
		parent.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
		bt1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				photo();
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
		bt2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				photoOneAlbum();
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
		bt3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
	}

	/**
	 * Reopens the popup straight into playback of the kept clip. isRecording is cleared so that
	 * performStartRecordingEvents runs its setup, then showRecordPlayingView switches to playback.
	 * Nothing happens unless length is positive and both names are longer than one character.
	 */
	private void showSuccessVoice(){
		if (length>0&&filePath.length()>1&&fileName.length()>1) {
			startRecordVoice();
			isRecording = false;
			performStartRecordingEvents();
			showRecordPlayingView(length,filePath,fileName);
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.btn_return:
			finish();
			break;
			case R.id.btn_personal_preserve:

				// The saving overlay stays up until the activity finishes, or until a failed
				// upload, a failed username change or a failed save hides it.
				sip_init_waiting.setVisibility(View.VISIBLE);
				int i;
				// Counts photos whose URL is still null, meaning they were picked locally and must
				// be uploaded, the avatar at position 0 included. uploadData compares successNum
				// against this total to decide when to post the save message. Both counts start again
				// at each press, so a press after a failed upload waits only for its own uploads.
				filePhotoNum = 0;
				successNum = 0;
				for (i = 0; i < Bimp.tempSelectBitmap.size(); i++) {
					if (Bimp.tempSelectBitmap.get(i).getPhotoUrl() == null) {
						filePhotoNum++;
					}
				}
			// A new OSS client is made on each save; the field is read when building URLs here and
			// in the upload callbacks.
			OSSInitialize ossInitialize = new OSSInitialize(this);
			oss = ossInitialize.GetOSS();

				if (et_personal_name.getText() != null) {
					myProfile.setNickname(et_personal_name.getText().toString());
				}
				if (!ischangeUsername) {
					// A recommend number is stored only when it matches isPhoneNumber, a 1
					// followed by ten more digits. Any other entry leaves the stored recommend
					// number unchanged.
					if (et_recommend_number.getText() != null&& isPhoneNumber(et_recommend_number.getText().toString().trim())) {
						myProfile.setRecommendedNumber(et_recommend_number.getText().toString());
						myProfile.setIschangeRecommendNumber(true);
					}
				}
				if (!ischangeUsername) {
					final String personalNumber= et_personal_number.getText().toString().trim();
					// isChange is set before the pattern check. An entry such as "abc-def"
					// therefore fails isNumeric and no request is sent, so ischangeUserSuccess
					// keeps its old value, false on a first press. handlerhandler then shows the
					// retry snackbar instead of saving.
					if (personalNumber != null && personalNumber.length() >=6) {
						if (!personalNumber.equals(userName)) {

							isChange = true;
							boolean isNumeric = isNumeric(personalNumber);
							Log.i(TAG ,"isNumeric :" + isNumeric +"     et_personal_number :"+personalNumber);
							if (isNumeric ) {
							// changeUsername reports back asynchronously. Its callback sets
							// ischangeUserSuccess, error and the profile's username fields, and
							// handlerhandler reads them when the save message arrives; a save
							// message that comes first is held until then.
							ischangingUser = true;
							user.changeUsername(personalNumber, new HubHandler<Void>() {
								@Override
								public void handle(HubResult<Void> hubResult) {
									// Cleared first, so the held save resent below is not held a
									// second time.
									ischangingUser = false;
									if (hubResult.isSuccess()) {
										ischangeUserSuccess = true;
										myProfile.setTimeID(personalNumber);
										myProfile.setIschangeUsername(true);
										myProfile.setUsername(personalNumber);

										Log.i(TAG, "user.changeUsername :"+"修改nsername 成功");
									} else {
										DemoApplication.handleHubException(hubResult.error());
										Log.i(TAG, "user.changeUsername :" + "hubResult.error()     " + hubResult.error());
										ischangeUserSuccess = false;
										// Only the exact server message "'username' exist" selects
										// 403; every other failure gives 404.
										if(hubResult.error().getMessage().equals("'username' exist")) {
											error = 403;//错误码

											Log.i(TAG, "user.changeUsername :" + "修改nsername 失败     " + getString(R.string.username_is_exist));
										} else {
											error = 404;//错误码
											Log.i(TAG, "user.changeUsername :" + "修改nsername 失败     " + getString(R.string.order_again_operate));
										}
									}
									if (heldSave != 0) {
										handlerhandler.sendEmptyMessage(heldSave);
										heldSave = 0;
									}
								}
							});

							}
						}
					}

				}



				// 保存信息
			if (isSuccessVoice) {
				// The URL is computed from the key right away and written into the profile while
				// the upload is still running. Without a usable clip, the audio fields are
				// cleared.
				if (length > 0 && filePath.length() > 2 && fileName.length() > 2) {
					uploadVoiceData(filePath, fileName, length);
					myProfile.setDesAudioUrl(Utils.getUrlFromOSS(oss,Constant.BUCKET,""+ fileName));
					myProfile.setDesAudioDuration(length);
				}else if(isSuccessVoice) {
					myProfile.setDesAudioUrl("");
					myProfile.setDesAudioDuration(0);
				}
			}
			if (content != null) {
				myProfile.setDescription(content);
			}
				if (et_myself_school.getText() != null) {
					myProfile.setSchool(et_myself_school.getText().toString());
				}
				if (et_myself_major.getText() != null) {
					// The major is stored as a one-entry list holding the whole text.
					myProfile.setMajor(java.util.Arrays.asList(et_myself_major.getText().toString()));
				}
				if (et_myself_company.getText() != null) {
					myProfile.setCompany(et_myself_company.getText().toString());
				}
				if (et_myself_position.getText() != null) {
					myProfile.setJobTitle(et_myself_position.getText().toString());
				}
			message  = new Message();

			// With photos, new ones are uploaded and message 1 follows. With an empty list, the
			// avatar and icons are cleared and message 2 is posted after 1500 ms.
			if (Bimp.tempSelectBitmap != null&&Bimp.tempSelectBitmap.size() > 0) {

				// Both lists start empty at each press, so a retry does not duplicate entries.
				fileIcons = new ArrayList<>();
				userIcons = new ArrayList<>();
				if (Bimp.tempSelectBitmap != null) {

					// Position 0 is the avatar. A local pick is compressed and uploaded under
					// userName + ".avator." + its photo id with position 0, and the success
					// callback writes the avatar URL. An existing URL is kept as it is: as the
					// avatar, or as the first icon when the profile has no avatar, since
					// initProfile then lists the icons from position 0.
					if (Bimp.tempSelectBitmap.get(0).getPhotoUrl() == null){
						String path1 = compressedImage(Bimp.tempSelectBitmap.get(0).getPhotoPath(), Bimp.tempSelectBitmap.get(0).getPhotoId());
						fileIcons.add(path1);
						int id1 = Bimp.tempSelectBitmap.get(0).getPhotoId();
						uploadData(path1, userName + ".avator." + id1, 0);
						isAvatorUri = true;

					} else if (myProfile.getAvator() == null || myProfile.getAvator().length() <= 1) {
						userIcons.add(Bimp.tempSelectBitmap.get(0).getPhotoUrl());
					} else {
						myProfile.setAvator(Bimp.tempSelectBitmap.get(0).getPhotoUrl());
					}

					if (Bimp.tempSelectBitmap.size()>1) {
						// New icons are uploaded and their URLs appended by uploadData, while
						// already uploaded icons keep their URL. userIcons starts empty at each
						// press, so a press after a failed save lists each icon once.
						for (i = 1; i < Bimp.tempSelectBitmap.size(); i++) {
							isUserIcons=true;
							if (Bimp.tempSelectBitmap.get(i).getPhotoUrl() == null) {
								PTPhotoInfo items = Bimp.tempSelectBitmap.get(i);
								String PhotoPath = compressedImage(items.getPhotoPath(), items.getPhotoId());
								fileIcons.add(PhotoPath);
								String PhotoName = userName + ".avator." + items.getPhotoId();
								uploadData(PhotoPath, PhotoName, i);

							} else {
								userIcons.add(Bimp.tempSelectBitmap.get(i).getPhotoUrl());
							}
						}
						Log.e(TAG, "userIcons=" + userIcons.toString());
					}

				}

				// With no new photos to upload, no upload callback will post message 1, so it is
				// posted from here after 1500 ms on a worker thread.
				if (filePhotoNum == 0) {

					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(1500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}


							// The message is posted from the worker thread, and handlerhandler
							// handles it on the main thread, where it was created.
							message.what = 1;
							handlerhandler.sendMessage(message);
						}
					}).start();
				}

			}else{
				// No photos means the profile keeps neither an avatar nor icons.
				myProfile.setUserIcon(null);
				myProfile.setAvator(null);
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}


						message.what = 2;
						handlerhandler.sendMessage(message);
					}
				}).start();
			}
				Log.e(TAG, "successNum=" + successNum + ",Bimp.tempSelectBitmap.size()=" + Bimp.tempSelectBitmap.size());





			break;
			case R.id.tv_personal_birthday:

				// The wheels keep their last position between openings, so the popup shows the
				// previous choice.
				time_ll_popup.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.activity_translate_in));
				/**
				 * Anchor = 父布局
				 */
				popTime.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
			break;

			// Without a kept clip, the voice button opens recording; with one, it reopens
			// playback.
			case R.id.btn_personal_voice:
				if (!isSuccessVoice) {
					startRecordVoice();
				}else{
					showSuccessVoice();
				}
				break;
		}
	}

	/**
	 * Created with the activity on the main thread, so save messages from worker threads and
	 * upload callbacks are handled there.
	 */
	Handler handlerhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			HubUser user = HubUser.current();
			Log.e(TAG,"handlerhandler current user="+user);
			if (ischangingUser) {
				heldSave = msg.what;
				return;
			}
			switch (msg.what) {
				// Message 1 follows the photo work. It logs the total size of the compressed
				// files, writes userIcons into the profile, then saves.
				case 1:
					long sum = 0;
				for (int i = 0; i < fileIcons.size(); i++) {
					if ( fileIcons.get(i) != null) {
						long size = (long) FileSizeUtil.getFileOrFilesSize(fileIcons.get(i), 1);
						Log.d(TAG, "文件大小为: " + sum);
						sum += size;
					}

				}
				Log.d(TAG, "文件总大小为: " + sum);
					Log.e(TAG, "userIcons=" + userIcons.toString());
					myProfile.setUserIcon(userIcons );
				// When the user number was changed, the save goes ahead only if changeUsername
				// succeeded. A failure hides the overlay and shows the name-exists or retry
				// snackbar, chosen by error.
				if (isChange) {
					if (ischangeUserSuccess) {
						// On success, the activity returns RESULT_OK and finishes. On failure, the
						// overlay is hidden and a retry snackbar is shown, so the user can press
						// save again.
						myProfile.save(new PTProfile.SaveProfileCallback() {
							@Override
							public void onSaved(boolean success) {
								Log.e(TAG, "是否保存成功" + success);
								if (success) {
									PersonalDataEditActivity.this.setResult(RESULT_OK);
									PersonalDataEditActivity.this.finish();
								} else {
									sip_init_waiting.setVisibility(View.GONE);
									ToastUtil.showSnackbar(getString(R.string.order_again_operate), parentView);
								}
							}

						}, false);
					} else {
						sip_init_waiting.setVisibility(View.GONE);
						if (error == 403) {
							ToastUtil.showSnackbar(getString(R.string.username_number_is_exist), parentView);
						}else{
							ToastUtil.showSnackbar(getString(R.string.order_again_operate), parentView);
						}
					}
				} else {

					myProfile.save(new PTProfile.SaveProfileCallback() {
						@Override
						public void onSaved(boolean success) {
							Log.e(TAG, "是否保存成功" + success);
							if (success) {
								PersonalDataEditActivity.this.setResult(RESULT_OK);
								PersonalDataEditActivity.this.finish();
							} else {
								sip_init_waiting.setVisibility( View.GONE );
								ToastUtil.showSnackbar(getString(R.string.order_again_operate), parentView);
							}
						}

					}, false);
				}

					break;
				// Message 2 comes when the grid is empty, with avatar and icons already cleared by
				// the save press. It follows the same rules as message 1 but uses
				// username_is_exist for code 403.
				case 2:
					if (isChange) {
						if (ischangeUserSuccess) {
							myProfile.save(new PTProfile.SaveProfileCallback() {
								@Override
								public void onSaved(boolean success) {
									Log.e(TAG, "是否保存成功" + success);
									if (success) {
										PersonalDataEditActivity.this.setResult(RESULT_OK);
										PersonalDataEditActivity.this.finish();
									} else {
										sip_init_waiting.setVisibility( View.GONE );
										ToastUtil.showSnackbar(getString(R.string.order_again_operate), parentView);
									}
								}

							}, false);
						} else {
							sip_init_waiting.setVisibility( View.GONE );
							if (error == 403) {
								ToastUtil.showSnackbar(getString(R.string.username_is_exist), parentView);
							}else{
								ToastUtil.showSnackbar(getString(R.string.order_again_operate), parentView);
							}
						}
					} else {

						myProfile.save(new PTProfile.SaveProfileCallback() {
							@Override
							public void onSaved(boolean success) {
								Log.e(TAG, "是否保存成功" + success);
								if (success) {
									PersonalDataEditActivity.this.setResult(RESULT_OK);
									PersonalDataEditActivity.this.finish();
								} else {
									sip_init_waiting.setVisibility( View.GONE );
									ToastUtil.showSnackbar(getString(R.string.order_again_operate), parentView);
								}
							}

						}, false);
					}

					break;


			}
		}
	};

	/**
	 * Accepts exactly eleven digits starting with 1; twelve digits, or a leading 2, fail.
	 */
	public static boolean isPhoneNumber(String mobiles) {
		Pattern p = Pattern.compile("^(1)\\d{10}$");
		Matcher m = p.matcher(mobiles);
		Log.e(TAG,m.matches()+"---");
		return m.matches();
	}

	// 判断是否为6到16位字母数字组成的用户名
	public boolean isNumeric(String str){
		// Matches 6 to 16 letters, digits or underscores. "user_01" passes; "abc12" (five
		// characters) and "abc-def" fail.
		Pattern pattern = Pattern.compile("^[\\da-zA-Z0-9_]{6,16}$");
		Matcher isNum = pattern.matcher(str);
		return isNum.matches();
	}

	/**
	 * Builds the camera, album and cancel sheet and the photo grid's click handling. A tap on the
	 * cell just past the last photo opens the sheet; a tap on a photo opens GalleryActivity at
	 * that index.
	 */
	private void initImage() {
		pop = new PopupWindow(PersonalDataEditActivity.this);

		View view = getLayoutInflater().inflate(R.layout.item_popupwindows, null);
		ll_popup= (LinearLayout)view.findViewById(R.id.ll_popup);

		pop.setWidth(LayoutParams.MATCH_PARENT);
		pop.setHeight(LayoutParams.WRAP_CONTENT);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setContentView(view);

		RelativeLayout parent = (RelativeLayout)view.findViewById(R.id.parent);
		Button bt1 = (Button) view.findViewById(R.id.item_popupwindows_camera);
		Button bt2 = (Button) view.findViewById(R.id.item_popupwindows_Photo);
		Button bt3 = (Button) view.findViewById(R.id.item_popupwindows_cancel);
		parent.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
		bt1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				photo();
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
		bt2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				photoAlbum();
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
		bt3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
		// noScrollgridview must be set before the profile callback attaches its adapter, which is
		// why onCreate calls this before initProfile.
		noScrollgridview = (GridView) findViewById(R.id.noScrollgridview);
		noScrollgridview.setSelector(new ColorDrawable(Color.TRANSPARENT));

		noScrollgridview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				Log.i(TAG, "AdapterView<?>=" + parent.toString() + "   ,View" + view.toString() + "   ,position=" + position + "   ,id=" + id);
				if (position == Bimp.tempSelectBitmap.size()) {
					// startGallery runs before the sheet shows, so functionConfig holds the
					// current pick limit when the camera or album button uses it.
					startGallery();
					ll_popup.startAnimation(AnimationUtils.loadAnimation(PersonalDataEditActivity.this,
							R.anim.activity_translate_in));
					/**
					 * Anchor = 父布局
					 */
					pop.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
				}else {
					// GalleryActivity receives "position" set to "1" and the tapped index under
					// "ID".
					Intent intent = new Intent(PersonalDataEditActivity.this, GalleryActivity.class);
					intent.putExtra("position", "1");
					intent.putExtra("ID", position);
					startActivity(intent);
				}
			}
		});


	}
	//图库
	private void photoAlbum() {
		if (Bimp.tempSelectBitmap.size()>0) {

		}
		// Opens multi-pick with the limit set by startGallery.
		GalleryFinal.openGalleryMuti(1001, functionConfig, mOnHanlderResultCallback);
	}

	//单选图库
	private void photoOneAlbum() {

		// On the Android 6 path, the camera permission is checked first. If it is missing, it is
		// requested with code 1001, and onRequestPermissionsResult opens single pick once it is
		// granted; if it is already granted, multi-pick opens directly. Other versions open single
		// pick.
		if(DemoApplication.isAndroid6) {
			try {
				int hasWriteContactsPermission = checkSelfPermission(Manifest.permission.CAMERA);
				if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{Manifest.permission.CAMERA}, 1001);
				} else {
					GalleryFinal.openGalleryMuti(1001, functionConfig, mOnHanlderResultCallback);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_SHORT).show();
			}

		} else{
					//调用GalleryFinal
					GalleryFinal.openGallerySingle(1001, functionConfig, mOnHanlderResultCallback);
		}
	}

	//结果回调
	private GalleryFinal.OnHanlderResultCallback mOnHanlderResultCallback = new GalleryFinal.OnHanlderResultCallback() {
		// Each picked photo joins the shared list with a null URL and its local path, so the next
		// save compresses and uploads it. The grid adapter set by the profile callback is then
		// refreshed.
		@Override
		public void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList) {
			initImageLoader(PersonalDataEditActivity.this);

			if (resultList != null) {
			Log.i(TAG, resultList.toString());

				for (int i = 0; i < resultList.size(); i++) {
					PhotoInfo photoInfo = resultList.get(i);
					PTPhotoInfo ptPhotoInfo = new PTPhotoInfo(photoInfo.getPhotoId(), null, photoInfo.getPhotoPath());
					Bimp.tempSelectBitmap.add(ptPhotoInfo);
				}

				Log.e(TAG, Bimp.tempSelectBitmap.toString());
				ossAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onHanlderFailure(int requestCode, String errorMsg) {
			Toast.makeText(PersonalDataEditActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
		}
	};

	//调用照相机
	private void photo() {
		// Same permission flow as photoOneAlbum, using code 1000 and leading to the camera.
		if(DemoApplication.isAndroid6) {
			try {
				int hasWriteContactsPermission = checkSelfPermission(Manifest.permission.CAMERA);
				if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{Manifest.permission.CAMERA}, 1000);
				} else {
					GalleryFinal.openCamera(1000, functionConfig, mOnHanlderResultCallback);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_SHORT).show();
			}

		} else{
					//调用GalleryFinal
					GalleryFinal.openCamera(1000, functionConfig, mOnHanlderResultCallback);
		}
	}

  /**
   * Code 1000 opens the camera and code 1001 opens single pick, each only when the first result is
   * granted.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1000:
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          GalleryFinal.openCamera(1000, functionConfig, mOnHanlderResultCallback);
        }
        break;
      case 1001:
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          GalleryFinal.openGallerySingle(1001, functionConfig, mOnHanlderResultCallback);
        }
        break;
      default:
        break;
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

	//GallertFinal 配置
	private void startGallery() {
		// Configures GalleryFinal for this screen with a pick limit of 5 minus the photos already
		// listed, so 3 listed photos allow 2 more. Edit, crop replacing the source, camera and
		// preview are enabled. It then initialises GalleryFinal, the image loader and Fresco.
		themeConfig = ThemeConfig.DEFAULT;

		FunctionConfig.Builder functionConfigBuilder = new FunctionConfig.Builder();
		ImageLoader imageLoader = new PicassoImageLoader();
		PauseOnScrollListener pauseOnScrollListener = new PicassoPauseOnScrollListener(false ,true);

		if (Bimp.tempSelectBitmap.size()> 0 || Bimp.tempSelectBitmap != null) {
			tMaxSize  = 5 - Bimp.tempSelectBitmap.size();
		}

		functionConfigBuilder.setMutiSelectMaxSize(tMaxSize);
		functionConfigBuilder.setEnableEdit(true);
		functionConfigBuilder.setEnableCrop(true);

		functionConfigBuilder.setCropReplaceSource(true);
		functionConfigBuilder.setEnableCamera(true);
		functionConfigBuilder.setEnablePreview(true);
		functionConfig = functionConfigBuilder.build();

		//配置imageloader
		CoreConfig coreConfig = new CoreConfig.Builder(PersonalDataEditActivity.this, imageLoader, themeConfig)
				.setFunctionConfig(functionConfig)
				.setPauseOnScrollListener(pauseOnScrollListener)
				.setNoAnimcation(false)
				.build();
		GalleryFinal.init(coreConfig);

		//初始化
		initImageLoader(PersonalDataEditActivity.this);
		initFresco();
	}

	/**
	 * Sets up a 50 MB disk cache with MD5 file names and LIFO ordering, so the newest requests
	 * load first, on threads two below normal priority.
	 */
	private void initImageLoader(Context context) {
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
		config.threadPriority(Thread.NORM_PRIORITY - 2);
		config.denyCacheImageMultipleSizesInMemory();
		config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		config.diskCacheSize(50 * 1024 * 1024); // 50 Mb
		config.tasksProcessingOrder(QueueProcessingType.LIFO);
		config.writeDebugLogs();

		com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config.build());
	}

	private void initFresco() {
		//初始化图片控件Freso
		ImagePipelineConfig config = ImagePipelineConfig
				.newBuilder(PersonalDataEditActivity.this)
				.setBitmapsConfig(Bitmap.Config.ARGB_8888)
				.build();
		Fresco.initialize(PersonalDataEditActivity.this, config);
	}
	private void cleanCache() {
		GalleryFinal.cleanCacheFile();
		Toast.makeText(PersonalDataEditActivity.this, "清理成功(Clear success)", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Joins the photo directory with a name, so "a.jpg" becomes File_Directory_Path + "a.jpg".
	 */
	public static String getFilePath(String fileName) {
		return File_Directory_Path + fileName;
	}

	/**
	 * Needs mounted external storage, then creates the grandparent and then the parent directory
	 * of the path. Any step that fails shows a toast and returns false.
	 */
	private boolean prepareFilePath(String filePath) {
		boolean isPrepared = true;

		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, R.string.sd_card_is_not_available,
					Toast.LENGTH_LONG).show();
			isPrepared = false;
		} else {
			File mCurrentPhotoFile = new File(filePath);
			File directory = mCurrentPhotoFile.getParentFile()
					.getParentFile();

			if (!directory.exists() && !directory.mkdirs()) {
				Toast.makeText(this, R.string.photo_path_fail_to_create,
						Toast.LENGTH_LONG).show();
				isPrepared = false;
			} else {
				directory = mCurrentPhotoFile.getParentFile();
				if (!directory.exists() && !directory.mkdirs()) {
					Toast.makeText(this, R.string.photo_path_fail_to_create,
							Toast.LENGTH_LONG).show();
					isPrepared = false;
				}
			}
		}

		return isPrepared;
	}

	/**
	 * Any exception counts as the file not existing.
	 */
	public boolean isExistsFile(String cachePath){
		boolean result=false;
		try{
			File f=new File(cachePath);
			if(f.exists()){
				result=true;
			}
		}
		catch (Exception e) {
		}
		return result;
	}

  /**
   * Uploads the clip under voiceName. Success only logs, since the save press has already written
   * the URL into the profile.
   */
  private void uploadVoiceData(String voicePath,final String voiceName,int length) {

    OSSProgressCallback<PutObjectRequest> progressCallback = new OSSProgressCallback<PutObjectRequest>() {
      @Override
      public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
        Log.d(TAG, "PutObject" + "-----------currentSize: " + currentSize + " totalSize: " + totalSize);
      }
    };
    Utils.ossAsyncPutObject(PersonalDataEditActivity.this, voiceName, voicePath, progressCallback, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
      @Override
      public void onSuccess(PutObjectRequest putObjectRequest, PutObjectResult putObjectResult) {
        // 上传成功
        String url =Utils.getUrlFromOSS(oss,Constant.BUCKET,""+voiceName);
        Log.d(TAG, "上传声音成功" + "   putObjectRequest=" + putObjectRequest.toString() + "    ,url=" + url);
      }

      @Override
      public void onFailure(PutObjectRequest putObjectRequest, ClientException e, ServiceException e1) {
        // Called on the upload's thread, so the toast is shown on the UI thread.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(PersonalDataEditActivity.this, R.string.failed_to_save_doc_to_server, Toast.LENGTH_SHORT).show();
          }
        });
      }
    });
  }


  /**
   * Uploads one compressed photo under photoName. On success, position 0 sets the avatar URL and
   * higher positions append to userIcons, so kept URLs come first and uploaded ones follow in
   * completion order. When successNum reaches filePhotoNum, message 1 is posted after 1000 ms.
   */
  private void uploadData(String photoPath,final String photoName,final int position) {

        OSSProgressCallback<PutObjectRequest> progressCallback = new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                Log.d(TAG, "PutObject" + "-----------currentSize: " + currentSize + " totalSize: " + totalSize);
            }
        };
    Utils.ossAsyncPutObject(PersonalDataEditActivity.this, photoName, photoPath, progressCallback, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
			@Override
			public void onSuccess(PutObjectRequest putObjectRequest, PutObjectResult putObjectResult) {
				// 上传成功
				Log.d(TAG,"putObjectRequest="+putObjectRequest.toString()+"    ,putObjectResult="+putObjectResult.toString());
				String url =Utils.getUrlFromOSS(oss,Constant.BUCKET,""+photoName);


              if (position ==0) {
                myProfile.setAvator(url);
              }
              if (position>0){
                userIcons.add(url);
              }
				successNum++;
				// A new avatar plus two new icons, for example, make filePhotoNum 3; the third
				// success makes successNum 3 and posts the save.
				if (successNum==filePhotoNum) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							message.what = 1;
							handlerhandler.sendMessage(message);
						}
					}).start();
					Log.d(TAG, "userIcons=" + userIcons.toString());

				}
				Log.d(TAG, "upload pic to oss onSuccess!" + " filePhotoNum=" + filePhotoNum + ", successNum=" + successNum + "\n" + url);
			}

			@Override
			public void onFailure(PutObjectRequest putObjectRequest, final ClientException e, final ServiceException e1) {
				// Called on the upload's thread. Nothing is saved, and the overlay is hidden so the
				// user can save again.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(PersonalDataEditActivity.this, R.string.failed_to_save_doc_to_server, Toast.LENGTH_SHORT).show();
						sip_init_waiting.setVisibility(View.GONE);
					}
				});
			}
		});
    }

	/**
	 * Downloads the object at key into filePath; both outcomes are only logged.
	 */
	public void saveOOSImage(String key,String filePath){

		Utils.ossAsyncGetObject(this, key, filePath, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
			@Override
			public void onSuccess(GetObjectRequest getObjectRequest, GetObjectResult getObjectResult) {

				Log.e(TAG,"oos保存本地  onSuccess________getObjectRequest1="+getObjectRequest.toString()+"    ,getObjectResult2="+getObjectResult.toString());

			}

			@Override
			public void onFailure(GetObjectRequest getObjectRequest, ClientException e, ServiceException e1) {
				Log.e(TAG,"oos保存本地 onFailure________getObjectRequest="+getObjectRequest.toString()+"    ,e="+e+"    ,e1="+e1);

			}
		});

	}

	/**
	 * Shrinks the photo with PictureUtil and writes it as a JPEG at quality 76 to cachePath +
	 * userName + ".avator." + id + ".jpg", so id 2 gives "<cache><user>.avator.2.jpg". It returns
	 * that path even when an exception during the write was logged.
	 */
	public String compressedImage(String photoPath,int id) {
		Bitmap bm = null;
		try {
			bm = PictureUtil.getSmallBitmap(photoPath);
			FileOutputStream fos = new FileOutputStream(new File(cachePath + userName + ".avator."+id+".jpg"));

			bm.compress(Bitmap.CompressFormat.JPEG, 76, fos);
			fos.flush();
			fos.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		prepareFilePath(cachePath + userName + ".avator."+id+".jpg");
		File file3 = new File(cachePath + userName + ".avator."+id+".jpg");
		Log.i(TAG, "文件路径为=" + file3.getPath());
		return file3.getPath();
	}

	/**
	 * Copies oldPath to newPath in 2048-byte chunks when the source exists; any error is logged.
	 */
	public void copyFile(String oldPath, String newPath) {
		try {
			int bytesum = 0;
			int byteread = 0;
			File oldfile = new File(oldPath);
			if (oldfile.exists()) { //文件存在时
				InputStream inStream = new FileInputStream(oldPath); //读入原文件
				FileOutputStream fs = new FileOutputStream(newPath);
				byte[] buffer = new byte[2048];
				while ((byteread = inStream.read(buffer)) != -1) {
					bytesum += byteread; //字节数 文件大小
					System.out.println(bytesum);
					fs.write(buffer, 0, byteread);
				}
				inStream.close();
				fs.close();
			}
		} catch (Exception e) {
			Log.i(TAG, "复制单个文件操作出错");
			e.printStackTrace();

		}

	}

	/**
	 * Returns "" for null and null for any other input. Its String parameter keeps it apart from
	 * Activity.getString(int), so getString(R.string.x) calls elsewhere still read resources.
	 */
	public String getString(String s) {
		String path = null;
		if (s == null) {
            return "";
        }
		for (int i = s.length() - 1; i > 0; i--) {
			s.charAt(i);
		}
		return path;
	}


	/**
	 * Compresses one photo, builds its key, then passes path, key and grid position on to
	 * uploadData. params[0] carries ((path, id), position).
	 */
	private class PreserveTask extends AsyncTask<Pair<Pair<String, Integer>, Integer> ,Void ,Pair<Pair<String, String>, Integer>> {

		@Override
		protected Pair<Pair<String, String>, Integer> doInBackground(Pair<Pair<String, Integer>, Integer> ... params) {
			String path1 = compressedImage(params[0].first.first,params[0].first.second);
			fileIcons.add(path1);

			String photoName = userName + ".avator." + String.valueOf(params[0].first.second);
			return Pair.create(Pair.create(path1,photoName),params[0].second);
		}

		@Override
		protected void onPostExecute(Pair<Pair<String, String>, Integer> pairIntegerPair) {
			super.onPostExecute(pairIntegerPair);
			uploadData(pairIntegerPair.first.first,pairIntegerPair.first.second,pairIntegerPair.second);
		}
	}

	/**
	 * Releases the wake lock, stops other playback and any running recording, and unregisters the
	 * receiver. It then clears the shared photo list, so the next screen starts empty, and
	 * broadcasts action before the base teardown.
	 */
	@Override
	protected void onDestroy() {
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
                wakeLock.release();
            }
		}
		if (VoicePlayClickListener.isPlaying && VoicePlayClickListener.currentPlayListener != null) {
			// 停止语音播放
			VoicePlayClickListener.currentPlayListener.stopPlayVoice();
		}
		try {
			if (voiceRecorder.isRecording()) {
				voiceRecorder.discardRecording();
			}
		} catch (Exception e) {
		}

		this.unregisterReceiver(broadcastReceiver);
		Bimp.tempSelectBitmap .clear();
		Intent intent = new Intent(action);
		intent.putExtra("data","yes i am data");
		PersonalDataEditActivity.this.sendBroadcast(intent);
		super.onDestroy();
	}

	/**
	 * Grid adapter over the shared photo list, showing up to five photos plus an add cell.
	 */
	public class GridAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		/**
		 * -1 means no cell is selected.
		 */
		private int selectedPosition = -1;
		private boolean shape;

		public GridAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		public boolean isShape() {
			return shape;
		}
		public void setShape(boolean shape) {
			this.shape = shape;
		}
		public int getCount() {

			// One cell per photo plus the add cell until five photos are listed, so 3 photos give
			// 4 cells and 5 photos give 5.
			return (Bimp.tempSelectBitmap.size() ==5 ? 5: Bimp.tempSelectBitmap.size() + 1);

		}
		public Object getItem(int arg0) {
			return null;
		}
		public long getItemId(int arg0) {
			return 0;
		}
		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}
		public int getSelectedPosition() {
			return selectedPosition;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = inflater.inflate(R.layout.item_published_grida, parent, false);
			CircleImageView image = (CircleImageView) view.findViewById(R.id.item_grida_image);
			if (position == Bimp.tempSelectBitmap.size()) {
				Picasso.with(PersonalDataEditActivity.this).load(R.drawable.my_personal_img_add).into(image);
				if (position == 5) {
                    image.setVisibility(View.GONE);
                }
			} else {

				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.showImageOnFail(R.drawable.my_login_img_default)
						.showImageForEmptyUri(R.drawable.my_login_img_default)
						.showImageOnLoading(R.drawable.my_login_img_default).build();
				PTPhotoInfo photoInfo = Bimp.tempSelectBitmap.get(position);
				com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("file://" + photoInfo.getPhotoPath(), image, options);

			}
			return view;
		}

	}
}

/*
 * Shows one user's profile page. onCreate reads the target user name and a relation code from the
 * launching intent, builds the views, then starts separate asynchronous loads for the profile, the
 * users that person follows, and the identity-verification status; each callback fills its own
 * part of the screen. The profile callback fills the photo flipper, voice intro, time-service rows
 * and text fields, then starts a background thread that fetches the same photos through Picasso
 * and caches them. A loading overlay stays up until the follow-list callback or a failed profile
 * load hides it. The follow buttons open a confirmation popup that follows or unfollows the user,
 * then flips local flags so the next tap offers the opposite action; scrolling cross-fades the two
 * header bars.
 */
package com.cyridor.app.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.commit451.nativestackblur.NativeStackBlur;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.squareup.picasso.Picasso;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.activity.message.ChatActivity;
import com.cyridor.app.fx.others.FriendBean;
import com.cyridor.app.manager.PTContactManager;
import com.cyridor.app.manager.PTVoicePlayManager;
import com.cyridor.app.model.PTIdentityAuthentication;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.model.PTProjects;
import com.cyridor.app.model.PTServiceImage;
import com.cyridor.app.model.PTTimeService;
import com.cyridor.app.model.PTWorks;
import com.cyridor.app.ui.time.BuyTimeServiceActivity;
import com.cyridor.app.ui.time.TimeServiceActivity;
import com.cyridor.app.utils.PTAsyncImageLoader;
import com.cyridor.app.widget.CircleProgressBar;
import com.cyridor.app.widget.ObservableScrollView;
import com.cyridor.app.widget.ScrollViewListener;
import com.cyridor.app.widget.cameraview.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The activity is the click listener for the back, "more" and follow layouts wired in initView,
 * and the scroll listener of the ObservableScrollView that drives the header fade.
 */
public class UserInfoDetails2Activity extends Activity implements OnClickListener,ScrollViewListener {
	/**
	 * Log tag taken from the runtime class name, so each subclass would log under its own name.
	 */
	private String TAG = getClass().getSimpleName();

	/**
	 * showRecordPlayingView creates a fresh one on every play tap, and its stopPlaying callback
	 * sets it back to null. It is null before the first play and after playback ends.
	 */
	private PTVoicePlayManager voicePlayManager;
	private ObservableScrollView scrollView;
	/**
	 * layout_action and layout_action2 are the two header bars that onScrollChanged cross-fades;
	 * layout_loading is the overlay shown until data arrives.
	 */
	private RelativeLayout layout_action, layout_action2,layout_loading;
	private LinearLayout layout_back1, layout_back2, layout_gz1, layout_gz2,
			layout_evaluate, layout_time_service;

	private RelativeLayout main_view;

	private ViewPager viewPager_follow;

	private CircleProgressBar circleProgressBar;

	private TextView textView_skill, textView_position, textView_workhistory_more,
			textView_projecthistory_more, textView_comment_more, textView_uname,
			textView_age, textView_introduce,textView_auth, textView_edu, textView_interest,
			textView_impression, textView_credit, textView_speciality, textView_price,
			textView_evaluate_num, textView_work_num, textView_company,
			textView_job, textView_work_time, textView_work_content,textView_distance,
			textView_project_num, textView_project, textView_project_time,
			textView_project_content, textView_action_title;
	private ImageView imageView_logo_bg,imageView_logo, imageView_sex, imageView_user_pic,
			imageView_voice, imageView_gz_1, imageView_gz_2,imageview_follow_btn;
	private LinearLayout layout_top_work, layout_top_project;
	private View view_line_5;

	private RelativeLayout layout_work_content, layout_project_content;

	private int current_item = 0;
	private ViewFlipper viewFlipper_logo;
	/**
	 * One loader serves every image request on the page: the avatar, flipper photos, time-service
	 * thumbnails and follow cards.
	 */
	private PTAsyncImageLoader loader = new PTAsyncImageLoader();

	private String userName,nickName;
	/**
	 * Relation code from the intent: 1000 friend, 1001 someone the current user follows, 1002
	 * someone following the current user, 1003 no relation, matching the labels in updateData. It
	 * is never reassigned after onCreate; the flags below carry the toggled state.
	 */
	private int relation;
	/**
	 * Set by initData. initWork, initProject and the history buttons in onClick all read it, so
	 * they depend on the profile having loaded.
	 */
	private PTProfile myProfile;

	/**
	 * The what value that myThread sets on its message before posting it to myHandler.
	 */
	protected static final int GUIUPDATEIDENTIFIER = 0x101;
	/**
	 * Created as a field on the main thread, so messages posted from myThread are handled on that
	 * thread.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case GUIUPDATEIDENTIFIER:

				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Photo URLs for the header: the avatar first, then the user icons. Positions match the
	 * flipper pages and the index passed to imageBrower, and myThread blurs only position 0.
	 */
	private ArrayList<String> images;
	/**
	 * Prebuilt follow cards; initFollowsView replaces this list and hands it to MyPagerAdapter.
	 */
	private ArrayList<View> arr_view = new ArrayList<View>();
	/**
	 * Fetched in updateData just before each follow or unfollow call.
	 */
	private PTContactManager contactManager;
	/**
	 * All four flags start true and are flipped only by updateData's success callbacks. The
	 * follow-button listeners read the flag that matches relation to choose between the first
	 * action and its reverse.
	 */
	private boolean isNoRelation = true;
	private boolean isFriend = true;
	private boolean isUnFollowing = true;
	private boolean isUnFollower = true;
	/**
	 * fileName, filePath and length describe the cached voice intro. initData sets them, and the
	 * voice button checks them before playing.
	 */
	private String fileName;
	private String filePath;
	private int length;

	/**
	 * Order matters: initView must run first, because every later step and all their callbacks
	 * write to the views it looks up. The intent must carry extras, since getExtras() is
	 * dereferenced directly.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.userinfo_details2);

		userName = this.getIntent().getExtras().getString("user_name"); // 用户ID
		// A missing relation extra is treated as 1003, no relation.
		relation = getIntent().getIntExtra("relation", 1003);
		initView();
		initProfile();
		initFollowsView(userName);
		initAuth();
	}

	@SuppressLint("NewApi")
	private void initView() {
		// The overlay and progress bar are made visible here. Only the follow-list callback or a
		// failed profile load hides them again.
		layout_loading = (RelativeLayout) findViewById(R.id.sip_init_waiting);

		circleProgressBar = (CircleProgressBar) findViewById(R.id.userinfo_details1_process);
		circleProgressBar.setColorSchemeResources(
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		circleProgressBar.setVisibility(View.VISIBLE);
		layout_loading.setVisibility(View.VISIBLE);
		scrollView = (ObservableScrollView) findViewById(R.id.userinfo_details2_scrollview);

		layout_action = (RelativeLayout) findViewById(R.id.userinfo_details2_action_bg);
		layout_action2 = (RelativeLayout) findViewById(R.id.userinfo_details2_action_bg2);
		// The page starts fully on the first header bar; onScrollChanged shifts alpha toward the
		// second as the page scrolls.
		layout_action.setAlpha(1);
		layout_action2.setAlpha(0);
		layout_back1 = (LinearLayout) findViewById(R.id.userinfo_details2_back_layout);
		layout_back2 = (LinearLayout) findViewById(R.id.userinfo_details2_back_layout2);

		layout_gz1 = (LinearLayout) findViewById(R.id.userinfo_details2_likes_layout);
		layout_gz2 = (LinearLayout) findViewById(R.id.userinfo_details2_likes_layout2);
		layout_back1.setOnClickListener(this);
		layout_back2.setOnClickListener(this);
		layout_gz1.setOnClickListener(this);
		layout_gz2.setOnClickListener(this);
		textView_skill = (TextView) findViewById(R.id.userinfo_details2_skill_text);
		textView_position = (TextView) findViewById(R.id.userinfo_details2_position_text);

		layout_evaluate = (LinearLayout) findViewById(R.id.userinfo_details2_evaluate_list);
		// Two evaluation rows are inflated with no data bound to them; initEvaluate inflates the
		// same layout again if it is called.
		for (int i = 0; i < 2; i++) {
			LayoutInflater layoutInflater = LayoutInflater
					.from(getApplicationContext());
			View view = layoutInflater.inflate(
					R.layout.userinfo_details_evaluate_list_item, null);
			layout_evaluate.addView(view);
		}
		scrollView.setScrollViewListener(this);
		textView_workhistory_more = (TextView) findViewById(R.id.userinfo_details2_work_history_more_btn);
		textView_projecthistory_more = (TextView) findViewById(R.id.userinfo_details2_project_history_more_btn);
		textView_projecthistory_more.setOnClickListener(this);
		textView_workhistory_more.setOnClickListener(this);
		textView_comment_more = (TextView) findViewById(R.id.userinfo_details2_evaluate_more_btn);
		textView_comment_more.setOnClickListener(this);
		textView_uname = (TextView) findViewById(R.id.userinfo_details2_name);
		imageView_logo = (ImageView) findViewById(R.id.userinfo_details2_logo);
		imageView_sex = (ImageView) findViewById(R.id.userinfo_details2_sex_img);

		textView_age = (TextView) findViewById(R.id.userinfo_details2_old_text);

		textView_introduce = (TextView) findViewById(R.id.userinfo_details2_introduce);
		textView_auth = (TextView) findViewById(R.id.userinfo_details2_renzheng_status);

		textView_distance = (TextView) findViewById(R.id.userinfo_details2_distance);

		textView_edu = (TextView) findViewById(R.id.userinfo_details2_education_text);

		textView_interest = (TextView) findViewById(R.id.userinfo_details2_interest_text);
		textView_impression = (TextView) findViewById(R.id.userinfo_details2_impresstion_text);

		textView_credit = (TextView) findViewById(R.id.userinfo_details2_reputation_text);

		imageView_user_pic = (ImageView) findViewById(R.id.userinfo_details2_buy_logo);
		textView_speciality = (TextView) findViewById(R.id.userinfo_details2_buy_name);
		textView_price = (TextView) findViewById(R.id.userinfo_details2_buy_price);

		textView_evaluate_num = (TextView) findViewById(R.id.userinfo_details2_evaluate_num);

		imageView_voice = (ImageView) findViewById(R.id.userinfo_details2_video_img);

		textView_work_num = (TextView) findViewById(R.id.userinfo_details2_work_history_num);

		layout_work_content = (RelativeLayout) findViewById(R.id.userinfo_details2_work_layout);

		textView_company = (TextView) findViewById(R.id.userinfo_details2_work_history_company);
		textView_job = (TextView) findViewById(R.id.userinfo_details2_work_history_position);
		textView_work_time = (TextView) findViewById(R.id.userinfo_details2_work_history_time);
		textView_work_content = (TextView) findViewById(R.id.userinfo_details2_work_history_intro);

		textView_project_num = (TextView) findViewById(R.id.userinfo_details2_project_history_num);

		layout_project_content = (RelativeLayout) findViewById(R.id.userinfo_details2_project_layout);

		textView_project = (TextView) findViewById(R.id.userinfo_details2_project_history_name);
		textView_project_time = (TextView) findViewById(R.id.userinfo_details2_project_history_time);
		textView_project_content = (TextView) findViewById(R.id.userinfo_details2_project_history_intro);

		textView_action_title = (TextView) findViewById(R.id.userinfo_details2_action_title);
		viewFlipper_logo = (ViewFlipper) findViewById(R.id.userinfo_details2_viewfliper);
		imageView_gz_1 = (ImageView) findViewById(R.id.userinfo_details2_gz_img1);
		imageView_gz_2 = (ImageView) findViewById(R.id.userinfo_details2_gz_img2);

		layout_top_work = (LinearLayout) findViewById(R.id.userinfo_details2_work_tiplayout);
		layout_top_project = (LinearLayout) findViewById(R.id.userinfo_details2_project_tip_layout);
		view_line_5 = (View) findViewById(R.id.userinfo_details2_line5);

		// The prompt code depends on the relation and its flag. Trace for relation 1001:
		// isUnFollowing starts true, so prompt 1001 (unfollow) opens. On success updateData sets
		// the flag false, so the next tap opens 1003 (follow), whose success sets it true again.
		imageView_gz_1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (relation) {
				case 1000:
					if (isFriend) {
						popWinHint(scrollView, 1000);
					} else {
						popWinHint(scrollView,1002);
					}
					break;
				case 1001:
					if (isUnFollowing) {
						popWinHint(scrollView,1001);
					} else {
						popWinHint(scrollView,1003);
					}
					break;
				case 1002:
					if (isUnFollower) {
						popWinHint(scrollView,1002);
					} else {
						popWinHint(scrollView,1000);
					}
					break;
				case 1003:
					if (isNoRelation) {
						popWinHint(scrollView,1003);
					} else {
						popWinHint(scrollView,1001);
					}
				}
			}
		});
		// Uses the same mapping as imageView_gz_1, so either image opens the same prompt for the
		// current flag state.
		imageView_gz_2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (relation) {
				case 1000:
					if (isFriend) {
						popWinHint(scrollView,1000);
					} else {
						popWinHint(scrollView,1002);
					}
					break;
				case 1001:
					if (isUnFollowing) {
						popWinHint(scrollView,1001);
					} else {
						popWinHint(scrollView,1003);
					}
					break;
				case 1002:
					if (isUnFollower) {
						popWinHint(scrollView, 1002);
					} else {
						popWinHint(scrollView,1000);
					}
					break;
				case 1003:
					if (isNoRelation) {
						popWinHint(scrollView,1003);
					} else {
						popWinHint(scrollView,1001);
					}
				}
			}
		});

		layout_time_service = (LinearLayout) findViewById(R.id.userinfo_details2_buy_layout);

		layout_follow_main = (RelativeLayout) findViewById(R.id.userinfo_details2_follow_layout);
		imageview_follow_btn = (ImageView) findViewById(R.id.userinfo_details2_follow_btn);

		// Hides the chat button on the current user's own page. userName must be non-null here,
		// because equals is called on it.
		if (userName.equals(HubUser.current().getName())) {
			imageview_follow_btn.setVisibility(View.GONE);
		}
		imageview_follow_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The chat screen receives an empty value under the key shown, plus the viewed
				// user's id.
				Intent intent = new Intent(UserInfoDetails2Activity.this,ChatActivity.class);
				intent.putExtra("@#$Beloonging@#$", "");
				intent.putExtra(ChatActivity.EXTRA_USER_ID, userName);
				startActivity(intent);
			}
		});
		// Initial icon pair: 1000 shows gz_6/gz_5, 1001 shows gz_2/gz_1, and both 1002 and 1003
		// show gz_4/gz_3. updateData later swaps among these same pairs.
		switch (relation) {
		case 1000:
			imageView_gz_1.setImageResource(R.drawable.gz_6);
			imageView_gz_2.setImageResource(R.drawable.gz_5);
			Log.i(TAG, " 和我的关系是：好友");
			break;
		case 1001:
			imageView_gz_1.setImageResource(R.drawable.gz_2);
			imageView_gz_2.setImageResource(R.drawable.gz_1);
			Log.i(TAG, " 和我的关系是：我关注的人");
			break;
		case 1002:
			imageView_gz_1.setImageResource(R.drawable.gz_4);
			imageView_gz_2.setImageResource(R.drawable.gz_3);
			Log.i(TAG, " 和我的关系是：关注我的人");
			break;
		case 1003:
			imageView_gz_1.setImageResource(R.drawable.gz_4);
			imageView_gz_2.setImageResource(R.drawable.gz_3);
			Log.i(TAG, " 和我的关系是：无关系");
			break;
		}

		// The pager gets an adapter only after initFollowsView receives a non-empty following
		// list.
		viewPager_follow = (ViewPager) findViewById(R.id.userinfo_details2_viewpager);

	}

	private void initProfile() {
		// myThread copies this Message and posts the copy later, so it must exist before initData
		// starts that thread.
		message = new Message();
		// popWin anchors on main_view, so it is looked up before either request can fail.
		main_view= (RelativeLayout) findViewById(R.id.userinfo_details2_main_view);
		// A name of four or more characters loads that user's profile; a null or shorter name
		// falls back to the signed-in user's own profile.
		if (userName != null && userName.length() > 3) {
			PTProfile.getUserProfile(userName, new PTProfile.GetProfileCallback() {
				@Override
				public void getProfileCallback(PTProfile ptProfile) {
					Log.e(TAG, "getProfileCallback "+ptProfile);
					if(ptProfile != null){
						initData(ptProfile);
					}else{
						// On a failed load the overlay is hidden and popWin shows the
						// network-error text. Its confirm button finishes the activity.
						layout_loading.setVisibility(View.GONE);
						popWin(getResources().getString(R.string.error_is_not_net), getResources().getString(R.string.understand));
					}
				}
			});
		} else {
			PTProfile.getCurrentUserProfile(new PTProfile.GetProfileCallback() {
				@Override
				public void getProfileCallback(PTProfile ptProfile) {
					Log.e(TAG, "getProfileCallback "+ptProfile);
					if(ptProfile != null){
						initData(ptProfile);
					}else{
						layout_loading.setVisibility(View.GONE);
						popWin(getResources().getString(R.string.error_is_not_net), getResources().getString(R.string.understand));
					}
				}
			});
		}
	}

	/**
	 * Fills the page from one profile. The work and project lists are requested first, since they
	 * need only the user name. Then photos, voice, time services, the flipper, age and the text
	 * fields are bound in turn, and finally myThread is started.
	 */
	private void initData(PTProfile ptProfile) {
		if (ptProfile != null) {
			images = new ArrayList<String>();

			myProfile = ptProfile;

			initWork();
			initProject();
			Log.i(TAG, myProfile.toString());
			final List<PTTimeService> list_time;
			String avator = myProfile.getAvator();

			final List<String> userIcon = myProfile.getUserIcon();

			nickName = myProfile.getNickname();
			myProfile.getTimeID();
			myProfile.getGender();
			String birthday = myProfile.getBirthday();
			String description = myProfile.getDescription();
			myProfile.getDesAudioUrl();
			myProfile.getDesAudioDuration();
			String school = myProfile.getSchool();
			myProfile.getMajor();
			myProfile.getCompany();
			myProfile.getJobTitle();
			myProfile.getPhone();

			// The voice intro is wired only when the URL is longer than three characters and the
			// duration is non-zero. Otherwise the button gets no listener from here.
			if(myProfile.getDesAudioUrl()!= null && myProfile.getDesAudioUrl().length()>3 && myProfile.getDesAudioDuration() != 0){
				String voiceUrl = myProfile.getDesAudioUrl();
				int voiceLength = myProfile.getDesAudioDuration();
				// The cache file name is the part after the last slash, so a URL ending in
				// "/intro.amr" gives getCacheDir()/intro.amr. If the URL has no slash, lastIndexOf
				// returns -1 and the whole URL is used as the name.
				String voiceName = voiceUrl.substring(voiceUrl.lastIndexOf("/")+1);
				String cacheVoicePath = getCacheDir() + "/" +voiceName;
				Log.i(
						TAG,
						"cacheVoicePath="+cacheVoicePath+"  ,"+
								"voiceName="+voiceName
				);
				filePath = cacheVoicePath;
				fileName = voiceName;
				length = voiceLength;
				// The download is skipped when the cached file already exists, so a later visit
				// reuses it.
				if(!isExistsFile(cacheVoicePath)){
					Utils.saveOOSFile(UserInfoDetails2Activity.this, voiceName, cacheVoicePath);
				}
				/** 点击语音 */
				imageView_voice.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// isClick toggles between play and stop. A first tap builds a new play
						// manager through showRecordPlayingView and plays the cached file; a
						// second tap stops it. The stopPlaying callback also resets isClick, so
						// playback that ends by itself re-arms the button.
						if(length != 0 && filePath != null && filePath.length()>3 && fileName != null && fileName.length()>3){
							if(!isClick){
								isClick = true;
								imageView_voice.setImageDrawable(getResources().getDrawable(R.drawable.voice_pause_2));
								showRecordPlayingView(length,filePath,fileName);
								if(voicePlayManager.isPlaying()){
									voicePlayManager.resume();
								}else{
									voicePlayManager.playVoice(filePath);
								}
							}else{
								imageView_voice.setImageDrawable(getResources().getDrawable(R.drawable.voice_start_2));
								isClick = false;
								if(voicePlayManager.isPlaying()){
									voicePlayManager.stopPlayVoice();// 停止
								}
							}
						}else{
							// The snackbar's text colour is overridden on the library's own
							// snackbar_text view.
							Snackbar snackbar = Snackbar
									.make(v,
											getResources().getString(R.string.no_record_voice), Snackbar.LENGTH_SHORT);
							View view = snackbar.getView();
							TextView textView = (TextView) view.findViewById(R.id.snackbar_text);
							textView.setTextColor(Color.parseColor("#FFF7F7F7"));
							snackbar.show();
						}
					}
				});
				imageView_voice.setImageDrawable(getResources().getDrawable(R.drawable.voice_start_2));
			}
			// The cast truncates, so a distance of 3.9 shows as "3km".
			textView_distance.setText((int) myProfile.getDistance()+"km");
			// Only 1 and 0 pick an icon; any other gender value leaves the layout's default image.
			if (myProfile.getGender() == 1) {
				imageView_sex.setImageResource(R.drawable.index_icon_male);
			}
			if (myProfile.getGender() == 0) {
				imageView_sex.setImageResource(R.drawable.index_icon_female);
			}
			// The avatar is shown round in the logo view.
			if (myProfile.getAvator() != null
					&& myProfile.getAvator().length() > 3) {
				loader.loadBitmap(myProfile.getAvator(),
						new PTAsyncImageLoader.ImageCallback() {
							@Override
							public void imageLoaded(Bitmap bitmap, String url,
													String nickname) {
								if (bitmap != null) {
									imageView_logo.setImageBitmap(toRoundBitmap(bitmap));
								}
							}
						}, null);
				// Added before the user icons, so the avatar is always header photo 0 when
				// present.
				images.add(avator);
			}

			if (myProfile.getUserIcon() != null
					&& myProfile.getUserIcon().size() > 0) {
				for (String userItem : userIcon) {
					images.add(userItem);
				}
			}
			// Rows left over from an earlier call are removed, so the list is not duplicated.
			if (layout_time_service.getChildCount() > 0) {
				layout_time_service.removeAllViews();
			}
			// list_time is final so the row click listeners can read it. A null list hides the
			// whole section; an empty list leaves the section visible with no rows.
			if (myProfile.getListTimeService() != null) {
				list_time = myProfile.getListTimeService();
			} else {
				list_time = null;
			}
			if (list_time == null) {
				layout_time_service.setVisibility(View.GONE);
			} else {
				layout_time_service.setVisibility(View.VISIBLE);
				for (int i = 0; i < list_time.size(); i++) {
					final PTTimeService ptTimeService = list_time.get(i);

					LayoutInflater layoutInflater = LayoutInflater
							.from(getApplicationContext());
					View view = layoutInflater
							.inflate(
									R.layout.userinfo_details_timeservice_list_item_2,
									null);
					final ImageView imageView = (ImageView) view
							.findViewById(R.id.userinfo_details2_buy_logo);
					TextView textView_timename = (TextView) view
							.findViewById(R.id.userinfo_details2_buy_name);
					TextView textView_price = (TextView) view
							.findViewById(R.id.userinfo_details2_buy_price);
					TextView textView_buy_btn = (TextView) view
							.findViewById(R.id.userinfo_details2_buy_btn);
					// Only the first image of each service is loaded as its thumbnail,
					// recompressed by compressImage.
					if (ptTimeService.getImages().size() > 0) {
						Log.i(TAG, "time pic url    "
								+ ptTimeService.getImages().get(0));
						loader.loadBitmap(ptTimeService.getImages().get(0),
								new PTAsyncImageLoader.ImageCallback() {
									@Override
									public void imageLoaded(Bitmap bitmap,
															String url, String nickname) {
										if (bitmap != null) {
											imageView.setImageBitmap(compressImage(bitmap));
										}
									}
								}, null);
					}
					textView_timename.setText(ptTimeService.getTag());
					textView_price.setText(ptTimeService.getPrice() + "");
					// The row index is stored as a string tag on both the buy button and the row,
					// then parsed back on click to pick the service. For example, the third row
					// carries "2" and opens list_time.get(2).
					textView_buy_btn.setTag(i + "");
					textView_buy_btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							int tag = Integer.parseInt(v.getTag().toString());
							Intent intent_time_detail = new Intent(
									UserInfoDetails2Activity.this,
									BuyTimeServiceActivity.class);
							intent_time_detail.putExtra("KeyTimeService",
									(Serializable) list_time.get(tag));
							startActivity(intent_time_detail);
						}
					});
					// On the user's own page the buy button is made INVISIBLE, which keeps its
					// space in the row; the row itself still opens the detail screen.
					if(userName.equals(HubUser.current().getName())){
						textView_buy_btn.setVisibility(View.INVISIBLE);
					}
					view.setTag(i + "");
					view.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							int tag = Integer.parseInt(v.getTag().toString());
							Intent intent_time_detail = new Intent(
									UserInfoDetails2Activity.this,
									TimeServiceActivity.class);
							intent_time_detail.putExtra("KeyTimeService",
									(Serializable) list_time.get(tag));
							startActivity(intent_time_detail);
						}
					});
					layout_time_service.addView(view);
				}

			}
			// Each URL becomes one flipper page tagged with its index, so a tap opens the image
			// browser at that photo. Any old pages are removed first.
			if (images.size() > 0) {
				if (viewFlipper_logo.getChildCount() > 0) {
					viewFlipper_logo.removeAllViews();
				}
				for (int i = 0; i < images.size(); i++) {
					LayoutInflater layoutInflater = LayoutInflater
							.from(getApplicationContext());
					View view = layoutInflater.inflate(
							R.layout.userinfo_details1_logo_vpage_item, null);
					final ImageView imageView = (ImageView) view
							.findViewById(R.id.userinfo_details1_logo_vpage_item_img);
					loader.loadBitmap(images.get(i),
							new PTAsyncImageLoader.ImageCallback() {
								@Override
								public void imageLoaded(Bitmap bitmap,
														String url, String nickname) {
									if (bitmap != null) {
										imageView.setImageBitmap(compressImage(bitmap));
									}
								}
							}, null);

					view.setTag(i + "");
					view.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							int tag = Integer.parseInt(v.getTag().toString());
							imageBrower(tag, images);
						}
					});
					viewFlipper_logo.addView(view);
				}
			} else {
				LayoutInflater layoutInflater = LayoutInflater
						.from(getApplicationContext());
				View view = layoutInflater.inflate(
						R.layout.userinfo_details1_logo_vpage_item, null);
				final ImageView imageView = (ImageView) view
						.findViewById(R.id.userinfo_details1_logo_vpage_item_img);

				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.viewpager_bg));
				imageView_logo.setImageBitmap(toRoundBitmap(BitmapFactory
						.decodeResource(getResources(),
								R.drawable.viewpager_bg)));
				viewFlipper_logo.addView(view);
			}
			// Flipping starts in both branches, so even a single placeholder page is cycled.
			viewFlipper_logo.startFlipping();
			Log.i(TAG, "images = " + images.toString());
			// The nickname fills both the name under the photo and the header title that
			// onScrollChanged reveals.
			if (myProfile.getNickname() != null) {
				textView_uname.setText(myProfile.getNickname());
				textView_action_title.setText(myProfile.getNickname());
			}

			// Calendar.MONTH is zero-based for both today and the birthday, so comparing them
			// directly is consistent.
			Calendar cal = Calendar.getInstance();
			int y = cal.get(Calendar.YEAR);
			int m = cal.get(Calendar.MONTH);
			int d = cal.get(Calendar.DATE);
			if (myProfile.getBirthday() != null
					&& myProfile.getBirthday().length() > 3) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				try {
					Date myDate = sdf.parse(birthday);
					Calendar calendar2 = Calendar.getInstance();
					calendar2.setTime(myDate);
					int year2 = calendar2.get(Calendar.YEAR);
					int month2 = calendar2.get(Calendar.MONTH);
					int day2 = calendar2.get(Calendar.DATE);
					Log.i(TAG, "我生日为：" + year2 + "年" + (month2 + 1) + "月" + day2
							+ "日");
					Log.i(TAG, "今天日期为：" + y + "年" + (m + 1) + "月" + d + "日");
					// Age is the year difference, minus one if this year's birthday has not come
					// yet. For example, a year difference of 30 gives 29 when the birth month is
					// later than the current month, or the same month with a later day.
					int old = y - year2;
					if (m < month2) {
						old--;
					} else if (m == month2) {
						if (d < day2) {
							old--;
						}
					}
					Log.i(TAG, "今天年龄为：" + old);
					textView_age.setText("" + old);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			} else {
				String strr = "未设置";
				textView_age.setText(strr);
			}
			// Values of one character or less count as unset for description, school, position,
			// skills and interest, and show the placeholder string instead.
			if (myProfile.getDescription() != null
					&& myProfile.getDescription().length() > 1) {
				String strr = getResources().getString(
						R.string.personal_data_hello_everyone);
				// The greeting string is put in front of the description, and its first three
				// characters get style0. The combined text must be at least three characters long
				// for setSpan to accept that range.
				SpannableString styledText = new SpannableString(strr
						+ description);
				styledText.setSpan(new TextAppearanceSpan(this,
						R.style.style0), 0, 3,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				textView_introduce.setText(styledText, TextView.BufferType.SPANNABLE);
			} else {
				String strr = getResources().getString(
						R.string.personal_data_hello_everyone_mo);
				textView_introduce.setText(strr);
			}
			if (myProfile.getSchool() != null
					&& myProfile.getSchool().length() > 1) {
				textView_edu.setText(school);
			} else {
				String strr = getResources().getString(
						R.string.personal_data_hello_everyone_mo);
				textView_edu.setText(strr);
			}
			if (myProfile.getJobPosition() != null
					&& android.text.TextUtils.join("/", myProfile.getJobPosition()).length() > 1) {
				textView_position.setText(android.text.TextUtils.join("/", myProfile.getJobPosition()));
			} else {
				String strr = getResources().getString(
						R.string.personal_data_hello_everyone_mo);
				textView_position.setText(strr);
			}
			if (myProfile.getSkills() != null
					&& myProfile.getSkills().length() > 1) {
				textView_skill.setText(myProfile.getSkills());
			} else {
				String strr = getResources().getString(
						R.string.personal_data_hello_everyone_mo);
				textView_skill.setText(strr);
			}
			if (myProfile.getInterest() != null
					&& myProfile.getInterest().length() > 1) {
				textView_interest.setText(myProfile.getInterest());
			} else {
				String strr = getResources().getString(
						R.string.personal_data_hello_everyone_mo);
				textView_interest.setText(strr);
			}

		} else {
			layout_loading.setVisibility(View.GONE);
		}

		// The photo fetch runs on its own thread, because Picasso's get() blocks and is not
		// allowed on the main thread.
		new Thread(new myThread()).start();
	}

	@SuppressLint("NewApi")
	private void popWin(String first, String last) {
		PopupWindow popUpdate = new PopupWindow(
				getApplicationContext());
		View viewUpdate = getLayoutInflater().inflate(
				R.layout.time_update_popupwindows, null);
		LinearLayout time_ll_popup2 = (LinearLayout) viewUpdate
				.findViewById(R.id.ll_popup);
		TextView tv_determine = (TextView) viewUpdate
				.findViewById(R.id.tv_determine);
		TextView tv_update_title = (TextView) viewUpdate
				.findViewById(R.id.tv_update_title);
		tv_update_title.setText(first);
		tv_determine.setText(last);
		tv_update_title.setTextColor(Color.parseColor("#fa4533"));
		popUpdate.setWidth(LayoutParams.MATCH_PARENT);
		popUpdate.setHeight(LayoutParams.MATCH_PARENT);
		popUpdate.setBackgroundDrawable(new BitmapDrawable());
		popUpdate.setFocusable(true);
		// Focusable with outside touches disabled, so taps outside the content do not close it.
		popUpdate.setOutsideTouchable(false);
		popUpdate.setContentView(viewUpdate);
		time_ll_popup2.startAnimation(AnimationUtils.loadAnimation(
				getApplicationContext(),
				R.anim.activity_translate_in));
		popUpdate.showAtLocation(main_view, Gravity.CENTER, 0, 0);
		tv_determine.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				popUpdate.dismiss();
				time_ll_popup2.clearAnimation();
			}
		});

	}

	/**
	 * Converts dp to pixels using the screen density and adds 0.5 to round. At density 2.0, 10dp
	 * gives 20.5 and returns 20; at 1.5, 7dp gives 11.0 and returns 11.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Inflates two more blank evaluation rows into layout_evaluate, as initView does; each call
	 * adds two more.
	 */
	private void initEvaluate() {
		for (int i = 0; i < 2; i++) {
			LayoutInflater layoutInflater = LayoutInflater
					.from(getApplicationContext());
			View view = layoutInflater.inflate(
					R.layout.userinfo_details_evaluate_list_item, null);
			layout_evaluate.addView(view);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.userinfo_details2_evaluate_more_btn:
			Intent intent_all_comment = new Intent();
			intent_all_comment.setClass(getApplicationContext(),
					CommentActivity.class);
			startActivity(intent_all_comment);
			break;
		case R.id.userinfo_details2_work_history_more_btn:
			Intent intent_work_history = new Intent();
			intent_work_history.setClass(getApplicationContext(),
					WorkHistoryActivity.class);
			intent_work_history.putExtra("uid", myProfile.getUsername());
			startActivity(intent_work_history);
			break;
		case R.id.userinfo_details2_project_history_more_btn:
			Intent intent_project_history = new Intent();
			intent_project_history.setClass(getApplicationContext(),
					ProjectHistoryActivity.class);
			intent_project_history.putExtra("uid", myProfile.getUsername());
			startActivity(intent_project_history);
			break;
		case R.id.userinfo_details2_back_layout2:
			finish();
			break;
		case R.id.userinfo_details2_back_layout:
			finish();
			break;
		}
	}

	@Override
	public void onScrollChanged(ObservableScrollView scrollView2, int x, int y,
								int oldx, int oldy) {
		// An UNSPECIFIED spec lets the flipper report its natural height, which is measured again
		// on every scroll event.
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = w;
		viewFlipper_logo.measure(w, h);
		int height = viewFlipper_logo.getMeasuredHeight();
		// Below the flipper height the header fades. With height 600 and y 150, rate is 0.25, so
		// the flipper and first bar go to alpha 0.75 and the second bar to 0.25. Past the height
		// the title appears and the alphas keep their last values; at exactly y == height neither
		// branch runs.
		if (y < height) {
			float rate = (float) y / height;
			viewFlipper_logo.setAlpha(1 - rate);
			layout_action.setAlpha(1 - rate);
			layout_action2.setAlpha(rate);
			textView_action_title.setVisibility(View.GONE);
		} else if (y > height) {
			textView_action_title.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 判断手机内部是否已存在这个文件名称
	 *
	 * @param fileName
	 * @return true存在，否则不存在
	 */
	public boolean isExistsFile(String fileName) {
		// Any exception while checking the path is caught and reported as "absent" by returning
		// false.
		boolean b = false;
		try {
			File f = new File(fileName);
			if (null != f && f.exists()) {
				b = true;
			}
		} catch (Exception e) {
			b = false;
		}
		return b;
	}

	/**
	 * Crops the bitmap to a square and masks it to a circle. A 200x300 image keeps its top 200x200
	 * square; a 300x200 image uses clip 50 and keeps columns 50 to 250. The circle is drawn first
	 * in opaque grey, then SRC_IN keeps only the bitmap pixels that fall inside it.
	 */
	public Bitmap toRoundBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float roundPx;
		float left, top, right, bottom, dst_left, dst_top, dst_right, dst_bottom;
		if (width <= height) {
			// Integer division: a width of 201 gives a radius and centre of 100.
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

			// The subtraction and halving are done in int before conversion, so (301 - 200) / 2
			// gives 50.
			float clip = (width - height) / 2;

			left = clip;
			right = width - clip;
			top = 0;
			bottom = height;
			width = height;

			dst_left = 0;
			dst_top = 0;
			dst_right = height;
			dst_bottom = height;
		}

		Bitmap output = Bitmap.createBitmap(width,
				height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect src = new Rect((int) left, (int) top,
				(int) right, (int) bottom);
		final Rect dst = new Rect((int) dst_left,
				(int) dst_top, (int) dst_right, (int) dst_bottom);
		final RectF rectF = new RectF(dst);

		paint.setAntiAlias(true);

		// Clears to transparent, so the corners outside the circle stay transparent in the
		// ARGB_8888 output.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawCircle(roundPx, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, dst, paint);
		return output;
	}

	public void saveOOSImage(String key, String filePath) {
		// Starts an asynchronous download of the object named key into filePath. Both callbacks
		// only log, so callers get no signal when it finishes or fails.
		Utils.ossAsyncGetObject(getApplicationContext(), key, filePath,
				new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
					// 成功
					@Override
					public void onSuccess(GetObjectRequest getObjectRequest,
										  GetObjectResult getObjectResult) {
						// request请求；result返回
						Log.e(TAG,
								"oos保存本地  onSuccess________"
										+ "getObjectRequest1="
										+ getObjectRequest.toString()
										+ "    ," + "getObjectResult2="
										+ getObjectResult.toString());
					}

					// 失败
					@Override
					public void onFailure(GetObjectRequest getObjectRequest,
										  ClientException e, ServiceException e1) {
						Log.e(TAG, "oos保存本地 onFailure________"
								+ "getObjectRequest=" + getObjectRequest.toString()
								+ "    ," + "e=" + e + "    ," + "e1="
								+ e1);
					}
				});
	}

	private Message message;
	/**
	 * Filled by myThread with one bitmap per header photo.
	 */
	private ArrayList<Bitmap> bitmaps;
	/**
	 * The last bitmap myThread stored; only the first photo's bitmap is blurred.
	 */
	private Bitmap bmBlur;
	private RelativeLayout layout_follow_main;
	/**
	 * Friends behind the pager cards; a card's click reads this list by the card's index tag.
	 */
	private List<FriendBean> gz_friend;
	/**
	 * True while the voice intro is playing from a tap; the voice button and the stopPlaying
	 * callback reset it.
	 */
	private boolean isClick = false;

	private void showRecordPlayingView(final int length, final String filePath,
									   final String fileName) {
		// Any existing manager is paused before being replaced, so an earlier player does not keep
		// running.
		if (voicePlayManager != null) {
			voicePlayManager.pause();
		}
		voicePlayManager = new PTVoicePlayManager(UserInfoDetails2Activity.this,
				new PTVoicePlayManager.OnPlayCallback() {
					@Override
					public void startPlaying() {
						Log.i(TAG, "startPlaying");
						// The callbacks keep the icon in step: the pause icon on start; on stop,
						// the start icon, isClick false, and the manager dropped.
						imageView_voice.setImageDrawable(getResources().getDrawable(R.drawable.voice_pause_2));
					}

					@Override
					public void stopPlaying() {
						Log.i(TAG, "stopPlaying");
						voicePlayManager = null;
						imageView_voice.setImageDrawable(getResources().getDrawable(R.drawable.voice_start_2));
						isClick = false;
					}

					@Override
					public void onPause() {
						Log.i(TAG, "onPause");
					}

					@Override
					public void onResume() {
						Log.i(TAG, "onResume");
					}
				}
		);
	}

	private void initWork() {
		// Requests work entries from offset 0, page size 10, for the profile's user. The count
		// label shows how many came back, and only the first entry is shown in detail. A null or
		// empty result hides the section, its header and the divider.
		PTWorks.getWorks(myProfile.getUsername(), 0, 10,
				new PTWorks.GetCallback() {
					@Override
					public void onWorksLoaded(ArrayList<PTWorks> listWorks) {
						if (listWorks != null) {
							if (listWorks.size() == 0) {
								layout_work_content.setVisibility(View.GONE);
								layout_top_work.setVisibility(View.GONE);
								view_line_5.setVisibility(View.GONE);
								textView_work_num.setText("工作经历（0）");
							} else {
								layout_work_content.setVisibility(View.VISIBLE);
								layout_top_work.setVisibility(View.VISIBLE);
								view_line_5.setVisibility(View.VISIBLE);
								textView_work_num.setText("工作经历（"
										+ listWorks.size() + "）");
								PTWorks ptWorks = listWorks.get(0);
								textView_company.setText(ptWorks
										.getCompanyName());
								textView_job.setText(ptWorks.getCompanyJob());
								textView_work_time.setText(
										formatTime(ptWorks.getStarttime())
												+ " - "
												+ formatTime(ptWorks
												.getEndtime()));
								textView_work_content.setText(ptWorks
										.getJobcontent());
							}
						} else {
							layout_work_content.setVisibility(View.GONE);
							layout_top_work.setVisibility(View.GONE);
							view_line_5.setVisibility(View.GONE);
							textView_work_num.setText("工作经历（0）");
						}
					}
				});
	}

	private void initProject() {
		// Same pattern as initWork for projects, except that no divider is hidden.
		PTProjects.getProjects(myProfile.getUsername(), 0, 10,
				new PTProjects.GetCallback() {
					@Override
					public void onProjectsLoaded(ArrayList<PTProjects> listComment) {
						if (listComment != null) {
							if (listComment.size() == 0) {
								layout_project_content.setVisibility(View.GONE);
								layout_top_project.setVisibility(View.GONE);
								textView_project_num.setText("项目经历（0）");
							} else {
								layout_project_content
										.setVisibility(View.VISIBLE);
								layout_top_project.setVisibility(View.VISIBLE);
								textView_project_num.setText("项目经历（"
										+ listComment.size() + "）");
								PTProjects ptProjects = listComment.get(0);
								textView_project.setText(ptProjects
										.getPrjectName());
								textView_project_time.setText(formatTime(ptProjects
										.getStartTime())
										+ " - "
										+ formatTime(ptProjects.getEndTime()));
								textView_project_content.setText(ptProjects
										.getProjectContent());
							}
						} else {
							layout_project_content.setVisibility(View.GONE);
							layout_top_project.setVisibility(View.GONE);
							textView_project_num.setText("项目经历（0）");
						}
					}
				});
	}

	private String formatTime(long time) {
		// format(Object) takes the boxed long as epoch milliseconds and renders a four-digit year,
		// a dash, and a two-digit month.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM");
		return formatter.format(time);
	}

	private void initFollowsView(String userName) {
		// Loads the users that userName follows and turns them into pager cards. Every branch
		// hides the loading overlay; on failure the error is also passed to
		// DemoApplication.handleHubException.
		final HubUser user = HubUser.withUserName(userName);

		user.following(new HubHandler<List<HubUser>>() {
			@Override
			public void handle(HubResult<List<HubUser>> res) {
				Log.d(TAG, "refreshFollowing r=" + res.isSuccess());
				if (res.isSuccess()) {
					Log.d(TAG,
							"refreshFollowing res.value().size()="
									+ res.value().size());
					Log.d(TAG, "refreshFollowing result     " + res.toString());
					if (res.value().size() > 0) {
						arr_view = new ArrayList<View>();
						// The results are keyed by name, so users sharing a name collapse to the
						// last one seen.
						Map<String, HubUser> followings = new HashMap<String, HubUser>();
						for (HubUser u : res.value()) {
							followings.put(u.getName(), u);
						}
						gz_friend = getFollowingsData(followings);
						// The follow section is shown before the cards are built, and stays hidden
						// when the list is empty or the request fails.
						layout_follow_main.setVisibility(View.VISIBLE);
						for (int i = 0; i < gz_friend.size(); i++) {
							LayoutInflater layoutInflater = LayoutInflater
									.from(getApplicationContext());
							View view = layoutInflater
									.inflate(
											R.layout.userinfo_details2_zdyviewpager_item,
											null);
							final ImageView imageView_bg = (ImageView) view
									.findViewById(R.id.userinfo_details2_zdyviewpager_item_bg);
							final ImageView imageView_logo = (ImageView) view
									.findViewById(R.id.userinfo_details2_zdyviewpager_item_logo);
							TextView textView_name = (TextView) view
									.findViewById(R.id.userinfo_details2_zdyviewpager_item_name);

							TextView textView_tag = (TextView) view
									.findViewById(R.id.userinfo_details2_zdyviewpager_item_tag);

							// The empty avatar string that getFollowingsData sets for a missing
							// avatar selects the placeholder drawable, for both the round logo and
							// the blurred background (radius 200).
							if ("".equals(gz_friend.get(i).getAvator())) {
								imageView_logo
										.setImageBitmap(toRoundBitmap(BitmapFactory
												.decodeResource(
														getResources(),
														R.drawable.viewpager_bg)));
								imageView_bg.setImageBitmap(NativeStackBlur
										.process(
												compressImage(BitmapFactory
														.decodeResource(
																getResources(),
																R.drawable.viewpager_bg)),
												200));
							} else {
								loader.loadBitmap(
										gz_friend.get(i).getAvator(),
										new PTAsyncImageLoader.ImageCallback() {
											@Override
											public void imageLoaded(
													Bitmap bitmap, String url,
													String nickname) {
												// The loaded avatar is recompressed, then rounded
												// for the logo and blurred for the card background.
												if (bitmap != null) {
													imageView_logo
															.setImageBitmap(toRoundBitmap(compressImage(bitmap)));
													imageView_bg.setImageBitmap(NativeStackBlur.process(compressImage(bitmap), 200));
												}
											}
										}, null);
							}
							textView_tag.setText(gz_friend.get(i).getJobTitle());
							textView_name.setText(gz_friend.get(i).getName());
							// Tapping a card reopens this activity for that user with relation
							// 1003.
							view.setTag("" + i);
							view.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									int tag = Integer.parseInt(v.getTag()
											.toString());
									Intent intent_details_watch = new Intent(
											UserInfoDetails2Activity.this,
											UserInfoDetails2Activity.class);
									intent_details_watch.putExtra("user_name",
											gz_friend.get(tag).getUsername());
									intent_details_watch.putExtra("relation",
											1003);
									startActivity(intent_details_watch);
								}
							});
							arr_view.add(view);
						}
						// The adapter gets the finished card list; its page count is gz_friend's
						// size at the time this loop ran.
						viewPager_follow
								.setAdapter(new MyPagerAdapter(arr_view));
						// Starts on the first card.
						viewPager_follow.setCurrentItem(0);
						layout_loading.setVisibility(View.GONE);
					} else {
						layout_loading.setVisibility(View.GONE);
						layout_follow_main.setVisibility(View.GONE);
					}
				} else {
					layout_loading.setVisibility(View.GONE);
					layout_follow_main.setVisibility(View.GONE);
					Log.e(TAG, "refreshFollowing error=" + res.error());
					DemoApplication.handleHubException(res.error());
				}
			}
		});
	}

	// 读取关注人数据
	private List<FriendBean> getFollowingsData(Map<String, HubUser> followings) {
		// Requests each followed user's profile and builds a FriendBean in the callback: "" for a
		// missing avatar or user name, a placeholder label for a missing job title or nickname.
		// Entries are added inside the callbacks, so the returned list holds only those that have
		// run by the time it is read, in callback order rather than map order.
		final List<FriendBean> listarray = new ArrayList<>();
		Iterator iter = followings.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			Object key = entry.getKey();
			Object val = entry.getValue();
			Log.i(TAG, "Key = " + key + ", Value = " + val);
			PTProfile.getProfile(
					(HubUser) val,
					new PTProfile.GetProfileCallback() {
						@Override
						public void getProfileCallback(
								PTProfile profileCallback) {
							Log.i(TAG, "profile = " + profileCallback.toString());
							FriendBean person = new FriendBean();
							if (profileCallback.getAvator() == null) {
								person.setAvator("");
							} else {
								person.setAvator(profileCallback.getAvator());
							}
							if (profileCallback.getJobTitle() == null) {
								person.setJobTitle("未设置");
							} else {
								person.setJobTitle(profileCallback.getJobTitle());
							}
							if (profileCallback.getNickname() == null) {
								person.setName("未设置");
							} else {
								person.setName(profileCallback.getNickname());
							}
							if (profileCallback.getUsername() == null) {
								person.setUsername("");
							} else {
								person.setUsername(profileCallback.getUsername());
							}
							listarray.add(person);
						}
					}
			);
		}
		return listarray;
	}

	/**
	 * Runs on the background thread started by initData; it writes bitmaps and bmBlur, then posts
	 * a message to myHandler.
	 */
	class myThread implements Runnable {
		@Override
		public void run() {
			bitmaps = new ArrayList<Bitmap>();
			if (images != null && images.size() > 0) {
				for (int i = 0; i < images.size(); i++) {
					// The cache name is the last URL segment plus ".jpg". A cached file is loaded
					// from disk; otherwise the URL is fetched and saveOOSImage stores it under
					// that name. URLs of three characters or fewer use the default drawable.
					String photoName = images.get(i).substring(
							images.get(i).lastIndexOf("/") + 1);
					String cachePath = getCacheDir() + "/" + photoName+".jpg";
					Log.i(TAG,
							"cachePath="+cachePath+"  ,"+
									"photoName="+photoName
					);
					Bitmap bitmap = null;
					try {
						if (isExistsFile(cachePath)) {
							Log.i(TAG, "从cache文件中加载");
							bitmap = Picasso.with(UserInfoDetails2Activity.this).load(
									new File(cachePath)).get();
						} else {
							Log.i(TAG, "从网上中加载");
							if (images.get(i) != null && images.get(i).length() > 3) {
								bitmap = Picasso.with(UserInfoDetails2Activity.this)
										.load(images.get(i)).get();
								saveOOSImage(photoName, cachePath);
							} else {
								bitmap = Picasso
										.with(UserInfoDetails2Activity.this)
										.load(R.drawable.my_login_img_default).get();
							}
						}

					} catch (IOException e) {
						e.printStackTrace();
					}
					// Only the first photo is blurred (radius 70); if its fetch fails, bmBlur
					// keeps its earlier value. Later photos are stored as fetched, possibly null.
					if (i == 0) {
						if (bitmap != null) {
							bmBlur = NativeStackBlur.process(bitmap, 70);
						}
					} else {
						bmBlur = bitmap;
					}
					bitmaps.add(bmBlur);
				}
			}
			// Each iteration adds exactly one entry, so the sizes match whenever images is
			// non-null.
			if (images != null && bitmaps.size() == images.size()) {
				// A fresh Message copying what and obj replaces the field before sending, so each
				// run posts a new instance instead of re-queueing one already sent.
				Message _msg = myHandler.obtainMessage(message.what,
						message.obj);
				if (_msg != null) {
					_msg = new Message();
					_msg.what = message.what;
					_msg.obj = message.obj;
					message = _msg;
				}
				message.what = GUIUPDATEIDENTIFIER;
				myHandler.sendMessage(message);
			}
		}
	}

	/**
	 * Serves prebuilt views: instantiateItem adds the view at that position to the container and
	 * returns the view itself as the key, which isViewFromObject matches by identity.
	 */
	public class MyPagerAdapter extends PagerAdapter {
		private ArrayList<View> arrayList = new ArrayList<View>();

		public MyPagerAdapter(ArrayList<View> arr) {
			arrayList = arr;
		}

		@Override
		public int getCount() {
			return arrayList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view found by position in the list; here it is the same view as the
			// object passed in.
			container.removeView(arrayList.get(position));
		}

		@Override
		public int getItemPosition(Object object) {
			// The inherited result keeps existing pages in place, so a changed list needs a new
			// adapter, as initFollowsView creates.
			return super.getItemPosition(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(arrayList.get(position));
			return arrayList.get(position);
		}

	}

	protected void imageBrower(int position, ArrayList<String> urls2) {
		// Passes the whole URL list and the tapped index, so the browser can page through all
		// header photos starting at that one.
		Intent intent = new Intent(this, LookImageActivity.class);
		intent.putExtra("image_urls", urls2);
		intent.putExtra("image_index", position);
		startActivity(intent);
	}

	//发送广播
	private void sendBroadcast() {
		// Overloads the inherited sendBroadcast(Intent) with a no-argument version. It tells
		// receivers of this action that a follow change succeeded.
		Intent intent = new Intent("CTtime.broadcast.notify");
		intent.putExtra("data", "yes i am data");
		sendBroadcast(intent);
	}

	private void updateData(int relation) {
		// The parameter shadows the field: it is the prompt code chosen by the follow listeners,
		// not the original relation. Codes 1000 and 1001 unfollow; 1002 and 1003 follow. Each
		// success swaps the icon pair, flips the flags so the next tap offers the reverse action,
		// and broadcasts. A failed call changes nothing.
		contactManager = PTContactManager.getInstance();
		switch (relation) {
			case 1000: // 好友
				contactManager.unfollowUser(userName, new PTContactManager.ActionCallback() {
					@Override
					public void actionCallback(boolean isSuccess) {
						Log.i(TAG, "取消关注是否成功 = " + isSuccess);
						if (isSuccess) {
							imageView_gz_1.setImageResource(R.drawable.gz_4);
							imageView_gz_2.setImageResource(R.drawable.gz_3);
							isFriend = false;
							isUnFollower = true;
							sendBroadcast();
						}
					}
				});
				break;
			case 1001:// 我关注的
				contactManager.unfollowUser(userName, new PTContactManager.ActionCallback() {
					@Override
					public void actionCallback(boolean isSuccess) {
						Log.i(TAG, "取消关注是否成功 = " + isSuccess);
						if (isSuccess) {
							imageView_gz_1.setImageResource(R.drawable.gz_4);
							imageView_gz_2.setImageResource(R.drawable.gz_3);
							isUnFollowing = false;
							isNoRelation = true;
							sendBroadcast();
						}
					}
				});
				break;
			case 1002:// 关注我的
				contactManager.followUser(userName, new PTContactManager.ActionCallback() {
					@Override
					public void actionCallback(boolean isSuccess) {
						Log.i(TAG, "添加关注是否成功 = " + isSuccess);
						if (isSuccess) {
							imageView_gz_1.setImageResource(R.drawable.gz_6);
							imageView_gz_2.setImageResource(R.drawable.gz_5);
							isFriend = true;
							isUnFollower = false;
							sendBroadcast();
						}
					}
				});
				break;
			case 1003:// 无关系
				contactManager.followUser(userName, new PTContactManager.ActionCallback() {
					@Override
					public void actionCallback(boolean isSuccess) {
						Log.i(TAG, "添加关注是否成功 = " + isSuccess);
						if (isSuccess) {
							imageView_gz_1.setImageResource(R.drawable.gz_2);
							imageView_gz_2.setImageResource(R.drawable.gz_1);
							isUnFollowing = true;
							isNoRelation = false;
							sendBroadcast();
						}
					}
				});
				break;
		}
	}

	private void popWinHint(View convertView, final int relation) {
		// Builds a full-screen confirmation popup whose texts come from setTextView. Cancel only
		// dismisses it; confirm runs updateData with the same code, then dismisses.
		PopupWindow popQuit = new PopupWindow(
				UserInfoDetails2Activity.this);
		View viewQuit = LayoutInflater.from(UserInfoDetails2Activity.this).inflate(
				R.layout.friend_hint_popupwindows, null);
		TextView tv_title = (TextView) viewQuit.findViewById(R.id.tv_title);
		TextView tv_bady1 = (TextView) viewQuit.findViewById(R.id.tv_bady1);
		setTextView(relation, tv_title, tv_bady1);
		final LinearLayout time_ll_popup3 = (LinearLayout) viewQuit
				.findViewById(R.id.ll_popup);
		popQuit.setWidth(LayoutParams.MATCH_PARENT);
		popQuit.setHeight(LayoutParams.MATCH_PARENT);
		popQuit.setBackgroundDrawable(new BitmapDrawable());
		popQuit.setFocusable(true);
		popQuit.setOutsideTouchable(false);
		popQuit.setContentView(viewQuit);
		time_ll_popup3.startAnimation(AnimationUtils.loadAnimation(
				UserInfoDetails2Activity.this,
				R.anim.activity_translate_in));
		popQuit.showAtLocation(convertView, Gravity.CENTER, 0, 0);
		TextView tv_quit_cancel = (TextView) viewQuit
				.findViewById(R.id.tv_cancel);

		tv_quit_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popQuit.dismiss();
				time_ll_popup3.clearAnimation();
			}
		});
		TextView tv_quit_determine = (TextView) viewQuit
				.findViewById(R.id.tv_determine);
		tv_quit_determine.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				updateData(relation);
				popQuit.dismiss();
				time_ll_popup3.clearAnimation();
			}
		});
	}

	private void setTextView(int relation, TextView tv_title, TextView tv_bady1) {
		// Codes 1000 and 1001 get the cancel-follow title, 1002 and 1003 the follow title; each
		// code has its own body string. Any other code leaves the layout texts.
		switch (relation) {
			case 1000:
				tv_title.setText(getResources().getString(R.string.cancel_follow));
				tv_bady1.setText(getResources().getString(R.string.follow_body3));
				break;
			case 1001:
				tv_title.setText(getResources().getString(R.string.cancel_follow));
				tv_bady1.setText(getResources().getString(R.string.follow_body1));
				break;
			case 1002:
				tv_title.setText(getResources().getString(R.string.follow_they));
				tv_bady1.setText(getResources().getString(R.string.follow_body2));
				break;
			case 1003:
				tv_title.setText(getResources().getString(R.string.follow_they));
				tv_bady1.setText(getResources().getString(R.string.follow_body4));
				break;
		}
	}

	private Bitmap compressImage(Bitmap image) {

		// Re-encodes as JPEG at quality 20; while the result is over 100 KB it retries at 10, then
		// 0, and stops after 0 whatever the size. For example, 250 KB at 20 and 120 KB at 10 ends
		// with the quality-0 output. The decoded bitmap keeps the original dimensions but is
		// opaque and carries JPEG artifacts.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 20, baos);// 质量压缩方法，把压缩后的数据存放到baos中
		int options = 20;
		// Division by 1024 truncates, so 103,000 bytes counts as 100 and ends the loop.
		while (baos.toByteArray().length / 1024 > 100 && options > 0) {
			// 循环判断如果压缩后图片是否大于100kb,大于继续压缩
			baos.reset();// 重置baos即让下一次的写入覆盖之前的内容
			options -= 10;// 图片质量每次减少10
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);
			// 将压缩后的图片保存到baos中
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);
		return bitmap;
	}

	private void initAuth() {
		// Maps the verification status to a label: null, 0 or -2 unverified, 1 under review, 2
		// verified. Any other value leaves the text as the layout set it.
		PTIdentityAuthentication.getAuthenticationByUserName(
				userName,
				new PTIdentityAuthentication.GetCallback() {
					@Override
					public void onAuthenticationResult(PTIdentityAuthentication identityAuthentication) {
						if (identityAuthentication == null) {
							textView_auth.setText("实名认证(未认证)");
						} else {
							int status = identityAuthentication.getStatus();
							if (status == 0) {
								textView_auth.setText("实名认证(未认证)");
							} else if (status == 1) {
								textView_auth.setText("实名认证(审核中)");
							} else if (status == 2) {
								textView_auth.setText("实名认证(已认证)");
							} else if (status == -2) {
								textView_auth.setText("实名认证(未认证)");
							}
						}

					}
				}
		);
	}
}

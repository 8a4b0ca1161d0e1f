/*
 * Shows a user's profile page, either the signed-in user's own profile or another user's, with
 * follow and chat actions. When the "userId" extra is missing or matches the local current user,
 * the locally held PTProfile is shown with edit controls. Otherwise the profile is fetched
 * asynchronously, edit controls are hidden, and the follow relation is read from ContacterDao.
 * showProfile fills every view and stores the profile that later clicks, the follow dialog and the
 * update receiver all read. A successful follow or unfollow saves a Contacter and broadcasts
 * "CONTACT_ACTIVITY_UPDATE", which this activity's own receiver picks up to refresh followState. A
 * scroll listener fades the header image and top bar as the page scrolls.
 */
package com.cyridor.app.activity.personinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.activity.message.ChatActivity;
import com.cyridor.app.bean.Contacter;
import com.cyridor.app.db.ContacterDao;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.utils.DialogUtils;
import com.cyridor.app.utils.SetImgUtil;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.widget.MyProgressBar;
import com.cyridor.app.widget.OverScrollView;
import com.cyridor.app.widget.PopWindowUtil;
import com.cyridor.app.widget.XCFlowLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的个人详细信息
 */
public class MyselfInfoActivity extends BaseAcivity implements
		View.OnClickListener, OverScrollView.OverScrollViewListener {
	/**
	 * Reassigned for each photo row in showPhotos, so after a rebuild it refers to the last row's
	 * image view.
	 */
	private ImageView photoImage;
	private ImageView deleteIcon;
	private ImageView editButton;
	private ImageView sexIcon;
	private ImageView authIcon;
	ImageView followIcon;
	TextView titleText;

	private MyProgressBar reputationBar;
	private ImageView duoIcon;

	private TextView professionText;

	/**
	 * Taken from the intent's "userId" extra; a null value means the own profile is shown, and
	 * onResume reloads it only in that case.
	 */
	private String userId;
	/**
	 * Built in showFollowDialog from the shown profile's username and used by the dialog's OK
	 * handler.
	 */
	HubUser hubUser;
	Button chatButton;

	private TextView descriptionText;
	private TextView ageText;
	private TextView homeText;
	private TextView nicknameText;
	private TextView emailText;
	private TextView schoolText;
	private TextView skillText;
	private TextView reputationText;
	private TextView attentionText;

	private OverScrollView scrollView;
	private RelativeLayout topBar;
	private ImageView backgroundImage;
	private LinearLayout lucencyLayout;

	private XCFlowLayout jobFlow;
	private XCFlowLayout majorFlow;

	private LinearLayout descriptionLayout;
	private LinearLayout contentLayout;
	private LinearLayout majorLayout;
	private LinearLayout jobLayout;
	private LinearLayout bottomLayout;
	private RelativeLayout followRow;
	private LinearLayout honorLayout;
	
	private ImageView backButton;

	private LayoutInflater inflater;
	/**
	 * Holds the last birthday split on "-"; only the first part is read, as the birth year.
	 */
	private String[] birthdayParts;
	/**
	 * Dialog message chosen from followState; it keeps its previous value if followState is none
	 * of -1, 1, 2 or 3.
	 */
	private String followTip;
	/**
	 * Relation code read from ContacterDao: -1, 1, 2 or 3 drive the texts, icons and follow
	 * actions. It is refreshed by UpdateBroadCast, because updateFollowUi's parameter of the same
	 * name shadows this field.
	 */
	int followState;

	private int topOffset;// 顶部出到不出的距离
	/**
	 * The fade span in pixels: the translucent layout's height plus the top bar's height.
	 */
	private int scrollThreshold;
	private LinearLayout photoSection;
	private LinearLayout imageList;

	private UpdateBroadCast updateReceiver;
	/**
	 * Null until showProfile first runs; onClick, showFollowDialog, updateFollowUi and
	 * UpdateBroadCast all read it.
	 */
	private PTProfile profile;
	/**
	 * Intent extra key under which MyHonorActivity receives the reputation index.
	 */
	public static String HONOR_KEY="honor";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so that the inflated layout picks it up.
		setTheme(R.style.theme_publish_pt);
		setContentView(R.layout.act_personinfo);
		// Views must be bound before initData, which reads them and may call showProfile at once.
		initViews();
		initData();
		// Paired with the unregister call in onDestroy.
		registerUpdateReceiver();
	}

	/**
	 * 控件初始化
	 */
	private void initViews() {
		backButton = (ImageView) findViewById(R.id.iv_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		lucencyLayout = (LinearLayout) findViewById(R.id.ly_act_personinfo_lucency);
		topBar = (RelativeLayout) findViewById(R.id.rl_act_personinfo_top);
		backgroundImage = (ImageView) findViewById(R.id.iv_act_personinfo_bg);
		scrollView = (OverScrollView) findViewById(R.id.sl_act_personinfo);
		// Routes scroll positions to onScrollChanged, which drives the header fade.
		scrollView.setScrollViewListener(MyselfInfoActivity.this);
		editButton = (ImageView) findViewById(R.id.btn_myselfinfo_ediet);
		editButton.setOnClickListener(this);
		nicknameText = (TextView) findViewById(R.id.tv_act_personinfo_nikename);
		sexIcon = (ImageView) findViewById(R.id.iv_act_personinfo_sex);
		authIcon = (ImageView) findViewById(R.id.iv_act_personinfo_ren);
		descriptionText = (TextView) findViewById(R.id.tv_act_personinfo_indr);

		ageText = (TextView) findViewById(R.id.tv_act_personinfo_age);
		homeText = (TextView) findViewById(R.id.act_personinfo_home);
		emailText = (TextView) findViewById(R.id.tv_act_personinfo_email);
		schoolText = (TextView) findViewById(R.id.tv_act_myinfo_shcool);
		professionText = (TextView) findViewById(R.id.tv_act_myinfo_pro);

		skillText = (TextView) findViewById(R.id.tv_act_personinfo_skill);
		imageList = (LinearLayout) findViewById(R.id.ly_act_personinfo_imgelist);
		photoSection=(LinearLayout) findViewById(R.id.ly_act_personinfo);
		attentionText=(TextView) findViewById(R.id.tv_act_personinfo_attention);
		chatButton=(Button) findViewById(R.id.act_personinfo_bt);
		chatButton.setOnClickListener(this);
		titleText=(TextView) findViewById(R.id.tv_title);
		
		descriptionLayout=(LinearLayout) findViewById(R.id.ly_act_personinfo_indr);
		contentLayout=(LinearLayout) findViewById(R.id.ly_act_personinfo_all);
		reputationBar=(MyProgressBar) findViewById(R.id.pb_act_personinfo);
		duoIcon=(ImageView) findViewById(R.id.iv_act_personinfo_duo);
		
		reputationText=(TextView) findViewById(R.id.tv_act_personinfo_fen);
		jobFlow=(XCFlowLayout) findViewById(R.id.act_personinfo_skill_technology);
		majorFlow=(XCFlowLayout)findViewById(R.id.act_personinfo_skill_technology_2);
		majorLayout=(LinearLayout) findViewById(R.id.ly_act_myselfinfo_pro_2);
		jobLayout=(LinearLayout) findViewById(R.id.ly_act_myselfinfo_pro);
		followIcon=(ImageView) findViewById(R.id.iv_act_personinfo_at);
		
		bottomLayout=(LinearLayout) findViewById(R.id.act_personinfo_bottom_ll);
		followRow=(RelativeLayout) findViewById(R.id.ry_act_personinfo);
		followRow.setOnClickListener(this);
		
		honorLayout=(LinearLayout) findViewById(R.id.ly_act_personinfo_fen);
		honorLayout.setOnClickListener(this);
		// Initial top bar background, the same drawable onScrollChanged restores while the scroll
		// position is at or below 1500.
		topBar.setBackgroundResource(R.drawable.act_task_detail_posi_shap);
	}

	/**
	 * 设置数据，区分是用户自己还是其他用户
	 */
	private void initData() {
		// Dismissed in the fetch callback for another user's profile, or at the end of
		// showProfile.
		DialogUtils.showLoading(this, "加载中。。。");
		inflater = LayoutInflater.from(getApplicationContext());
		userId = getIntent().getStringExtra("userId");
		// The other-user branch is taken only when a userId is given and it differs from the local
		// user's username; a userId equal to one's own username shows the own profile without a
		// fetch.
		if (userId != null
				&& !userId.equals(PTProfile.getLocalCurrentUserProfile()
						.getUsername())) {
			// On another user's page there is no editing, no extra icon, and the honor row is not
			// clickable even though initViews gave it a listener.
			editButton.setVisibility(View.GONE);
			duoIcon.setVisibility(View.GONE);
			honorLayout.setClickable(false);
			// Asynchronous fetch; the views below are updated before the callback runs.
			PTProfile.getUserProfile(userId, new PTProfile.GetProfileCallback() {
				@Override
				public void onProfile(PTProfile serverProfile) {
					if (serverProfile != null) {
						titleText.setText(serverProfile.getNickname());
						// The relation comes from the local contact store, keyed by the fetched
						// username, not from the fetched profile.
						followState = ContacterDao
								.getInstance(
										MyselfInfoActivity.this
												.getApplicationContext())
								.getRelation(serverProfile.getUsername());
						updateFollowState();
						showProfile(serverProfile);
						chatButton.setEnabled(true);
						chatButton
								.setBackgroundResource(R.mipmap.btn_xiayibu_s);
					} else {
						// With no profile the chat button stays disabled, and profile stays null.
						chatButton.setBackgroundResource(R.mipmap.btn_xiayibu_us);
						chatButton.setEnabled(false);
					}
					DialogUtils.dismissLoading();
				}
			});
			attentionText.setVisibility(View.VISIBLE);
			chatButton.setVisibility(View.VISIBLE);
		} else {
			attentionText.setVisibility(View.GONE);
			// INVISIBLE hides the chat bar but keeps its space in the layout, unlike GONE.
			bottomLayout.setVisibility(View.INVISIBLE);
			showProfile(PTProfile.getLocalCurrentUserProfile());
		}

	}

	/**
	 * 更新关注状态
	 */
	final void updateFollowState() {
		// Maps the relation code to text, colour and icon: -1 and 2 show the add_follow text in
		// yellow; 1 shows have_followed in light gray with the followed icon; 3 shows
		// have_followed in yellow with the plain icon. Any other value leaves the views unchanged.
		if (followState == -1) {
			attentionText.setText(getResources().getString(
					R.string.add_follow));
			attentionText.setTextColor(getResources().getColor(R.color.yellow));
			followIcon.setVisibility(View.VISIBLE);	
			followIcon.setImageResource(R.mipmap.icon_guangzhu);
		} else if(followState == 1){
			attentionText.setText((getResources().getString(
					R.string.have_followed)));
			attentionText.setTextColor(getResources().getColor(
					R.color.light_gray));
			followIcon.setVisibility(View.VISIBLE);	
			followIcon.setImageResource(R.mipmap.icon_yiguangzhu);
		}else if(followState == 2){
			attentionText.setText(getResources().getString(
					R.string.add_follow));
			attentionText.setTextColor(getResources().getColor(R.color.yellow));
			followIcon.setVisibility(View.VISIBLE);	
			followIcon.setImageResource(R.mipmap.icon_guangzhu);
		}else if(followState == 3){
			attentionText.setText(getResources().getString(
					R.string.have_followed));
			attentionText.setTextColor(getResources().getColor(R.color.yellow));
			followIcon.setVisibility(View.VISIBLE);	
			followIcon.setImageResource(R.mipmap.icon_guangzhu);
		}
	}

	/**
	 * 显示个人信息的内容
	 */
	private void showProfile(PTProfile profileUpdated) {
		// Stored so that clicks, the follow dialog and the broadcast receiver act on the profile
		// now on screen.
		profile = profileUpdated;
		backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// With no avatar, gender 0 selects the bg_nv image and any other gender bg_nan, both
		// passed alongside the default image; with an avatar only the default image is given.
		if (profileUpdated.getAvator() == null
				|| profileUpdated.getAvator().isEmpty()) {
			if (profileUpdated.getGender() == 0) {
				SetImgUtil.loadImageWithPlaceholder(
						TimeApplication.getInstance().getApplicationContext(),
						profileUpdated.getAvator(), backgroundImage,
						R.mipmap.default_img, R.mipmap.bg_nv);
			} else {
				SetImgUtil.loadImageWithPlaceholder(
						TimeApplication.getInstance().getApplicationContext(),
						profileUpdated.getAvator(), backgroundImage,
						R.mipmap.default_img, R.mipmap.bg_nan);
			}
		} else {
			SetImgUtil.loadImage(
					TimeApplication.getInstance().getApplicationContext(),
					profileUpdated.getAvator(), backgroundImage,
					R.mipmap.default_img);
		}

		// The same reputation index sets the bar and the score text, which gets the "分" suffix.
		reputationBar.setProgress(profile.getReputation_index());
		reputationText.setText(profile.getReputation_index()+"分");
		
		// Null, empty and the literal text "null" all count as unset here and in the fields below;
		// the username is shown instead of a missing nickname.
		if (profileUpdated.getNickname() == null
				|| "".equals(profileUpdated.getNickname())
				|| "null".equals(profileUpdated.getNickname())) {
			nicknameText.setText(profileUpdated.getUsername());
		} else {
			nicknameText.setText(profileUpdated.getNickname());
		}

		// Gender 0 selects the female icon and any other value the male icon; only auth_status 2
		// selects the verified icon.
		sexIcon.setImageResource(profileUpdated.getGender() == 0 ? R.mipmap.icon_nv
				: R.mipmap.icon_nan);
		authIcon.setImageResource(profileUpdated.getAuth_status() == 2 ? R.mipmap.icon_renzheng_edit
				: R.mipmap.icon_renzheng_usedit);

		if (profileUpdated.getDescription() == null
				|| "".equals(profileUpdated.getDescription())
				|| "null".equals(profileUpdated.getDescription())) {
			descriptionLayout.setVisibility(View.GONE);
		} else {
			descriptionLayout.setVisibility(View.VISIBLE);
			descriptionText.setText(profileUpdated.getDescription());
		}

		// The "not set" resource text is accepted as an unset birthday too, so a value saved as
		// that text is not parsed.
		if (profileUpdated.getBirthday() == null
				|| "".equals(profileUpdated.getBirthday())
				|| "null".equals(profileUpdated.getBirthday())
				|| getResources().getString(R.string.nosetting).equals(
						profileUpdated.getBirthday())) {
			ageText.setText(getResources().getString(R.string.nosetting));
		} else {
			String birthDay = profileUpdated.getBirthday();
			// Only the year counts: age is the current year minus the first "-" separated part, so
			// month and day are ignored. A first part that is not an integer makes Integer.valueOf
			// throw NumberFormatException.
			Time t = new Time();
			t.setToNow();
			int year = t.year;
			birthdayParts = birthDay.split("-");
			if (getResources().getString(R.string.nosetting).equals(
					birthdayParts[0])
					&& "".equals(birthdayParts[0])) {
				ageText.setText(getResources().getString(R.string.nosetting));
			} else {
				int age = year - Integer.valueOf(birthdayParts[0]);
				ageText.setText(String.valueOf(age));
			}
		}

		if (profileUpdated.getHome() == null
				|| "".equals(profileUpdated.getHome())
				|| "null".equals(profileUpdated.getHome())) {
			homeText.setText(getResources().getString(R.string.nosetting));
		} else {
			homeText.setText(profileUpdated.getHome());
		}

		if (profileUpdated.getMailbox() == null
				|| "".equals(profileUpdated.getMailbox())
				|| "null".equals(profileUpdated.getMailbox())) {
			emailText.setText(getResources().getString(R.string.nosetting));
		} else {
			emailText.setText(profileUpdated.getMailbox());
		}

		if (profileUpdated.getSchool() == null
				|| "".equals(profileUpdated.getSchool())
				|| "null".equals(profileUpdated.getSchool())) {
			schoolText.setText(getResources().getString(R.string.nosetting));
		} else {
			schoolText.setText(profileUpdated.getSchool());
		}

		// A null or empty list hides the section; otherwise showTags rebuilds the tags.
		if (profileUpdated.getJobPosition() == null
				|| "".equals(profileUpdated.getJobPosition())
				|| "null".equals(profileUpdated.getJobPosition())
				|| profileUpdated.getJobPosition().size() <= 0) {
			jobLayout.setVisibility(View.GONE);
		} else {
			jobLayout.setVisibility(View.VISIBLE);
			showTags(profileUpdated.getJobPosition(), jobFlow);
		}

		if (profileUpdated.getMajor() == null
				|| "".equals(profileUpdated.getMajor())
				|| "null".equals(profileUpdated.getMajor())
				|| profileUpdated.getMajor().size() <= 0) {
			majorLayout.setVisibility(View.GONE);
		} else {
			majorLayout.setVisibility(View.VISIBLE);
			showTags(profileUpdated.getMajor(), majorFlow);
		}

		// The photo strip shows only when the profile has at least one user image URL.
		if (profileUpdated.getUserIcon() == null
				|| profileUpdated.getUserIcon().size() <= 0) {
			photoSection.setVisibility(View.GONE);
		} else {
			photoSection.setVisibility(View.VISIBLE);
			showPhotos(profileUpdated.getUserIcon());
		}
		// Ends the loading dialog opened in initData for the own-profile path.
		DialogUtils.dismissLoading();
	}

	/**
	 * 显示用户的照片
	 */
	private void showPhotos(final List<String> imageUrls) {
		if (imageList != null) {
			// Clearing first keeps repeated calls, such as the reload in onResume, from appending
			// duplicate rows.
			imageList.removeAllViews();
		}

		for (int i = 0; i < imageUrls.size(); i++) {
			// Inflated without a parent, so the row's root layout parameters from XML are not
			// applied before addView.
			View view = inflater.inflate(R.layout.userinfo_edit_photo, null);
			photoImage = (ImageView) view.findViewById(R.id.iv_reladd);
			photoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			deleteIcon = (ImageView) view.findViewById(R.id.iv_delete);
			// The delete badge of the shared row layout is hidden because this page only views
			// photos.
			deleteIcon.setVisibility(View.GONE);
			SetImgUtil.loadImage(TimeApplication.getInstance().getApplicationContext(),
					imageUrls.get(i), photoImage, R.mipmap.default_img);
			if (imageList != null) {
				imageList.addView(view);
			}
			// A final copy of the loop index lets each row's listener open the viewer at its own
			// position.
			final int k = i;
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openImageViewer(k, imageUrls);
				}
			});
		}
	}

	/**
	 * 滚动监听事件,根据滚动的距离改变顶部布局的属性
	 */
	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {

		// Past 1500 pixels of vertical scroll the top bar drops its drawable for a transparent
		// colour and the fade starts.
		if (t > 1500) {
			topBar.setBackgroundColor(Color.parseColor("#00000000"));
			topOffset = t - 1500;
			// Alpha only changes while the offset lies within the span.
			if (topOffset <= lucencyLayout.getLayoutParams().height
					+ topBar.getLayoutParams().height) {
				scrollThreshold = lucencyLayout.getLayoutParams().height
						+ topBar.getLayoutParams().height;
				// The fade runs over a span equal to the translucent layout's height plus the top
				// bar's height. With a span of 300 and t = 1650, the offset is 150, the image gets
				// 150 / 300 * 255 = 127 and the top bar 150 / 300 = 0.5. Once the offset passes the
				// span, the last alpha set is kept.
				int alpha = (scrollThreshold - topOffset);
				backgroundImage.setAlpha((int) (1.0 * (alpha) / scrollThreshold * 255));
				topBar.setAlpha((float) (1.0 * (alpha) / scrollThreshold));
			}
		} else {
			// At or below the threshold the drawable comes back, but the image and bar alpha
			// values set above are not reset here.
			topBar.setBackgroundResource(R.drawable.act_task_detail_posi_shap);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens the edit screen; on return, onResume reloads the local profile when userId is
		// null.
		case R.id.btn_myselfinfo_ediet:
			startActivity(new Intent(TimeApplication.getInstance()
					.getApplicationContext(), MyselfInfoEditActivity.class));
			break;
		case R.id.ry_act_personinfo:
			showFollowDialog();			
			break;
		// Passes the shown reputation index to MyHonorActivity under HONOR_KEY.
		case R.id.ly_act_personinfo_fen:
			Intent intent=new Intent(TimeApplication.getInstance().getApplicationContext(), MyHonorActivity.class);
			intent.putExtra(HONOR_KEY, profile.getReputation_index());
			startActivity(intent);
			break;
		case R.id.act_personinfo_bt:
			// A failed fetch leaves profile null, so the chat screen opens only once a profile has
			// been shown.
			if(profile!=null){
				Intent it = new Intent(TimeApplication.getInstance().getApplicationContext(),
						ChatActivity.class);
				// The nickname is sent as "username" and the account username as "userId".
				it.putExtra("username", profile.getNickname());
				it.putExtra("userId", profile.getUsername());
				it.putExtra("useravator", profile.getAvator() );
				startActivity(it);
			}
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * 显示关注 dialog
	 */
	private void showFollowDialog() {
		// Picks the confirmation text for the current relation code.
		if (followState == -1) {
			followTip = getResources().getString(R.string.fuone);
		} else if (followState == 1) {
			followTip = getResources().getString(R.string.one);
		} else if (followState == 2) {
			followTip = getResources().getString(R.string.two);
		} else if (followState == 3) {
			followTip = getResources().getString(R.string.three);
		}
		
		// If there is no profile or username, hubUser keeps its earlier value or stays null, and
		// the OK handler then does nothing.
		if(profile != null && profile.getUsername()!= null){
			hubUser=HubUser.withUserName(profile.getUsername());
		}
		
		PopWindowUtil.showCenterPop(contentLayout, "", followTip, "取消", "确定",
				1, new PopWindowUtil.OnCenterClickListener() {
					
					@Override
					public void onOkClick() {
						// Each branch checks followState when OK is pressed. The branches do not
						// change the field themselves, so only the branch for the current code
						// runs. On success the code moves -1 to 1, 1 to -1, 2 to 3 and 3 to 2, and
						// failures only show a toast.
						if(followState == -1 && hubUser!= null){
							hubUser.follow(new HubHandler<HubUser>() {


								@Override
								public void handle(HubResult<HubUser> result) {
									if(result.isSuccess()){
										// Saves the new relation and broadcasts; the followed icon
										// is then set here directly.
										updateFollowUi(1, getResources().getString(R.string.have_followed));
										if(followIcon != null){
											followIcon.setVisibility(View.VISIBLE);											
											followIcon.setImageResource(R.mipmap.icon_yiguangzhu);
										}
									}else{
										ToastUtil.showToast( getApplicationContext(), "关注失败，请稍后重试");
									}
								}
							});
						}
						if(followState == 1 && hubUser!= null){
							hubUser.unfollow(new HubHandler<HubUser>() {

								@Override
								public void handle(HubResult<HubUser> result) {
									if(result.isSuccess()){
										updateFollowUi(-1, getResources().getString(R.string.add_follow));
										if(followIcon != null){
											followIcon.setVisibility(View.VISIBLE);	
											followIcon.setImageResource(R.mipmap.icon_guangzhu);
										}
									}else{
										ToastUtil.showToast( getApplicationContext(), "取消关注失败，请稍后重试");
									}
								}
							});
						}
						if(followState == 2 && hubUser!= null){
							hubUser.follow(new HubHandler<HubUser>() {

								@Override
								public void handle(HubResult<HubUser> result) {
									if(result.isSuccess()){
										// State 3 keeps the plain follow icon, matching
										// updateFollowState's mapping for 3.
										updateFollowUi(3, getResources().getString(R.string.have_followed));
										if(followIcon != null){
											followIcon.setVisibility(View.VISIBLE);	
											followIcon.setImageResource(R.mipmap.icon_guangzhu);
										}
									}else{
										ToastUtil.showToast( getApplicationContext(), "加好友失败，请稍后重试");
									}
								}
							});
						}
						if(followState == 3 && hubUser!= null){
							hubUser.unfollow(new HubHandler<HubUser>() {

								@Override
								public void handle(HubResult<HubUser> result) {
									if(result.isSuccess()){
										updateFollowUi(2, getResources().getString(R.string.add_follow));
										if(followIcon != null){
											followIcon.setVisibility(View.VISIBLE);	
											followIcon.setImageResource(R.mipmap.icon_guangzhu);
										}
									}else{
										ToastUtil.showToast( getApplicationContext(), "取消好友失败，请稍后重试");
									}									
								}
							});
						}
					}

					@Override
					public void onOkClickText(String passwd) {
						
					}
					
					@Override
					public void onCancelClick() {
						
					}
				});
	}

	/**
	 * 更新状态
	 */
	private void updateFollowUi(int followState, String text) {
		// Builds a contact record from the shown profile with the new relation code; profile must
		// be non-null here.
		Contacter contacter = new Contacter();
		contacter.setGender(profile.getGender());
		contacter.setUserId(profile.getUsername());
		List<String> profileList=profile.getJobPosition();
		if(profileList!=null && profileList.size()>0){
			// Stores the job tags joined by "/" only when there is at least one; otherwise the job
			// field is left unset.
			contacter.setUserJob(joinJobPositions(profileList));
		}
		contacter.setUserImg(profile.getAvator());
		contacter.setUserName(profile.getNickname());
		contacter.setRelation(followState);
		if (attentionText != null) {
			// Only code 1 uses light gray; every other code, including 3, uses yellow.
			if (followState == 1) {
				attentionText.setTextColor(getResources().getColor(
						R.color.light_gray));
			} else {
				attentionText
						.setTextColor(getResources().getColor(R.color.yellow));
			}
			attentionText.setText(text);
		}

		// The broadcast also reaches this activity's receiver, which rereads the saved relation
		// into followState and reapplies updateFollowState.
		ContacterDao.getInstance(getApplicationContext()).save(contacter);
		sendBroadcast(new Intent("CONTACT_ACTIVITY_UPDATE"));
	}

	/**
	 * Joins entries with "/" and trims the trailing separator: ["A", "B"] builds "A/B/" and
	 * returns "A/B". A null or empty list returns "未设置".
	 */
	public static String joinJobPositions(List<String> jobs) {
		StringBuilder sb = new StringBuilder();

		String s = "未设置";

		if (jobs != null && jobs.size() > 0) {
			for (String pos : jobs) {
				sb.append(pos).append("/");
			}
			s = sb.toString();
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	/**
	 * 注册关注资料更新广播
	 */
	private void registerUpdateReceiver() {
		// Registered at runtime for "CONTACT_ACTIVITY_UPDATE", so it receives the broadcasts this
		// activity sends after a follow change.
		updateReceiver = new UpdateBroadCast();
		IntentFilter filter = new IntentFilter();
		filter.addAction("CONTACT_ACTIVITY_UPDATE");
		this.registerReceiver(updateReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check covers an activity destroyed before registerUpdateReceiver ran.
		if (updateReceiver != null) {
			unregisterReceiver(updateReceiver);
		}
	}

	/**
	 * 关注资料更新广播
	 * 
	 */
	private class UpdateBroadCast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads profile.getUsername(), so a broadcast arriving before a profile has been shown
			// is ignored.
			if (profile == null) {
				return;
			}
			// Rereads the relation that updateFollowUi just saved and redraws the follow views.
			followState = ContacterDao.getInstance(MyselfInfoActivity.this.getApplicationContext()).getRelation(
					profile.getUsername());
			updateFollowState();
		}
	}

	/**
	 * 查看大图
	 * 
	 * @param index 点击的图片位置
	 * @param imageUrls 全部图片地址
	 */
	private void openImageViewer(int index, final List<String> imageUrls) {
		Intent intent = new Intent(TimeApplication.getInstance()
				.getApplicationContext(), LookImageActivity.class);
		// The URL list travels as an ArrayList extra, and the tapped position travels as
		// "image_index".
		intent.putExtra("image_urls", (ArrayList<String>) imageUrls);
		intent.putExtra("image_index", index);
		startActivity(intent);

	}
	
	/**
	 * 显示技能和专业
	 */
	private void showTags(List<String> tags, XCFlowLayout flowLayout) {
		if (flowLayout != null) {
			// Old tags are removed so that a reload does not stack new tags onto them.
			flowLayout.removeAllViews();
		}
		// One WRAP_CONTENT margin object is reused for every tag added below.
		ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(
				ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);
		for (int i = 0; i < tags.size(); i++) {
			View view = inflater.inflate(R.layout.myself_layout_item, null);
			TextView textView = (TextView) view
					.findViewById(R.id.skill_layout_item_text);
			textView.setText(tags.get(i));
			flowLayout.addView(view, margin);
		}

	}
	@Override
	protected void onResume() {
		super.onResume();
		// Also runs right after onCreate, so the own profile is filled twice on first start;
		// another user's profile is never reloaded here.
		if(userId == null){
			showProfile(PTProfile.getLocalCurrentUserProfile());
		}		
	}
}

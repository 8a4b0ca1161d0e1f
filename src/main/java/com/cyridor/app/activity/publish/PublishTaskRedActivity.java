/*
 * Runs the screen where a user composes and publishes a red-packet task. The user enters a packet
 * count, an amount, a name and a description, and can add a voice recording, images or a video;
 * each attachment is uploaded first and its remote URL kept in a field. publishTask checks the
 * inputs in a fixed order, copies every field into a PTReleaseOrder and saves it, and finishes the
 * screen on success. Targeting (address, coordinates, groups, users, tags) arrives by broadcast
 * from the condition screen, and pageFlag switches to a directed-packet mode that hides the
 * condition row. Leaving with unsaved input can store a draft in SharedPreferences, which is
 * offered for restore on the next open if it is under a day old.
 */
package com.cyridor.app.activity.publish;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;


import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest;
import com.alibaba.sdk.android.oss.model.DeleteObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.adapter.PublishPicAdapter;
import com.cyridor.app.manager.MediaManager;
import com.cyridor.app.model.PTReleaseOrder;
import com.cyridor.app.utils.AppUtils;
import com.cyridor.app.utils.AsyncTaskUploadBytesFinishListener;
import com.cyridor.app.utils.AsyncVideoFileFinishListener;
import com.cyridor.app.utils.DialogUtils;
import com.cyridor.app.utils.OSSInitialize;
import com.cyridor.app.utils.OssInterfaceUtil;
import com.cyridor.app.utils.SetImgUtil;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.utils.UpLoadProgressListener;
import com.cyridor.app.utils.UpLoadUtil;
import com.cyridor.app.utils.UploadImageUtils;
import com.cyridor.app.video.JCVideoPlayer;
import com.cyridor.app.video.JCVideoPlayerStandard;
import com.cyridor.app.widget.BottomCallback;
import com.cyridor.app.widget.PopCallback;
import com.cyridor.app.widget.PopWindowUtil;
import com.cyridor.app.widget.RecordCallback;
import com.cyridor.app.widget.SelectCallback;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/**
 * Handles all its own view clicks in onClick, which switches on view id, so each clickable view
 * set up in initViews must have a matching case there.
 */
public class PublishTaskRedActivity extends BaseAcivity implements View.OnClickListener {

	private ImageView backBtn;
	private TextView titleText;
	private RelativeLayout conditionLayout;
	EditText taskNameEdit;
	EditText introduceEdit;
	EditText packetNumEdit;
	EditText moneyEdit;
	ImageView recordImg;
	RelativeLayout voiceLayout;
	TextView voiceLengthText;
	LinearLayout addLayout;
	RecyclerView picRecycler;
	JCVideoPlayerStandard videoPlayer;
	Button commitBtn;
	TextView conditionText;
	private TextView typeIntroText;
	private TextView typeChangeBtn;
	private ImageView moneyTypeImg;
	private TextView totalMoneyText;
	private ImageView voiceDeleteImg;
	ImageView videoDeleteImg;
	private RelativeLayout bottomLayout;
	TextView introSizeText;

	/**
	 * Passed to requestPermissions in checkRecordPermission and matched in
	 * onRequestPermissionsResult to pick out the recording permission reply.
	 */
	private static final int PERMISSION_REQUEST_CODE = 10000;

	/**
	 * Set from intent extras when pageFlag is 1 or from the location broadcast, and sent with the
	 * order; publishTask overwrites it in mode 2.
	 */
	String address;
	double latitude;
	double longitude;
	/**
	 * The broadcast replaces these lists with whatever the bundle holds, which is null when a key
	 * is absent, so every later read checks for null before size.
	 */
	ArrayList<String> groupIds = new ArrayList<>();
	ArrayList<String> userIds = new ArrayList<>();
	ArrayList<Map<String, String>> tags = new ArrayList<>();
	ArrayList<String> nearbyUserIds = new ArrayList<>();
	/**
	 * Cleared by the broadcast when its address is empty, and forced to false in publishTask for
	 * mode 2.
	 */
	boolean showOnMap = true;
	/**
	 * Recomputed by the money watcher as the user types, then overwritten in publishTask from the
	 * raw fields before it is sent.
	 */
	double totalFee = 0;//总金额
	/**
	 * Zero means the entered amount is a total to split; the toggle sets it to 1 for the
	 * per-person mode, and publishTask replaces it with the per-person amount before sending.
	 */
	private double fee = 0;//红包类型
	private int onLine = 0;//是否在线
	/**
	 * Derived from the broadcast flag, clamped to at most 3; publishTask sets it to 0 in mode 2.
	 */
	int tagType = 0;//标签类型
	PublishPicAdapter picAdapter;
	/**
	 * Refilled from the String[] that the image upload posts to handler, or from draft keys
	 * imagelist0 to imagelist5.
	 */
	ArrayList<String> imageList = new ArrayList<>();//普通图片集合
	String videoUrl;
	private String videoImageUrl;//视频缩略图链接
	String audioUrl;
	int audioLength;
	private int videoLength;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms; the same value is sent as both deadline and show time.
	 */
	private long expireTime = 1000 * 60 * 60 * 24;//默认一天
	/**
	 * Read from the required "flag" extra in onCreate; it also decides whether back() offers a
	 * draft.
	 */
	int pageFlag = 0;//1：带位置信息进来 2：指定红包
	UploadImageUtils uploadImageUtils;
	/**
	 * Shown only while a video uploads; progressText inside it carries the percentage.
	 */
	AlertDialog loadingDialog;
	TextView progressText;
	/**
	 * Built once in onCreate and used for the two delete actions; uploadAudio and uploadVideo
	 * create their own clients.
	 */
	private OSS ossClient;
	/**
	 * Filled only by videoReceiver; used to play the attached video and stored in drafts.
	 */
	String localVideoPath;
	byte[] pendingBytes = null;

	/**
	 * Keeps the condition label and the money hint in step with the packet count.
	 */
	private TextWatcher packetNumWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			// In mode 2 the label is fixed to the directed-packet text by initViews, so only the
			// other modes show the count.
			if (pageFlag != 2) {
				conditionText.setText(address + "(" + "已圈定" + s + "个红包)");
			}

		}

		@Override
		public void afterTextChanged(Editable s) {
			// In total-amount mode the hint shows 0.10 per packet as the minimum, e.g. a count of
			// 20 gives "2.00"; an empty count leaves the hint prefix with nothing after it.
			if (fee == 0) {
				if ("".equals(s.toString())){
					moneyEdit.setHint("红包金额不能小于"+s.toString());
				}else {
					// "##0.00" always prints two decimals and at least one integer digit, so 0.5
					// becomes "0.50".
					DecimalFormat df   = new DecimalFormat("##0.00");
					moneyEdit.setHint("红包金额不能小于"+df.format(0.10 * Integer.parseInt(s.toString())));}
			} else {
				moneyEdit.setHint("填写金额");
			}


		}
	};
	/**
	 * Registered in onCreate for the condition screen's action and unregistered in onDestroy; it
	 * applies the chosen targeting to this form.
	 */
	private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			Bundle gpsbundle = intent.getExtras();
			// An empty address means "hide from map": it sets only the label and showOnMap and
			// returns before the lists are touched, so earlier targeting is kept.
			if ("".equals(gpsbundle.getString("address"))) {
				ToastUtil.showToast(getApplicationContext(), "不显示任务");
				address = "不显示在地图上";
				showOnMap = false;
				conditionText.setText(address);

				return;
			}
			showOnMap = gpsbundle.getBoolean("showOnMap");
			address = gpsbundle.getString("name");
			// Falling back to the current values keeps the previous coordinates when the bundle
			// omits them.
			latitude = gpsbundle.getDouble("latitude", latitude);
			longitude = gpsbundle.getDouble("longitude", longitude);
			conditionText.setText(address);
			groupIds = gpsbundle.getStringArrayList("group");
			userIds = gpsbundle.getStringArrayList("user");
			tags = (ArrayList<Map<String, String>>) gpsbundle.getSerializable("service");
			nearbyUserIds = gpsbundle.getStringArrayList("nearby");
			// Flags 1 to 5 become 0 to 3, with 5 clamped; e.g. flag 2 gives 1 and flag 5 gives
			// min(4, 3) = 3, while a missing flag reads as 0 and gives -1.
			tagType = Math.min(gpsbundle.getInt("flag") - 1, 3);// flag 1 位置、2 附近、3 服务、4 群组、5 好友

		}
	};
	/**
	 * Created while the activity is constructed on the main thread, so its messages run there;
	 * UploadImageUtils posts finished image uploads to it with arg1 set to 1.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
				case 1:
					DialogUtils.dismissProgress();
					// A null payload leaves the current images in place but still closes the
					// progress dialog opened by uploadImages.
					String[] images = (String[]) msg.obj;
					if (images != null) {
						// Clearing first makes the new selection replace the old list instead of
						// adding to it; images and video are shown one at a time, so the player is
						// hidden.
						imageList.clear();
						for (String path : images) {
							imageList.add(path);
						}
						addLayout.setVisibility(View.GONE);
						videoPlayer.setVisibility(View.GONE);
						picRecycler.setVisibility(View.VISIBLE);
						picAdapter = new PublishPicAdapter(PublishTaskRedActivity.this, imageList);
						picRecycler.setAdapter(picAdapter);
					}

					break;

				default:
					break;
			}
		}
	};
	/**
	 * Set only in mode 2 from the "red_id" extra and passed unchanged to the order.
	 */
	private String redId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme has to be set before setContentView to affect the inflated views; pushMode
		// decides which of the two themes applies.
		if (TimeApplication.pushMode == 1) {
			setTheme(R.style.theme_publish_pt);
		} else {
			setTheme(R.style.theme_publish_redpacket);
		}
		setContentView(R.layout.act_publish_task_redpaket);
		// getExtras() must be non-null here; a missing "flag" reads as 0, which behaves as neither
		// mode 1 nor mode 2.
		pageFlag = getIntent().getExtras().getInt("flag");
		ossClient = new OSSInitialize(this).createClient();
		if (pageFlag == 1) {
			latitude = getIntent().getExtras().getDouble("lat");
			longitude = getIntent().getExtras().getDouble("lng");
			address = getIntent().getExtras().getString("address");
		} else if (pageFlag == 2) {
			redId = getIntent().getExtras().getString("red_id");
		}
		// The dialog is built once up front so that uploadVideo only has to show it and update
		// progressText.
		loadingDialog = new AlertDialog.Builder(this).create();
		View dialog = LayoutInflater.from(this).inflate(R.layout.dialog_logining, null);
		progressText = (TextView) dialog.findViewById(R.id.tv_proess);
		progressText.setText(getString(R.string.loading));
		loadingDialog.setView(dialog);
		// Runs after pageFlag and address are read because initViews uses both to set up the
		// condition row.
		initViews();

		IntentFilter intentFilter = new IntentFilter("PublishTaskPosiActivity_action_tag");//进行监听

		if (locationReceiver != null) {
			AppUtils.registerAppReceiver(this, locationReceiver, intentFilter);

		}
		IntentFilter videoIntent = new IntentFilter("video_url");//进行监听

		if (videoReceiver != null) {
			AppUtils.registerAppReceiver(this, videoReceiver, videoIntent);
		}
		// A draft is offered only while status is "1" and it is under 24 hours old; e.g. one saved
		// 25 hours ago fails the check and the whole preference file is cleared.
		final SharedPreferences preferences = getSharedPreferences("releasered_draft", MODE_PRIVATE);
		if ("1".equals(preferences.getString("status", "0"))) {
			if (System.currentTimeMillis() - Long.parseLong(preferences.getString("create_time", "0")) < 1000 * 60 * 60 * 24) {

				AlertDialog dialog2 = new AlertDialog.Builder(this)
						.setTitle("草稿")
						.setMessage("是否保留上次编辑!")
						.setPositiveButton("好的", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								// restoreDraft sets status to "0", so an accepted draft is offered
								// once; declining leaves status "1", so it is offered again on the
								// next open.
								restoreDraft(preferences);
							}
						}).setNegativeButton("不了", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create();
				dialog2.show();
			} else {
				getSharedPreferences("releasered_draft", MODE_PRIVATE).edit().clear().commit();
			}

		}
		TimeApplication.getInstance().addSingleTaskActivity(this);
	}

	private void initViews() {
		// Looks up every view and attaches the listeners; it must run after setContentView and
		// before anything touches the fields.
		introSizeText = (TextView) findViewById(R.id.act_publish_task_red_intro_size_tv);
		totalMoneyText = (TextView) findViewById(R.id.tv_total_money_act_publish_red);
		voiceLayout = (RelativeLayout) findViewById(R.id.public_task_details_yuyin_content);
		videoDeleteImg = (ImageView) findViewById(R.id.act_publish_task_redpacket_del_video_img);
		voiceDeleteImg = (ImageView) findViewById(R.id.act_publish_task_redpacket_del_yuyin_img);
		voiceLayout.setOnClickListener(this);
		voiceDeleteImg.setOnClickListener(this);
		videoDeleteImg.setOnClickListener(this);
		typeIntroText = (TextView) findViewById(R.id.tv_redpaket_type_introduce);
		backBtn = (ImageView) findViewById(R.id.btn_back);
		backBtn.setOnClickListener(this);
		titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText("指定位置红包");
		conditionLayout = (RelativeLayout) findViewById(R.id.act_publish_task_red_top_ll);
		conditionLayout.setOnClickListener(this);
		packetNumEdit = (EditText) findViewById(R.id.et_redpaket_num_ac_publish);
		moneyEdit = (EditText) findViewById(R.id.et_redpaket_money_ac_publish);
		typeChangeBtn = (TextView) findViewById(R.id.tv_redpaket_type_change_btn);
		moneyTypeImg = (ImageView) findViewById(R.id.iv_money_type_act_publish_red);
		taskNameEdit = (EditText) findViewById(R.id.act_publish_task_posi_taskName_et);
		introduceEdit = (EditText) findViewById(R.id.act_publish_task_red_introduce_et);
		recordImg = (ImageView) findViewById(R.id.act_publish_task_red_record_img);
		// voiceLayout is reassigned here to a different view id; the click listener set above
		// stays on the first view, and later visibility changes act on this one.
		voiceLayout = (RelativeLayout) findViewById(R.id.public_task_details_yuyin_ll);
		voiceLengthText = (TextView) findViewById(R.id.public_task_details_yuyin_length);
		addLayout = (LinearLayout) findViewById(R.id.act_publish_task_red_add_layout);
		picRecycler = (RecyclerView) findViewById(R.id.act_publish_task_posi_pic_gridview);
		videoPlayer = (JCVideoPlayerStandard) findViewById(R.id.act_publish_task_posi_video_view);
		commitBtn = (Button) findViewById(R.id.btn_commit_act_publish_task_red);
		conditionText = (TextView) findViewById(R.id.tv_condition_act_publish_task_red);
		conditionText.setText(address);
		typeChangeBtn.setOnClickListener(this);
		recordImg.setOnClickListener(this);
		addLayout.setOnClickListener(this);
		commitBtn.setOnClickListener(this);
		packetNumEdit.addTextChangedListener(packetNumWatcher);
		// In mode 2 targeting comes from red_id, so the condition row is hidden and below also
		// made unclickable.
		if (pageFlag == 2) {
			conditionLayout.setVisibility(View.GONE);
		} else {
			conditionLayout.setVisibility(View.VISIBLE);
		}

		introduceEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Shows a running "n/150" count that turns red above 150, e.g. 151 characters
				// gives "151/150" in red; typing is not blocked, and publishTask requires at least
				// 10 characters.
				if (s.toString().isEmpty()) {
					introSizeText.setText("0/150");
					introSizeText.setTextColor(getResources().getColor(R.color.font_alert_btn_gray));
				} else {
					introSizeText.setText(s.toString().length() + "/150");
					if (s.toString().length() > 150) {
						introSizeText.setTextColor(Color.RED);
					} else {
						introSizeText.setTextColor(getResources().getColor(R.color.font_alert_btn_gray));
					}

				}
			}
		});
		if (pageFlag == 2) {
			conditionLayout.setClickable(false);
			conditionText.setText("指定红包");
		}
		moneyEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// In total-amount mode the live total is amount × count, e.g. 2.5 × 4 = 10.0; in
				// per-person mode it is the amount as typed, and partial input such as "." leaves
				// it at 0.
				if (fee == 0) {
					if (packetNumEdit.getText().toString().isEmpty() || s.toString().isEmpty()) {
						totalFee = 0;
					} else {
						totalFee = 0.0;
						try {
							totalFee = Double.parseDouble(s.toString()) * Integer.parseInt(packetNumEdit.getText().toString());
						} catch (NumberFormatException e) {
							// 输入不完整时按0计
						}
					}

				} else {
					totalFee = 0.0;
					if (moneyEdit.getText().toString().isEmpty()) {
						totalFee = 0.0;
					} else {
						try {
							totalFee = Double.parseDouble(s.toString());
						} catch (NumberFormatException e) {
							// 输入不完整时按0计
						}
					}

				}
			}
		});

	}


	@Override
	public void onClick(final View v) {
		switch (v.getId()) {

			case R.id.public_task_details_yuyin_content:

				// Plays the uploaded recording from its remote URL; the completion listener does
				// nothing.
				MediaManager.playUrl(audioUrl, new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
					}
				});

				JCVideoPlayer.w();

				break;
			case R.id.btn_back:

				back();
				break;
			case R.id.btn_commit_act_publish_task_red://提交

				// The progress dialog opened here is closed by publishTask on each early return
				// and by its save callback.
				DialogUtils.showProgress(this, "任务提交中...");
				if (videoUrl != null) {
					// "1" passes publishTask's empty check but is too short to replace
					// videoImageUrl, so both branches send the current thumbnail.
					publishTask("1");
					break;
				}
				publishTask("1");
				break;
			case R.id.act_publish_task_red_top_ll:

				// The chosen targeting comes back through locationReceiver, not onActivityResult,
				// which ignores request code 1.
				TimeApplication.pushMode = 2;
				Intent intent = new Intent();
				intent.setClass(this, PublishTaskConditionActivity.class);
				startActivityForResult(intent, 1);

				break;
			case R.id.tv_redpaket_type_change_btn://红包类型转换

				// Switches between total-amount mode (fee 0) and per-person mode (fee 1) and
				// relabels the form; returning to total-amount mode sets a hint of 0.01 per
				// packet, e.g. count 50 gives "0.50".
				if (fee == 0) {
					fee = 1;
					moneyTypeImg.setImageDrawable(getResources().getDrawable(R.mipmap.icon_gu));
					typeChangeBtn.setText("随机金额");
					typeIntroText.setText("当前为固定金额红包，改为");
					totalMoneyText.setText("单人金额");
					if (!packetNumEdit.getText().toString().isEmpty()) {
						moneyEdit.setHint("填写金额");
					} else {
						moneyEdit.setHint("填写金额");
					}

				} else {
					fee = 0;
					moneyTypeImg.setImageDrawable(getResources().getDrawable(R.mipmap.icon_pin));
					typeChangeBtn.setText("固定金额");
					typeIntroText.setText("总金额的10%将作为手气最佳奖励金，改为");
					totalMoneyText.setText("总金额");
					if (!packetNumEdit.getText().toString().isEmpty()) {
						DecimalFormat df   = new DecimalFormat("##0.00");
					    moneyEdit.setHint("红包金额不能小于"+df.format(0.01*Integer.parseInt(packetNumEdit.getText().toString())));
					} else {
						moneyEdit.setHint("填写金额");
					}

				}

				break;
			case R.id.act_publish_task_red_record_img://录音

				// Both branches first try a real recording. On Marshmallow and later a failed
				// probe leads to the runtime permission request; on older systems canRecordAudio
				// shows the settings popup itself.
				if (TimeApplication.isMarshmallowOrLater) {
					if (canRecordAudio()) {
						// Commit stays hidden while the recording popup is open and is shown again
						// by the callback only when moneyEntered holds.
						commitBtn.setVisibility(View.GONE);
						PopWindowUtil.show_record(titleText, new RecordCallback() {
							@Override
							public void callbackString(byte[] string, int length) {

								// The current time in milliseconds becomes the uploaded file name.
								uploadAudio(string, "" + System.currentTimeMillis());
								audioLength = length;
								if (moneyEntered()) {
									commitBtn.setVisibility(View.VISIBLE);
								} else {
									commitBtn.setVisibility(View.GONE);
								}
							}
						});
					} else {
						checkRecordPermission();
					}

				} else {
					if (canRecordAudio()) {
						commitBtn.setVisibility(View.GONE);
						PopWindowUtil.show_record(titleText, new RecordCallback() {
							@Override
							public void callbackString(byte[] string, int length) {

								uploadAudio(string, "" + System.currentTimeMillis());
								audioLength = length;
								if (moneyEntered()) {
									commitBtn.setVisibility(View.VISIBLE);
								} else {
									commitBtn.setVisibility(View.GONE);
								}
							}
						});
					}

				}


				break;
			case R.id.act_publish_task_red_add_layout:

				// Only the left (image) choice does anything. It opens the multi-image picker with
				// no camera and at most 6 images; its result comes back under request code '!'.
				PopWindowUtil.pop_select(titleText, "图片", "视频", new SelectCallback() {
					@Override
					public void select_left() {
						// In mode 2 the picker starts with an empty "data" list; otherwise the
						// current images are passed as the preselected list.
						if (pageFlag == 2) {

							Intent intent = new Intent();
							intent.setClass(PublishTaskRedActivity.this, MultiImageSelectorActivity.class);
// 是否显示调用相机拍照
							intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, false);
							intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_MULTI);
							intent.putExtra(MultiImageSelectorActivity.EXTRA_MAX_IMAGE, 6);
							intent.putStringArrayListExtra("data", new ArrayList<String>());
							startActivityForResult(intent, '!');

						} else {

							Intent intent = new Intent();
							intent.setClass(PublishTaskRedActivity.this, MultiImageSelectorActivity.class);
// 是否显示调用相机拍照
							intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, false);
							intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_MULTI);
							intent.putExtra(MultiImageSelectorActivity.EXTRA_MAX_IMAGE, 6);
							intent.putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_DEFAULT_SELECTED_LIST, imageList);
							startActivityForResult(intent, '!');

						}

					}

					@Override
					public void select_right() {
					}
				});


				break;
			case R.id.act_publish_task_redpacket_del_video_img:
				// The button is disabled until the delete finishes so repeated taps don't send
				// duplicate deletes; both callbacks turn it back on.
				v.setClickable(false);
				ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(), "删除视频中...");
				DeleteObjectRequest delVideoRequest = new DeleteObjectRequest("timegift", videoUrl);
				// The OSS async callbacks arrive off the main thread, so all view and field
				// changes are posted back with runOnUiThread.
				ossClient.asyncDeleteObject(delVideoRequest, new OSSCompletedCallback<DeleteObjectRequest, DeleteObjectResult>() {
					@Override
					public void onSuccess(DeleteObjectRequest request, DeleteObjectResult result) {

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								videoUrl = null;
								videoImageUrl = null;
								v.setClickable(true);
								JCVideoPlayer.w();
								videoPlayer.setVisibility(View.GONE);
								addLayout.setVisibility(View.VISIBLE);
								if (pageFlag == 2) {
									videoDeleteImg.setVisibility(View.GONE);
									// In mode 2 commit stays visible if any targeting, text, audio
									// or image remains; videoUrl was just nulled, so that term is
									// false here. Other modes need both count and money.
									if (tags != null && tags.size() > 0 || nearbyUserIds != null && nearbyUserIds.size() > 0 || groupIds != null && groupIds.size() > 0 || userIds != null && userIds.size() > 0 || !"".equals(moneyEdit.getText().toString()) || !"".equals(packetNumEdit.getText().toString()) || audioLength > 0 || imageList.size() > 0 || videoUrl != null || !"".equals(taskNameEdit.getText().toString()) || !"".equals(introduceEdit.getText().toString())) {

										commitBtn.setVisibility(View.VISIBLE);
									} else {
										commitBtn.setVisibility(View.GONE);
									}
								} else if (!packetNumEdit.getText().toString().equals("") && !moneyEdit.getText().toString().equals("")) {

									commitBtn.setVisibility(View.VISIBLE);
								} else {
									commitBtn.setVisibility(View.GONE);
								}
							}
						});
					}

					@Override
					public void onFailure(DeleteObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(), "删除失败！");
								v.setClickable(true);
							}
						});
					}
				});
				break;
			case R.id.act_publish_task_redpacket_del_yuyin_img:

				// Same flow as the video delete, applied to the recording's remote object, with
				// audioLength reset to 0 on success.
				if (v != null) {
					v.setClickable(false);
				}
				ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(), "删除录音中...");
				DeleteObjectRequest delAudioRequest = new DeleteObjectRequest("timegift", audioUrl);
				ossClient.asyncDeleteObject(delAudioRequest, new OSSCompletedCallback<DeleteObjectRequest, DeleteObjectResult>() {
					@Override
					public void onSuccess(DeleteObjectRequest request, DeleteObjectResult result) {

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								audioUrl = null;
								audioLength = 0;
								voiceLayout.setVisibility(View.GONE);
								v.setClickable(true);
								JCVideoPlayer.w();

								if (pageFlag == 2) {

									if (tags != null && tags.size() > 0 || nearbyUserIds != null && nearbyUserIds.size() > 0 || groupIds != null && groupIds.size() > 0 || userIds != null && userIds.size() > 0 || !"".equals(moneyEdit.getText().toString()) || !"".equals(packetNumEdit.getText().toString()) || audioLength > 0 || imageList.size() > 0 || videoUrl != null || !"".equals(taskNameEdit.getText().toString()) || !"".equals(introduceEdit.getText().toString())) {
										commitBtn.setVisibility(View.VISIBLE);
									} else {
										commitBtn.setVisibility(View.GONE);
									}
								} else {
									if (packetNumEdit.getText().toString().equals("") || moneyEdit.getText().toString().equals("")) {
										commitBtn.setVisibility(View.GONE);
									} else {

										commitBtn.setVisibility(View.VISIBLE);
									}
								}
							}

						});
					}

					@Override
					public void onFailure(DeleteObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(), "删除失败！");
								v.setClickable(true);
							}
						});
					}
				});
				break;
			default:
				break;
		}
	}

	public void publishTask(final String imageUrl) {

		if ("".equals(imageUrl)) {

			DialogUtils.dismissProgress();
			return;
		}
		String packetNum = packetNumEdit.getText().toString();
		// A count that does not parse as an int, such as one that overflows, is treated as missing
		// so the user sees the same prompt.
		try {
			Integer.parseInt(packetNum);
		} catch (NumberFormatException e) {
			packetNum = "";// 无法解析的个数按未输入提示
		}
		if (packetNum.isEmpty()) {

			ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(), "请输入红包个数");

			DialogUtils.dismissProgress();
			return;
		} else if (Integer.parseInt(packetNum) > 5000) {
			ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(), "红包个数不能超过5000个");

			DialogUtils.dismissProgress();
			return;

		}
		String money = moneyEdit.getText().toString().trim();
		try {
			// An amount that does not parse as a double is treated as missing; amounts over 5000
			// are refused below.
			Double.valueOf(money);
		} catch (NumberFormatException e) {
			money = "";// 无法解析的金额按未输入提示
		}
		if (money.isEmpty()) {

			ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(), "请输入红包金额");

			DialogUtils.dismissProgress();
			return;
		} else if (Double.valueOf(money) > 5000) {
			ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(), "红包金额不能大于5000");

			DialogUtils.dismissProgress();
			return;

		}
		if (introduceEdit.getText().toString().isEmpty()) {

			ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(), "请输入红包描述");
			DialogUtils.dismissProgress();
			return;
		} else if (introduceEdit.getText().toString().length() < 10) {

			ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(), "红包描述最少10个字");
			DialogUtils.dismissProgress();
			return;
		}

		// Only a string longer than 5 characters replaces the video thumbnail URL; the "1" sent by
		// the commit button does not.
		if (imageUrl.length() > 5) {
			videoImageUrl = imageUrl;
		}
		if (fee == 0.0) {
			// In total-amount mode, amount ÷ count × 0.1 must reach 0.01, which means at least 0.1
			// per packet; e.g. 1.0 ÷ 20 × 0.1 = 0.005 is refused, while 2.0 ÷ 20 × 0.1 = 0.01
			// passes.
			if (Double.parseDouble(moneyEdit.getText().toString()) / Integer.parseInt(packetNumEdit.getText().toString()) * 0.1 < 0.01) {

				ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(), "红包金额不能小于0.1元");

				DialogUtils.dismissProgress();
				return;
			}
		} else {
			// In per-person mode each packet must be at least 0.01.
			if (moneyEdit.getText().toString().isEmpty() || Double.parseDouble(moneyEdit.getText().toString()) < 0.01) {
				ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(), "红包金额不能小于0.01");

				DialogUtils.dismissProgress();
				return;
			}
		}
		PTReleaseOrder publishOrder = new PTReleaseOrder();

		publishOrder.setOrderStatus(0);
		// An empty name is replaced with a fixed greeting so the order always has a title.
		if (taskNameEdit.getText().toString().isEmpty()) {
			publishOrder.setTaskName("恭喜发财，大吉大利");
		} else {
			publishOrder.setTaskName(taskNameEdit.getText().toString());

		}
		publishOrder.setOnLine(onLine);
		publishOrder.setTaskDec(introduceEdit.getText().toString());
		publishOrder.setAudio_url(audioUrl);
		publishOrder.setAudio_length(audioLength + "");
		publishOrder.setImageList(imageList);
		publishOrder.setVedio_url(videoUrl);
		publishOrder.setVedio_img_url(videoImageUrl);
		publishOrder.setVedio_length(videoLength + "");
		// In total-amount mode the total is the amount as entered; in per-person mode it is amount
		// × count and fee becomes the per-person amount, e.g. 0.5 × 10 gives a total of 5.0 and
		// fee 0.5.
		if (fee == 0) {
			totalFee = Double.parseDouble(moneyEdit.getText().toString());
		} else {
			if (!moneyEdit.getText().toString().isEmpty()) {
				totalFee = Double.parseDouble(moneyEdit.getText().toString()) * Integer.parseInt(packetNumEdit.getText().toString());
			}
			fee = Double.parseDouble(moneyEdit.getText().toString());
		}

		publishOrder.setTotal_fee(totalFee);
		publishOrder.setDeadLineTime(expireTime);
		publishOrder.setShowTime(expireTime);
		publishOrder.setArr_tag(tags);
		publishOrder.setArr_user(userIds);
		publishOrder.setArr_group(groupIds);
		publishOrder.setArr_Nearby(nearbyUserIds);
		// Mode 2 overrides the map flag, tag type and address just before they are written,
		// whatever the broadcast set.
		if (pageFlag == 2) {
			showOnMap = false;
			tagType = 0;
			address = "不显示在地图上";
		}
		publishOrder.setMap(showOnMap);
		publishOrder.setPeopleNum(Integer.parseInt(packetNumEdit.getText().toString()));
		publishOrder.setFee(fee);
		publishOrder.setLat(latitude);
		publishOrder.setLng(longitude);
		publishOrder.setAddress(address);
		publishOrder.setTaskType(1);
		publishOrder.setTagType(tagType);

		publishOrder.setRed_id(redId);
		// On success the screen finishes (with a toast only outside mode 2); on failure it stays
		// open with its fields intact so the user can submit again.
		publishOrder.save(new PTReleaseOrder.SendCallback() {

			@Override
			public void onResult(boolean isSuccee, String objectId) {

				DialogUtils.dismissProgress();
				if (isSuccee) {
					if (pageFlag != 2) {
						ToastUtil.showToast(getApplicationContext(), "发布红包成功");
					}
					finish();
				} else {
					ToastUtil.showToast(getApplicationContext(), "发布失败请稍后重试");
				}
			}
		});


	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picked paths arrive under "foid". The Message is not sent anywhere; it only carries
		// the list to uploadImages, which reads obj back as that list.
		if (requestCode == '!' && data != null) {
			ArrayList<String> list = data.getStringArrayListExtra("foid");
			Message msg = new Message();
			msg.arg1 = 1;
			msg.obj = list;
			uploadImages(msg);
		}
	}

	private void uploadImages(final Message msg) {
		// Uploads run on a new thread, and UploadImageUtils reports back through handler, which
		// closes the progress dialog and fills imageList.
		DialogUtils.showProgress(this, "图片上传中...");
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The instance is kept in a field so onDestroy can release it.
				uploadImageUtils = new UploadImageUtils(PublishTaskRedActivity.this);
				ArrayList<String> localImagePaths = (ArrayList<String>) msg.obj;
				if (localImagePaths == null) {
					return;
				}
				uploadImageUtils.upload(localImagePaths.toArray(new String[0]), handler);
			}
		}).start();
	}


	private void uploadAudio(byte[] bytes, String fileName) {

		OSS ossClient = new OSSInitialize(TimeApplication.getInstance().getApplicationContext()).createClient();
		// When the upload finishes, the remote URL is stored for the order and the voice row is
		// shown with audioLength and a '' suffix.
		UpLoadUtil.uploadBytes(this, fileName, bytes, new AsyncTaskUploadBytesFinishListener() {
			@Override
			public void uploadFinish(String remoteUrl) {
				audioUrl = remoteUrl;
				voiceLayout.setVisibility(View.VISIBLE);
				voiceLengthText.setText(audioLength + "''");
				if (moneyEntered()) {

					commitBtn.setVisibility(View.VISIBLE);
				} else {
					commitBtn.setVisibility(View.GONE);
				}
			}

		}, new UpLoadProgressListener() {
			@Override
			public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
			}
		});


	}

	private boolean canRecordAudio() {
		// Tests for a usable microphone by starting a real recording to a throwaway .amr file
		// under external storage; it returns true once start() succeeds and false on any
		// exception.
		MediaRecorder recorder = null;
		File file = null;
		try {
			String path = Environment.getExternalStorageDirectory()
					+ "/nickming_recorder_audios";

			File fileDir = new File(path);
			if (!fileDir.exists()) {
				fileDir.mkdirs();// 递归创建文件夹
			}
			String fileName = UUID.randomUUID().toString() + ".amr";
			// 声明File对象
			file = new File(fileDir, fileName);
			// 初始化
			recorder = new MediaRecorder();
			recorder.setOutputFile(file.getAbsolutePath());
			// 设置麦克风
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			// 设置输出格式
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			// 设置编码格式
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.prepare();
			recorder.start();
			// The finally block still runs after this return, releasing the recorder and deleting
			// the probe file, so only the directory is left behind.
			return true;
		} catch (Exception e) {
			// 权限获取失败
			if (!TimeApplication.isMarshmallowOrLater) {

				// Only before Marshmallow does a failed probe offer a jump to the app's settings;
				// later versions go through checkRecordPermission instead.
				PopWindowUtil.showCenterPop(titleText, "权限未开启", "摄像和录音权限未开启", "取消", "设置权限", 1, new PopCallback() {
					@Override
					public void positive() {

						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.fromParts("package", TimeApplication.getInstance().getPackageName(), null);
						intent.setData(uri);
						PublishTaskRedActivity.this.startActivity(intent);
					}

					@Override
					public void dismiss() {
					}
				});
			}
		} finally {
			if (recorder != null) {
				recorder.release();
			}
			if (file != null) {
				file.delete();
			}
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// The hardware back key goes through the same draft prompt as the back button and is
			// consumed.
			case KeyEvent.KEYCODE_BACK:

				back();

				return true;

			default:
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void back() {

		// Mode 2 never keeps a draft and simply finishes.
		if (pageFlag == 2) {
			finish();
		} else {
			// Any targeting, typed text, audio, image or video counts as unsaved input and brings
			// up the save/discard prompt; with nothing entered the screen just closes.
			if (tags != null && tags.size() > 0 || nearbyUserIds != null && nearbyUserIds.size() > 0 || groupIds != null && groupIds.size() > 0 || userIds != null && userIds.size() > 0 || !"".equals(moneyEdit.getText().toString()) || !"".equals(packetNumEdit.getText().toString()) || audioLength > 0 || imageList.size() > 0 || videoUrl != null || !"".equals(taskNameEdit.getText().toString()) || !"".equals(introduceEdit.getText().toString())) {
				PopWindowUtil.showBottomPop(titleText, getString(R.string.save_draft), getString(R.string.unsave), new BottomCallback() {
					@Override
					public void top() {

						// With a video the stored thumbnail URL is saved; otherwise
						// uploadBytes(null) skips any upload and saves with no thumbnail.
						if (videoUrl != null) {

							saveDraft(videoImageUrl);

						} else {
							byte[] imgNull = null;
							uploadBytes(imgNull);// 上传图片
						}
					}

					@Override
					public void bottom() {

						finish();
					}
				});
			} else {
				finish();

			}

		}
	}

	private void uploadVideo(String format, String uuid) {
		// The finish listener stores the remote video URL, takes the thumbnail URL from the first
		// list entry and the length from the second, then plays the local file.
		OSS ossClient = new OSSInitialize(TimeApplication.getInstance().getApplicationContext()).createClient();
		AsyncVideoFileFinishListener videoFileFinishListener = new AsyncVideoFileFinishListener() {
			@Override
			public void videoFinish(List<String> remoteUrls, String videoUrl) {
				loadingDialog.dismiss();
				videoPlayer.setVisibility(View.VISIBLE);
				addLayout.setVisibility(View.GONE);
				videoDeleteImg.setVisibility(View.VISIBLE);
				PublishTaskRedActivity.this.videoUrl = videoUrl;
				videoImageUrl = remoteUrls.get(0);
				videoPlayer.a(localVideoPath, 1, "");
				// The second entry must be an integer string; the value is sent with the order as
				// the video length.
				videoLength = Integer.parseInt(remoteUrls.get(1));
				if (videoImageUrl != null && !"".equals(videoImageUrl)) {
					SetImgUtil.loadImage(PublishTaskRedActivity.this, videoImageUrl, videoPlayer.al);
				}
				if (moneyEntered()) {
					commitBtn.setVisibility(View.VISIBLE);
				} else {
					commitBtn.setVisibility(View.GONE);
				}

			}

			@Override
			public void videoFailed() {
				loadingDialog.dismiss();
				ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(), "视频上传失败");
			}
		};
		UpLoadUtil.uploadVideo(getApplicationContext(), uuid, format, videoFileFinishListener, new UpLoadProgressListener() {
			@Override
			public void onProgress(PutObjectRequest request, final long currentSize, final long totalSize) {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadingDialog.show();
						// Multiplying before dividing keeps the long math from truncating to 0,
						// e.g. 512 of 2048 bytes gives 512 × 100 / 2048 = 25%.
						progressText.setText("视频上传中" + " " + currentSize * 100 / totalSize + "%");
					}
				});


			}
		});
	}

	private void uploadBytes(byte[] imageBytes) {
		// Non-null bytes are uploaded under "." plus the current milliseconds and the draft is
		// saved with the returned URL; null bytes go straight to saveDraft(null).
		if (imageBytes != null) {
			OssInterfaceUtil.uploadBytes(imageBytes, "." + System.currentTimeMillis(), new AsyncTaskUploadBytesFinishListener() {
				@Override
				public void uploadFinish(String remoteUrl) {

					saveDraft(remoteUrl);
				}
			});
		} else {

			saveDraft(null);
		}

	}

	final void saveDraft(String imageUrl) {
		// clear() first drops keys from an older draft, e.g. a seventh image or an old tag, so
		// they cannot leak into the restored form.
		SharedPreferences.Editor editor = getSharedPreferences("releasered_draft", MODE_PRIVATE).edit().clear();
		editor.putString("create_time", System.currentTimeMillis() + "");
		// status "1" and create_time are what onCreate checks to offer the draft.
		editor.putString("status", "1");
		editor.putString("taskname", taskNameEdit.getText().toString());
		editor.putString("introduce", introduceEdit.getText().toString());
		if (imageList != null && imageList.size() > 0) {
			// Images are stored under numbered keys from imagelist0 up; restoreDraft reads back
			// only indices 0 to 5, which matches the picker's limit of 6.
			for (int i = 0; i < imageList.size(); i++) {

				editor.putString("imagelist" + i, imageList.get(i));
			}
		}
		editor.putString("peoplenum", packetNumEdit.getText().toString());
		editor.putString("yongjin", moneyEdit.getText().toString());
		editor.putString("video_image_url", imageUrl);
		editor.putString("video_url", videoUrl);
		editor.putString("localurl", localVideoPath);
		editor.putString("voice_url", audioUrl);
		editor.putString("voice_length", audioLength + "");
		editor.putString("textview_tag", conditionText.getText().toString());
		// Only the first tag and first group are kept; restoreDraft rebuilds one-element lists
		// from them.
		if (tags != null && tags.size() > 0) {

			editor.putString("tag_id", tags.get(0).get("id"));
			editor.putString("tag_name", tags.get(0).get("tag"));
		}
		if (groupIds != null && groupIds.size() > 0) {
			editor.putString("arr_group_id", groupIds.get(0));
		}
		// User ids are joined with "_", e.g. [a, b, c] becomes "a_b_c", which restoreDraft splits
		// back apart.
		if (userIds != null && userIds.size() > 0) {
			String user = "";
			for (int i = 0; i < userIds.size(); i++) {
				if (i == userIds.size() - 1) {
					user += userIds.get(i);
				} else {
					user += userIds.get(i) + "_";
				}
			}
			editor.putString("arr_user", user);
		}
		if (nearbyUserIds != null && nearbyUserIds.size() > 0) {
			String nearbyUser = "";
			for (int i = 0; i < nearbyUserIds.size(); i++) {
				if (i == nearbyUserIds.size() - 1) {
					nearbyUser += nearbyUserIds.get(i);
				} else {
					nearbyUser += nearbyUserIds.get(i) + "_";
				}
			}
			editor.putString("arr_nearby", nearbyUser);
		}

		// commit() writes synchronously, so the draft is stored before finish() runs.
		editor.commit();
		ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(), "保存草稿成功");

		finish();
	}

	private void restoreDraft(SharedPreferences preferences) {
		// Writes every stored value back into the form; setting the edit texts also fires their
		// watchers, which recompute hints and totals.
		taskNameEdit.setText(preferences.getString("taskname", ""));
		introduceEdit.setText(preferences.getString("introduce", ""));
		conditionText.setText(preferences.getString("textview_tag", ""));
		packetNumEdit.setText(preferences.getString("peoplenum", ""));
		audioUrl = preferences.getString("voice_url", null);
		audioLength = Integer.parseInt(preferences.getString("voice_length", "0"));
		if (audioUrl != null) {
			voiceLayout.setVisibility(View.VISIBLE);
			voiceLengthText.setText(audioLength + "''");
		}
		if (imageList == null) {
			imageList = new ArrayList<>();
		}else {
			imageList.clear();
		}
		// Reads only keys 0 to 5 and skips null or empty entries, so gaps do not add blank images.
		for (int i = 0; i < 6; i++) {
			if (preferences.getString("imagelist" + i, null) != null && !"".equals(preferences.getString("imagelist" + i, null))) {

				imageList.add(preferences.getString("imagelist" + i, null));
				}
			}
		if (imageList != null && imageList.size() != 0){
			if (imageList.size() > 0) {
				addLayout.setVisibility(View.GONE);
				videoPlayer.setVisibility(View.GONE);
				picRecycler.setVisibility(View.VISIBLE);

				picAdapter = new PublishPicAdapter(this, imageList);
				picRecycler.setAdapter(picAdapter);
				// Tapping a restored image reopens the picker the same way the add button does,
				// with the same mode 2 split.
				picAdapter.setOnItemClickListener(new PublishPicAdapter.OnRecyclerViewItemClickListener() {
					@Override
					public void onItemClick(View view, int position) {

						if (pageFlag == 2) {

							Intent intent = new Intent();
							intent.setClass(PublishTaskRedActivity.this, MultiImageSelectorActivity.class);
// 是否显示调用相机拍照
							intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, false);
							intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_MULTI);
							intent.putExtra(MultiImageSelectorActivity.EXTRA_MAX_IMAGE, 6);
							intent.putStringArrayListExtra("data", new ArrayList<String>());
							startActivityForResult(intent, '!');

						} else {

							Intent intent = new Intent();
							intent.setClass(PublishTaskRedActivity.this, MultiImageSelectorActivity.class);
// 是否显示调用相机拍照
							intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, false);
							intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_MULTI);
							intent.putExtra(MultiImageSelectorActivity.EXTRA_MAX_IMAGE, 6);
							intent.putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_DEFAULT_SELECTED_LIST, imageList);
							startActivityForResult(intent, '!');

						}
					}
				});
			}
		}else {
			imageList = new ArrayList<>();
		}
		videoUrl = preferences.getString("video_url", null);

		videoImageUrl = preferences.getString("video_image_url", null);
		localVideoPath = preferences.getString("localurl", null);
		// A stored remote video URL switches the form to video display, playing from the saved
		// local path.
		if (videoUrl != null) {
			addLayout.setVisibility(View.GONE);
			picRecycler.setVisibility(View.GONE);
			videoPlayer.setVisibility(View.VISIBLE);
			if (videoImageUrl != null && !"".equals(videoImageUrl)) {

				SetImgUtil.loadImage(this, videoImageUrl, videoPlayer.al);
			}
			videoPlayer.a(localVideoPath, 1, "");
		}
		moneyEdit.setText(preferences.getString("yongjin", ""));
		String tag_id = preferences.getString("tag_id", null);
		String tag_name = preferences.getString("tag_name", null);
		// A tag is restored only when both its id and name were saved.
		if (tag_id != null && tag_name != null) {
			Map<String, String> tag = new HashMap<>();
			tag.put("id", tag_id);
			tag.put("tag", tag_name);
			tags = new ArrayList<>();
			tags.clear();
			tags.add(tag);
		}
		if (preferences.getString("arr_group_id", null) != null) {
			if (groupIds != null) {
				groupIds.clear();
			}
			groupIds.add(preferences.getString("arr_group_id", null));
		}
		if (preferences.getString("arr_user", null) != null) {
			if (userIds != null) {
				userIds.clear();
			}

			// Splitting on "_" reverses the join done in saveDraft, e.g. "a_b" gives [a, b].
			String[] u_s = preferences.getString("arr_user", "").split("_");
			if (u_s != null && u_s.length > 0) {
				for (int i = 0; i < u_s.length; i++) {
					userIds.add(u_s[i]);
				}

			}

		}
		if (preferences.getString("arr_nearby", null) != null) {
			if (nearbyUserIds != null) {
				nearbyUserIds.clear();
			}
			String[] nearbyArr = preferences.getString("arr_nearby", "").split("_");
			if (nearbyArr != null && nearbyArr.length > 0) {
				for (int i = 0; i < nearbyArr.length; i++) {
					nearbyUserIds.add(nearbyArr[i]);
				}

			}
		}
		SharedPreferences.Editor editor = preferences.edit();
		// Marking the draft "0" keeps onCreate from offering it again.
		editor.putString("status", "0");
		editor.commit();

	}

	/**
	 * Registered for "video_url"; it stores only the local path, which the upload finish callback
	 * and drafts use for playback.
	 */
	private BroadcastReceiver videoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			Bundle gpsbundle = intent.getExtras();
			localVideoPath = gpsbundle.getString("video_url");
		}
	};

	@Override
	protected void onDestroy() {
		// Unregisters both receivers registered in onCreate and releases the image uploader if one
		// was made.
		super.onDestroy();

		if (locationReceiver != null) {
			unregisterReceiver(locationReceiver);
		}
		if (videoReceiver != null) {
			unregisterReceiver(videoReceiver);
		}
		if (uploadImageUtils != null) {
			uploadImageUtils.release();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses any recording playback started from the voice row when the screen leaves the
		// foreground.
		MediaManager.pause();
	}


	private void checkRecordPermission() {
		// Both permissions are needed because the recording probe writes a file to external
		// storage.
		if (hasPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
			showRecordPop();
		} else {
			ActivityCompat.requestPermissions(PublishTaskRedActivity.this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
		}
	}

	private boolean hasPermissions(String[] permissions) {
		// Returns false on the first permission not granted; an empty array gives true.
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == PERMISSION_REQUEST_CODE) {
			// The first denial calls handlePermissionDenied once and stops the loop; the settings
			// dialog follows. An empty result array counts as all granted and opens the recorder.
			boolean hasPermissionDismiss = false;//有权限没有通过
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					hasPermissionDismiss = true;
					AppUtils.handlePermissionDenied(this);
					break;
				}
			}
			if (!hasPermissionDismiss) { //如果所有的权限都授予了
				showRecordPop();
			} else {
				showPermissionDialog();
			}
		}
	}

	private void showRecordPop() {
		// Same recording flow as the record button: commit is hidden until the callback starts the
		// upload and moneyEntered decides the button again.
		commitBtn.setVisibility(View.GONE);
		PopWindowUtil.show_record(titleText, new RecordCallback() {
			@Override
			public void callbackString(byte[] string, int length) {

				uploadAudio(string, "" + System.currentTimeMillis());
				audioLength = length;
				if (moneyEntered()) {
					commitBtn.setVisibility(View.VISIBLE);
				} else {
					commitBtn.setVisibility(View.GONE);
				}
			}
		});
	}

	private void showPermissionDialog() {
		PopWindowUtil.showCenterPop(titleText, "权限未开启", "摄像和录音权限未开启", "取消", "设置权限", 1, new PopCallback() {
			@Override
			public void positive() {

				// Opens this app's system details page through a "package" URI so the user can
				// grant the permissions by hand.
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package", TimeApplication.getInstance().getPackageName(), null);
				intent.setData(uri);
				PublishTaskRedActivity.this.startActivity(intent);
			}

			@Override
			public void dismiss() {
			}
		});
	}

	// 金额能解析且大于0 (只输入小数点时不算)
	private boolean moneyEntered() {
		// Empty text is read as "0", so both empty input and "0.00" give false while "3" gives
		// true; the upload callbacks use this to decide whether commit is visible.
		try {
			return Double.parseDouble(moneyEdit.getText().toString().isEmpty() ? "0" : moneyEdit.getText().toString()) > 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}

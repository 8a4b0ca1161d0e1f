/*
 * Runs the screen where a user submits an operator certification: a real name, a job title and two
 * ID card photos, a front and a back. Each photo is chosen through GalleryFinal, shown as a
 * preview, then compressed to a JPEG in the cache directory and uploaded asynchronously to a
 * private OSS bucket. Upload callbacks count successes in successNum. When the expected count is
 * reached, a START_OSS_EDIT message reaches myHandler, which fills in the PTJobAuthentication and
 * saves it. If the record passed in has status -2, the screen runs as a resubmission: accepted
 * parts are shown and locked, and only rejected parts must be supplied again.
 */
package com.cyridor.app.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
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
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.bean.PTAuthImageKey;
import com.cyridor.app.bean.PTAuthJob;
import com.cyridor.app.model.PTJobAuthentication;
import com.cyridor.app.task.OSSInitialize;
import com.cyridor.app.widget.cameraview.util.PictureUtil;
import com.cyridor.app.widget.cameraview.util.Utils;
import com.cyridor.app.widget.cameraview.util.constant.Constant;
import com.cyridor.app.widget.galleryfinalview.listener.PicassoPauseOnScrollListener;
import com.cyridor.app.widget.galleryfinalview.loader.PicassoImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 操作员认证
 */
public class PositionCertificationActivity extends SwipeBackActivity implements OnClickListener {
	public static final String TAG = "PositionCertificationActivity";
	/**
	 * Intent extra key for the serialized PTJobAuthentication that the launching screen may pass;
	 * without it an empty record is used.
	 */
	public static final String PositionCertification = "PositionCertification";
	/**
	 * Record being edited and finally saved; always non-null once init has run.
	 */
	public PTJobAuthentication myJobAuth;

	private ThemeConfig themeConfig; // 主题配置信息

	private RelativeLayout root_view; // 根布局
	private EditText et_real_name; // 操作员真实姓名输入框
	private EditText et_position_name; // 操作员职务输入框

	private Button btn_personal_preserve; // 保存
	private Button btn_return; // 返回键
	private Button btn_help; // 帮助按钮

	private ImageView iv_identitycard_front; // 身份证正面
	private RelativeLayout rl_identitycard_front; // 选择身份证正面
	private Button btn_identitycard_front; // 选择身份证正面按钮

	private ImageView iv_identitycard_verso; // 身份证反面
	private RelativeLayout rl_identitycard_verso; // 选择身份证反面
	private Button btn_identitycard_verso; // 选择身份证反面按钮

	/**
	 * Image keys from the incoming record, set by initFailedImg; in resubmission mode their status
	 * decides which photos must be re-uploaded and counted.
	 */
	private PTAuthImageKey authFrontImageKey;
	private PTAuthImageKey authHandImageKey;

	/**
	 * Each list holds at most the single photo picked for its side, because the gallery is
	 * configured for one selection and each new result replaces the old one.
	 */
	private List<PhotoInfo> myPhotoList1; // 选择的身份证正面信息
	private List<PhotoInfo> myPhotoList2; // 选择的身份证反面信息

	/**
	 * Only GALLERY (front) and CROP (back) are used in the shown code; they identify the card side
	 * for gallery results, delete prompts and permission requests.
	 */
	private final int REQUEST_CODE_CAMERA = 1000; // 调用系统相机请求吗
	private final int REQUEST_CODE_GALLERY = 1001; // 调用系统相册请求码
	private final int REQUEST_CODE_CROP = 1002; // 调用系统裁剪请求码
	private final int REQUEST_CODE_EDIT = 1003; // 调用系统编辑图片

	private static final int REQUEST_CODE_ASK_PERMISSIONS_CAMERA = 1111;

	private final int START_OSS_EDIT = 2; // 修改用户信息
	private final int START_SERVICE = 3; // 连接服务器

	/**
	 * Object keys returned by successful uploads; they are copied into the saved record by the
	 * START_OSS_EDIT handler.
	 */
	private String jobFrontKey; // 身份证正面名称
	private String jobHandKey; // 身份证反面名称
	private String userName; // 用户名

	private LayoutInflater inflater;

	private Message message;
	public OSS oss;

	private RelativeLayout rl_loaded_front; // 上传成功的提示
	private RelativeLayout rl_loaded_verso; // 上传成功的提示

	private RelativeLayout sip_init_waiting; // 上传中提示

	private FunctionConfig functionConfig;

	private LinearLayout ll_hint_text_data; // 数据不匹配提示
	/**
	 * Set in init when the incoming record has status -2; it switches validation, the expected
	 * upload count and how the record is rebuilt.
	 */
	private boolean isAuthFailed = false; // 是否认证失败
	/**
	 * The name and title from a rejected submission; checkNameAndJobTitle refuses a save that
	 * repeats both unchanged. Both stay null unless the job part had status -1.
	 */
	private String errorRealName; // 错误的姓名
	private String errorJobTitle; // 错误的职务

	/**
	 * Cache directory with a trailing slash; compressed photos are written here before upload.
	 */
	private String cachePath; // 照片缓存路径

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_position_certification);
		init();

		// userName is read after init and used only at save time, to build file names, OSS object
		// keys and the record's user ID.
		userName = HubUser.current().getName();
	}

	private void init() {
		// Builds the whole screen: it loads the record, creates the OSS client, binds the views
		// and configures the gallery. It then applies resubmission state and finally attaches the
		// text watchers.
		cachePath = getCacheDir() + "/";
		PTJobAuthentication jobAuth = (PTJobAuthentication) getIntent().getSerializableExtra(PositionCertification);
		if (jobAuth != null) {
			myJobAuth = jobAuth;
		} else {
			myJobAuth = new PTJobAuthentication();
		}

		Log.i(TAG, " init()   myJobAuth:  " + myJobAuth.toString());

		// The OSS client is kept in a field because getOSSUrl needs it to sign private-bucket URLs
		// for already uploaded images.
		OSSInitialize ossInitialize = new OSSInitialize(this);
		oss = ossInitialize.GetOSS();

		myPhotoList1 = new ArrayList<PhotoInfo>();
		myPhotoList2 = new ArrayList<PhotoInfo>();

		root_view = (RelativeLayout) findViewById(R.id.root_view);
		rl_loaded_front = (RelativeLayout) findViewById(R.id.rl_loaded_front);
		rl_loaded_verso = (RelativeLayout) findViewById(R.id.rl_loaded_verso);
		sip_init_waiting = (RelativeLayout) findViewById(R.id.sip_init_waiting);

		ll_hint_text_data = (LinearLayout) findViewById(R.id.ll_hint_text_data);

		btn_personal_preserve = (Button) findViewById(R.id.btn_personal_preserve);
		btn_personal_preserve.setOnClickListener(this);

		btn_return = (Button) findViewById(R.id.btn_return);
		btn_return.setOnClickListener(this);

		btn_help = (Button) findViewById(R.id.btn_help);
		btn_help.setOnClickListener(this);

		iv_identitycard_front = (ImageView) findViewById(R.id.iv_identitycard_front);
		rl_identitycard_front = (RelativeLayout) findViewById(R.id.rl_identitycard_front);
		btn_identitycard_front = (Button) findViewById(R.id.btn_identitycard_front);
		iv_identitycard_front.setOnClickListener(this);

		iv_identitycard_verso = (ImageView) findViewById(R.id.iv_identitycard_verso);
		rl_identitycard_verso = (RelativeLayout) findViewById(R.id.rl_identitycard_verso);
		btn_identitycard_verso = (Button) findViewById(R.id.btn_identitycard_verso);
		iv_identitycard_verso.setOnClickListener(this);

		et_real_name = (EditText) findViewById(R.id.et_real_name);
		et_position_name = (EditText) findViewById(R.id.et_id_card_number);
		et_real_name.setCursorVisible(true);
		et_position_name.setCursorVisible(true);

		// GalleryFinal must be initialized here, before any click can call openGallerySingle.
		startGallery(); // 初始化图片选择器


		// initAuthFailed runs before the text watchers are attached below, so its setText calls do
		// not trigger them; it sets the hint visibility itself instead.
		if (myJobAuth != null && myJobAuth.getStatus() == -2) {
			initAuthFailed();
			isAuthFailed = true;
		}
		btn_identitycard_front.setOnClickListener(this);
		btn_identitycard_verso.setOnClickListener(this);

		// In resubmission mode, the mismatch hint is shown whenever the name and title are empty
		// or equal to the rejected pair. The edited field's text is used untrimmed, while the
		// other field is trimmed.
		et_real_name.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (myJobAuth != null && myJobAuth.getStatus() == -2) {
					String name = s.toString();// 当前输入框的值
					String number = et_position_name.getText().toString().trim();

					// 不一致，提示信息显示；一致则不显示
					if (!checkNameAndJobTitle(name, number)) {
						ll_hint_text_data.setVisibility(View.VISIBLE);
					} else {
						ll_hint_text_data.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		et_position_name.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (myJobAuth != null && myJobAuth.getStatus() == -2) {
					String name = et_real_name.getText().toString().trim();
					String number = s.toString(); // 当前输入框的值

					// 不一致，提示信息显示；一致则不显示
					if (!checkNameAndJobTitle(name, number)) {
						ll_hint_text_data.setVisibility(View.VISIBLE);
					} else {
						ll_hint_text_data.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Returns false when either value is empty, or when both equal the rejected pair. For example,
	 * with a rejected pair of ("Li", "Clerk"), entering ("Li", "Clerk") gives false and entering
	 * ("Li", "Manager") gives true. If no rejected pair was recorded, equals(null) is false, so
	 * any two non-empty values pass.
	 */
	private boolean checkNameAndJobTitle(String name, String jobTitle) {
		boolean isSuccess = true; // 是否正确
		Log.i(TAG, "checkNameAndNumber  name：" + name + "   jobTitle: " + jobTitle + "   errorRealName: " + errorRealName + "  errorJobTitle: " + errorJobTitle);
		if (name == null || !(name.length() > 0) || jobTitle == null || !(jobTitle.length() > 0)) {
			isSuccess = false;
		}

		// This second check overrides the first result whenever both values are present, so the
		// empty case can only end as false.
		if (name != null && name.length() > 0 && jobTitle != null && jobTitle.length() > 0) {
			if (name.equals(errorRealName) && jobTitle.equals(errorJobTitle)) {
				isSuccess = false;
			} else {
				isSuccess = true;
			}
		}
		Log.i(TAG, "checkNameAndNumber  是否正确 ：" + isSuccess + "   errorRealName: " + errorRealName + "  errorJobTitle: " + errorJobTitle);
		return isSuccess;
	}

	/**
	 * Puts the screen into resubmission state per part. A job part with status -1 is prefilled and
	 * recorded as the rejected pair, with the hint shown. A status of 1 is prefilled and locked.
	 * For each image, status 1 or -1 picks the banner text, and only -1 shows the re-upload
	 * control that opens the gallery for that side.
	 */
	private void initAuthFailed() {
		this.initFailedImg();

		PTAuthJob authJob = myJobAuth.getAuthJob();
		PTAuthImageKey authFrontImageKey = myJobAuth.getJobFrontKey();
		PTAuthImageKey authHandImageKey = myJobAuth.getJobHandKey();

		if (authJob.getStatus() == -1) {
			ll_hint_text_data.setVisibility(View.VISIBLE);
			et_real_name.setText(authJob.getName());
			et_position_name.setText(authJob.getJobTitle());
			errorJobTitle = authJob.getJobTitle();
			errorRealName = authJob.getName();
		} else if (authJob.getStatus() == 1) {
			et_real_name.setText(authJob.getName());
			et_position_name.setText(authJob.getJobTitle());
			et_real_name.setEnabled(false);
			et_position_name.setEnabled(false);
		}

		RelativeLayout rl_hint_uploading_front = (RelativeLayout) findViewById(R.id.rl_hint_uploading);
		TextView tv_auth_success_front = (TextView) findViewById(R.id.tv_auth_success_front);
		RelativeLayout rl_hint_uploading_verso = (RelativeLayout) findViewById(R.id.rl_hint_uploading_verso);
		TextView tv_auth_success_verso = (TextView) findViewById(R.id.tv_auth_success_verso);

		rl_hint_uploading_front.setOnClickListener(this);
		// The loaded banner is shown for both sides regardless of status. Its text is set only for
		// status 1 or -1; any other status keeps the layout's default text.
		rl_loaded_front.setVisibility(View.VISIBLE);

		if (authFrontImageKey.getStatus() == 1) {
			tv_auth_success_front.setText(getResources().getString(R.string.authentication_data_title1));
		} else if (authFrontImageKey.getStatus() == -1) {
			tv_auth_success_front.setText(getResources().getString(R.string.authentication_data_title2));
			rl_hint_uploading_front.setVisibility(View.VISIBLE);
		}

		rl_hint_uploading_verso.setOnClickListener(this);
		rl_loaded_verso.setVisibility(View.VISIBLE);

		if (authHandImageKey.getStatus() == 1) {
			tv_auth_success_verso.setText(getResources().getString(R.string.authentication_data_title1));
		} else if (authHandImageKey.getStatus() == -1) {
			tv_auth_success_verso.setText(getResources().getString(R.string.authentication_data_title2));
			rl_hint_uploading_verso.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * 初始化图片信息
	 */
	private void initFailedImg() {

		// These fields are read again later by onClick, uploadData and the handler, so in
		// resubmission mode they must be non-null.
		authFrontImageKey = myJobAuth.getJobFrontKey();
		authHandImageKey = myJobAuth.getJobHandKey();

		// 如果用户已经上传了照片
		if (authFrontImageKey == null || authFrontImageKey.getImageKey() == null
				|| authFrontImageKey.getImageKey().length() <= 0) {
		} else {
			String authFrontImageUrl = getOSSUrl(authFrontImageKey.getImageKey());
			iv_identitycard_front.setEnabled(false);
			iv_identitycard_front.setVisibility(View.VISIBLE);
			Utils.getUriToView(this, authFrontImageUrl, iv_identitycard_front);
			rl_identitycard_front.setVisibility(View.GONE);
		}

		if (authHandImageKey == null || authHandImageKey.getImageKey() == null
				|| authHandImageKey.getImageKey().length() <= 0) {
		} else {
			String authHandImageUrl = getOSSUrl(authHandImageKey.getImageKey());
			iv_identitycard_verso.setEnabled(false);
			iv_identitycard_verso.setVisibility(View.VISIBLE);
			Utils.getUriToView(this, authHandImageUrl, iv_identitycard_verso);
			rl_identitycard_verso.setVisibility(View.GONE);
		}
	}

	/**
	 * index is the side's request code: GALLERY restores the front picker, CROP the back one.
	 */
	private void initDeleteImage(int index) {
		// 如果用户点击了确定按钮
		if (index == REQUEST_CODE_GALLERY) {
			rl_identitycard_front.setVisibility(View.VISIBLE);
			iv_identitycard_front.setVisibility(View.GONE);
		} else if (index == REQUEST_CODE_CROP) {
			rl_identitycard_verso.setVisibility(View.VISIBLE);
			iv_identitycard_verso.setVisibility(View.GONE);
		}
	}

	/** 判断是否包含数字 */
	public boolean isNumeric(String str) {
		boolean flag = false;
		Pattern pattern = Pattern.compile(".*\\d+.*");
		Matcher matcher = pattern.matcher(str);
		if (matcher.matches())
			flag = true;
		return flag;
	}

	/**
	 * 申请权限
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The permission request code is the side's gallery request code, so a grant opens the
		// gallery for the same side the user tapped. A denial or an empty result does nothing.
		switch (requestCode) {
			case REQUEST_CODE_GALLERY:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					GalleryFinal.openGallerySingle(REQUEST_CODE_GALLERY, functionConfig, mOnHanlderResultCallback);
				}
				break;
			case REQUEST_CODE_CROP:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					GalleryFinal.openGallerySingle(REQUEST_CODE_CROP, functionConfig, mOnHanlderResultCallback);
				}
				break;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onClick(final View v) {
		// Each clicked view is disabled for 1200 ms to absorb repeated taps. myHandler re-enables
		// it on the main thread.
		v.setEnabled(false);
		myHandler.postDelayed(new Runnable() {
			public void run() {
				v.setEnabled(true);
			}
		}, 1200);
		switch (v.getId()) {
			case R.id.btn_return: // 返回键
				finish();
				break;
			case R.id.btn_help: {
				Intent intent1 = new Intent();
				intent1.setClass(PositionCertificationActivity.this, AuthExplainActivity.class);
				startActivity(intent1);
				break;
			}
			case R.id.iv_identitycard_front: // 点击身份证正面，弹出删除提示
				popCancelImage(root_view, getResources().getString(R.string.delete_image), REQUEST_CODE_GALLERY);
			break;
			case R.id.rl_hint_uploading: {
				// On devices flagged as Android 6 or later, CAMERA permission is checked at
				// runtime. If it is missing, it is requested with the side's request code, and
				// onRequestPermissionsResult opens the gallery after a grant.
				if (DemoApplication.isAndroid6) {
					// 申请CAMERA权限
					try {
						int hasWriteContactsPermission = this.checkSelfPermission(Manifest.permission.CAMERA);
						if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
							requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_GALLERY);
						} else {
							GalleryFinal.openGallerySingle(REQUEST_CODE_GALLERY, functionConfig, mOnHanlderResultCallback);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_SHORT).show();
					}
				} else {
					GalleryFinal.openGallerySingle(REQUEST_CODE_GALLERY, functionConfig, mOnHanlderResultCallback);
				}
			}
			break;
			case R.id.btn_identitycard_front: // 打开相册，选择身份证正面
				if (DemoApplication.isAndroid6) {
					// 申请CAMERA权限
					try {
						int hasWriteContactsPermission = this.checkSelfPermission(Manifest.permission.CAMERA);
						if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
							requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_GALLERY);
						} else {
							GalleryFinal.openGallerySingle(REQUEST_CODE_GALLERY, functionConfig, mOnHanlderResultCallback);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_SHORT).show();
					}
				} else {
					GalleryFinal.openGallerySingle(REQUEST_CODE_GALLERY, functionConfig, mOnHanlderResultCallback);
				}
				break;
			case R.id.iv_identitycard_verso: // 点击身份证反面，弹出删除提示
				popCancelImage(root_view, getResources().getString(R.string.delete_image), REQUEST_CODE_CROP);
				break;
			case R.id.rl_hint_uploading_verso: {
				if (DemoApplication.isAndroid6) {
					// 申请CAMERA权限
					try {
						int hasWriteContactsPermission = this.checkSelfPermission(Manifest.permission.CAMERA);
						if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
							requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CROP);
						} else {
							GalleryFinal.openGallerySingle(REQUEST_CODE_CROP, functionConfig, mOnHanlderResultCallback);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_SHORT).show();
					}
				} else {
					GalleryFinal.openGallerySingle(REQUEST_CODE_CROP, functionConfig, mOnHanlderResultCallback);
				}
				break;
			}
			case R.id.btn_identitycard_verso: // 打开相册，选择身份证反面
				if (DemoApplication.isAndroid6) {
					// 申请CAMERA权限
					try {
						int hasWriteContactsPermission = this.checkSelfPermission(Manifest.permission.CAMERA);
						if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
							requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CROP);
						} else {
							GalleryFinal.openGallerySingle(REQUEST_CODE_CROP, functionConfig, mOnHanlderResultCallback);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_SHORT).show();
					}
				} else {
					GalleryFinal.openGallerySingle(REQUEST_CODE_CROP, functionConfig, mOnHanlderResultCallback);
				}
				break;
			// Validation order: name non-empty, name without digits, title non-empty, then photos.
			// Each failure hides the waiting overlay that was just shown and leaves the switch
			// without uploading.
			case R.id.btn_personal_preserve: // 保存操作员认证信息，完成注册流程
				// 1.操作员真实姓名不能为空(姓名字段)
				// 2.操作员身份证照片不能为空
				sip_init_waiting.setVisibility(View.VISIBLE);
				String realName = et_real_name.getText().toString().trim();
				String number = et_position_name.getText().toString().trim();
				if (realName == null || !(realName.length() > 0)) {
					DemoApplication.showToast(this, getString(R.string.name_not_null), true);
					sip_init_waiting.setVisibility(View.GONE);
					break;
				}

				if (isNumeric(realName)) {
					DemoApplication.showToast(this, getString(R.string.name_not_format_incorrect), true);
					sip_init_waiting.setVisibility(View.GONE);
					break;
				}

				if (number == null || !(number.length() > 0)) {
					DemoApplication.showToast(this, getString(R.string.position_not_null), true);
					sip_init_waiting.setVisibility(View.GONE);
					break;
				}

				if (!isAuthFailed) {
					if (myPhotoList1 == null || !(myPhotoList1.size() > 0)) {
						DemoApplication.showToast(this, getString(R.string.idcard_not_img3), true);
						sip_init_waiting.setVisibility(View.GONE);
						break;
					}

					if (myPhotoList2 == null || !(myPhotoList2.size() > 0)) {
						DemoApplication.showToast(this, getString(R.string.idcard_not_img4), true);
						sip_init_waiting.setVisibility(View.GONE);
						break;
					}
				} else {
					// In resubmission mode, a visible mismatch hint blocks saving. A new photo is
					// required only for a side whose image was rejected with status -1.
					if (ll_hint_text_data.getVisibility() == View.VISIBLE) {
						DemoApplication.showToast(this, getString(R.string.not_authentication_data), true);
						sip_init_waiting.setVisibility(View.GONE);
						break;
					}
					if (authFrontImageKey.getStatus() == -1) {
						if (myPhotoList1 == null || !(myPhotoList1.size() > 0)) {
							DemoApplication.showToast(this, getString(R.string.idcard_not_img3), true);
							sip_init_waiting.setVisibility(View.GONE);
							break;
						}
					}

					if (authHandImageKey.getStatus() == -1) {
						if (myPhotoList2 == null || !(myPhotoList2.size() > 0)) {
							DemoApplication.showToast(this, getString(R.string.idcard_not_img4), true);
							sip_init_waiting.setVisibility(View.GONE);
							break;
						}
					}

				}

				// The save button stays disabled until the save callback fails or an upload fails;
				// on success the screen finishes.
				btn_personal_preserve.setEnabled(false);
				// 每次保存重新统计上传成功的图片数
				successNum = 0;
				String path1;
				// For user name u1, the front photo is written to the cache as
				// u1.jobtitle.front.jpg and uploaded under the object key u1.jobtitle.front; the
				// back photo uses jobtitle.hand instead.
				if (myPhotoList1 != null && myPhotoList1.size() > 0) {
					path1 = compressedImage(myPhotoList1.get(0).getPhotoPath(), ".jobtitle.front");
					uploadData(path1, userName + ".jobtitle.front", 1);
				}

				String path2;
				if (myPhotoList2 != null && myPhotoList2.size() > 0) {
					path2 = compressedImage(myPhotoList2.get(0).getPhotoPath(), ".jobtitle.hand");
					uploadData(path2, userName + ".jobtitle.hand", 2);
				}
				// A resubmission with no rejected image starts no upload, so the save is sent here.
				if (isAuthFailed && authFrontImageKey.getStatus() != -1 && authHandImageKey.getStatus() != -1) {
					// Without this, a resubmission with no rejected image would never reach the
					// handler, because successNum only grows in upload callbacks.
					myHandler.sendEmptyMessage(START_OSS_EDIT);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 给ImageView设值
	 *
	 * @param path
	 * @param imageView
	 */
	private void setImageToPath(String path, ImageView imageView) {
		// Only a scaled-down bitmap is used for the preview; the file that gets uploaded is
		// produced separately by compressedImage at save time.
		Bitmap bm = PictureUtil.getSmallBitmap(path);
		imageView.setImageBitmap(bm);
	}

	/**
	 * Receives gallery results keyed by the side's request code. Failures only show the library's
	 * error message.
	 */
	private GalleryFinal.OnHanlderResultCallback mOnHanlderResultCallback = new GalleryFinal.OnHanlderResultCallback() {
		@Override
		public void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList) {


			// 初始化图片选择器组件资源
			initImageLoader(PositionCertificationActivity.this);

			// 选择图片后判断
			if (reqeustCode == REQUEST_CODE_GALLERY) {
				// A non-empty result replaces the side's previous photo, shows its preview and
				// hides the picker and the loaded banner. It re-enables the ImageView, which
				// initFailedImg may have disabled, so a tap can now prompt deletion.
				if (resultList != null && resultList.size() > 0) {
					myPhotoList1.clear();
					myPhotoList1.addAll(resultList);
					iv_identitycard_front.setVisibility(View.VISIBLE);
					setImageToPath(myPhotoList1.get(0).getPhotoPath(), iv_identitycard_front);
					rl_identitycard_front.setVisibility(View.GONE);
					rl_loaded_front.setVisibility(View.GONE);
					iv_identitycard_front.setEnabled(true);
				}
			} else if (reqeustCode == REQUEST_CODE_CROP) {
				if (resultList != null && resultList.size() > 0) {
					myPhotoList2.clear();
					myPhotoList2.addAll(resultList);
					iv_identitycard_verso.setVisibility(View.VISIBLE);
					setImageToPath(myPhotoList2.get(0).getPhotoPath(), iv_identitycard_verso);
					rl_identitycard_verso.setVisibility(View.GONE);
					rl_loaded_verso.setVisibility(View.GONE);
					iv_identitycard_verso.setEnabled(true);
				}
			}
		}

		@Override
		public void onHanlderFailure(int requestCode, String errorMsg) {
			Toast.makeText(PositionCertificationActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * 选择系统相册组建类
	 */
	private void startGallery() {

		// Configures single selection with edit, crop and preview enabled and the camera disabled.
		// Crop output replaces the source, so the photo path points at the cropped file.
		themeConfig = ThemeConfig.DEFAULT;
		FunctionConfig.Builder functionConfigBuilder = new FunctionConfig.Builder();
		ImageLoader imageLoader = new PicassoImageLoader();
		PauseOnScrollListener pauseOnScrollListener = new PicassoPauseOnScrollListener(false, true);

		// 配置功能
		functionConfigBuilder.setMutiSelectMaxSize(1); // 设置只选中一张图
		functionConfigBuilder.setEnableEdit(true);
		functionConfigBuilder.setEnableCrop(true);
		functionConfigBuilder.setCropReplaceSource(true);
		functionConfigBuilder.setEnableCamera(false);
		functionConfigBuilder.setEnablePreview(true);
		functionConfig = functionConfigBuilder.build();

		// 配置imageloader
		CoreConfig coreConfig = new CoreConfig.Builder(this, imageLoader, themeConfig)
				.setFunctionConfig(functionConfig).setPauseOnScrollListener(pauseOnScrollListener).setNoAnimcation(false).build();

		GalleryFinal.init(coreConfig);

		initImageLoader(this);
		initFresco();
	}

	// Universal-Image-Loader
	private void initImageLoader(Context context) {
		// Sets up Universal-Image-Loader on the shared singleton with LIFO loading, MD5-named disk
		// cache files and a disk cache limited to 50 × 1024 × 1024 bytes.
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
		config.threadPriority(Thread.NORM_PRIORITY - 2);
		config.denyCacheImageMultipleSizesInMemory();
		config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
		config.tasksProcessingOrder(QueueProcessingType.LIFO);
		config.writeDebugLogs(); // Remove for release app

		com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config.build());
	}

	private void initFresco() {
		// Initializes Fresco with 32-bit ARGB bitmaps.
		ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this).setBitmapsConfig(Bitmap.Config.ARGB_8888).build();
		Fresco.initialize(this, config);
	}

	/**
	 * 删除裁剪、拍照、本地选择的照片
	 *
	 * @param convertView 布局
	 */
	private void popCancelImage(View convertView, String title, final int index) {
		// Shows a full-screen, focusable confirmation popup that is not dismissed by outside
		// touches. Cancel only closes it. Confirm removes the photo of the side given by index and
		// restores that side's picker. Both buttons also clear the entry animation.
		inflater = LayoutInflater.from(this);
		final PopupWindow popQuit = new PopupWindow(this);
		View viewQuit = inflater.inflate(R.layout.sold_cancel_popupwindows, null);
		TextView tv_title = (TextView) viewQuit.findViewById(R.id.tv_title);
		tv_title.setText(title);
		final LinearLayout time_ll_popup3 = (LinearLayout) viewQuit.findViewById(R.id.ll_popup);
		popQuit.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popQuit.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		popQuit.setBackgroundDrawable(new BitmapDrawable());
		popQuit.setFocusable(true);
		popQuit.setOutsideTouchable(false);

		popQuit.setContentView(viewQuit);
		time_ll_popup3.startAnimation(AnimationUtils.loadAnimation(this, R.anim.activity_translate_in));
		popQuit.showAtLocation(convertView, Gravity.CENTER, 0, 0);
		TextView tv_quit_cancel = (TextView) viewQuit.findViewById(R.id.tv_cancel);
		tv_quit_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				popQuit.dismiss();
				time_ll_popup3.clearAnimation();
			}
		});
		TextView tv_quit_determine = (TextView) viewQuit.findViewById(R.id.tv_determine);
		tv_quit_determine.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (index == REQUEST_CODE_GALLERY) {
					// If the side has no local photo, nothing is removed and the popup simply
					// closes.
					if (myPhotoList1 != null && myPhotoList1.size() > 0) {
						myPhotoList1.remove(0);
						initDeleteImage(index);
						Log.i(TAG, "myPhotoList size:" + myPhotoList1.size());
					}
				} else if (index == REQUEST_CODE_CROP) {
					if (myPhotoList2 != null && myPhotoList2.size() > 0) {
						myPhotoList2.remove(0);
						initDeleteImage(index);
						Log.i(TAG, "myPhotoList size:" + myPhotoList2.size());
					}
				}
				popQuit.dismiss();
				time_ll_popup3.clearAnimation();
			}
		});
	}

	/**
	 * Number of uploads that have succeeded in the current save attempt; reset in onClick before
	 * uploads start and compared against the expected count in uploadData.
	 */
	private int successNum = 0;
	/**
	 * The Handler is created with the activity, so messages from the upload callback's delay
	 * thread are handled on the main thread, where views and the record are updated.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				// 添加操作员认证资料
				case START_OSS_EDIT:

					// A first submission builds all three parts with status 0 and uses both
					// uploaded keys.
					if (!isAuthFailed) {
						// 设置数据
						PTAuthJob authJob = new PTAuthJob();
						authJob.setJobTitle(et_position_name.getText().toString().trim());
						authJob.setName(et_real_name.getText().toString().trim());
						authJob.setStatus(0);

						myJobAuth.setAuthJob(authJob);

						PTAuthImageKey frontKey = new PTAuthImageKey();
						frontKey.setImageKey(jobFrontKey);
						frontKey.setStatus(0);
						myJobAuth.setJobFrontKey(frontKey);

						PTAuthImageKey handKey = new PTAuthImageKey();
						handKey.setImageKey(jobHandKey);
						handKey.setStatus(0);
						myJobAuth.setJobHandKey(handKey);
					} else {
						// A resubmission replaces only the parts whose status is -1, setting them
						// to status 0. Accepted parts keep their existing data, and their upload
						// keys, which stay null because they were never uploaded, are not used.
						if (myJobAuth.getAuthJob().getStatus() == -1) {
							PTAuthJob authJob = new PTAuthJob();
							authJob.setJobTitle(et_position_name.getText().toString().trim());
							authJob.setName(et_real_name.getText().toString().trim());
							authJob.setStatus(0);
							myJobAuth.setAuthJob(authJob);
						}


						if (authFrontImageKey.getStatus() == -1) {
							PTAuthImageKey frontKey = new PTAuthImageKey();
							frontKey.setImageKey(jobFrontKey);
							frontKey.setStatus(0);
							myJobAuth.setJobFrontKey(frontKey);

						}

						if (authHandImageKey.getStatus() == -1) {
							PTAuthImageKey handKey = new PTAuthImageKey();
							handKey.setImageKey(jobHandKey);
							handKey.setStatus(0);
							myJobAuth.setJobHandKey(handKey);
						}
					}
					// The overall status is set to 1 and the user ID to the current user's name
					// before the save.
					myJobAuth.setStatus(1);
					myJobAuth.setUserID(userName);
					myJobAuth.save(new PTJobAuthentication.SaveCallback() {
						@Override
						public void onSaved(boolean flag) {
							// On a failed save, the button and overlay are restored and a toast
							// asks the user to try again. successNum is reset on the next click,
							// so a retry recounts uploads.
							if (!flag) {
								btn_personal_preserve.setEnabled(true);
								sip_init_waiting.setVisibility(View.GONE);
								DemoApplication.showToast(PositionCertificationActivity.this,
										getString(R.string.order_again_operate), true);
								return;
							}
							// RESULT_OK tells the launching screen that the certification was
							// saved.
							PositionCertificationActivity.this.setResult(RESULT_OK);
							PositionCertificationActivity.this.finish();
						}
					});
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Builds a signed URL for an object in the private bucket; returns null and prints the stack
	 * trace if the client throws ClientException.
	 */
	private String getOSSUrl(String objectKey) {
		String url = null;
		try {
			url = Utils.getPrivateUrlFromOSS(oss, Constant.PrivateBucket, objectKey);
			Log.d(TAG, "url= " + url);
		} catch (ClientException e) {
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * position 1 stores the returned object key as the front key, and any other value as the hand
	 * key. photoName is used directly as the object key.
	 */
	private void uploadData(String photoPath, String photoName, final int position) {

		Log.d(TAG, "uploadData  photoName: " + photoName);

		OSSProgressCallback<PutObjectRequest> progressCallback = new OSSProgressCallback<PutObjectRequest>() {
			@Override
			public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
				Log.d(TAG, "PutObject-----------currentSize: " + currentSize + " totalSize: " + totalSize);
			}
		};

		Utils.ossAsyncPutPrivateObject(this, photoName, photoPath, progressCallback,
				new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
					@Override
					public void onSuccess(PutObjectRequest request, PutObjectResult result) {
						Log.d(TAG, "putObjectRequest=" + request.toString() + "    ,putObjectResult="
								+ result.toString());
						Log.d(TAG, "putObjectRequest   request.getBucketName(): " + request.getBucketName()
								+ "    ,request.getObjectKey()= " + request.getObjectKey() + "    ,request.getCallbackParam()= "
								+ request.getCallbackParam() + "    ,request.getCallbackVars= " + request.getCallbackVars());
						Log.d(TAG, "putObjectresult result.getETag(): " + result.getETag()
								+ "    ,result.getServerCallbackReturnBody()= " + result.getServerCallbackReturnBody());

						// 获得图片路径
						getOSSUrl(request.getObjectKey());
						int sum = 0;
						// The key is taken from the request, so it equals the photoName passed in,
						// for example u1.jobtitle.front.
						if (position == 1) {
							jobFrontKey = request.getObjectKey();
						} else {
							jobHandKey = request.getObjectKey();
						}

						successNum++;

						// 需要上传的图片数
						if (!isAuthFailed) {
							sum = 2;
						} else {
							if (authFrontImageKey.getStatus() == -1) {
								sum += 1;
							}

							if (authHandImageKey.getStatus() == -1) {
								sum += 1;
							}
						}

						// 全部上传成功后延时保存认证资料
						if (successNum == sum) {
							// A short-lived thread waits 1000 ms and then posts START_OSS_EDIT to
							// myHandler. An interrupt only cuts the wait short, and the message is
							// still sent.
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									message = new Message();
									message.what = START_OSS_EDIT;
									myHandler.sendMessage(message);
								}
							}).start();
						}
						Log.d(TAG, "upload pic to oss onSuccess! myPhotoList.size()=" + myPhotoList1.size() + ", successNum="
								+ successNum);
					}

					@Override
					public void onFailure(PutObjectRequest putObjectRequest, ClientException e, ServiceException serviceException) {
						// Called on the upload's thread. As after a failed save, the button and
						// overlay are restored so the user can retry.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(PositionCertificationActivity.this, R.string.failed_to_save_doc_to_server, Toast.LENGTH_SHORT).show();
								btn_personal_preserve.setEnabled(true);
								sip_init_waiting.setVisibility(View.GONE);
							}
						});
					}
				});
	}

	/**
	 * 图片压缩
	 *
	 * @param filePath 图片绝对路径
	 * @return 压缩后的图片绝对路径
	 */
	public String compressedImage(String filePath, String id) {
		// Decodes a scaled bitmap, writes it as JPEG at quality 76 to cachePath + userName + id +
		// ".jpg", and returns that path. Exceptions are only printed, so the path is returned
		// whether or not the write succeeded.
		try {
			Bitmap bm = PictureUtil.getSmallBitmap(filePath);// 先按原始质量压缩下，取适合的范围
			FileOutputStream fos = new FileOutputStream(new File(cachePath + userName + id + ".jpg"));// 取得试图将图片写入到这个文件里面
			// 这行是压缩包图片质量，数值越大质量越好，100为原质量
			bm.compress(Bitmap.CompressFormat.JPEG, 76, fos);// 压缩bitmap到文件
			fos.flush();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Checks storage and creates the directories only after the write has been attempted; its
		// boolean result is not used here.
		prepareFilePath(cachePath + userName + id + ".jpg");
		File file3 = new File(cachePath + userName + id + ".jpg");
		Log.i(TAG, "文件路径为=" + file3.getPath());
		return file3.getPath();
	}

	/**
	 * Returns true only when external storage is mounted and both the grandparent and the parent
	 * directory of the path exist or could be created. Each failure shows a toast and returns
	 * false.
	 */
	private boolean prepareFilePath(String filePath) {
		boolean isOK = false;
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, R.string.sd_card_is_not_available, Toast.LENGTH_LONG).show();
		} else {
			File mCurrentPhotoFile = new File(filePath);
			File directory;
			// The grandparent is created before the parent, and the parent is checked only if the
			// grandparent step succeeded.
			directory = mCurrentPhotoFile.getParentFile().getParentFile();
			if (!directory.exists() && (!directory.mkdirs())) {
				Toast.makeText(this, R.string.photo_path_fail_to_create, Toast.LENGTH_LONG).show();
			} else {
				directory = mCurrentPhotoFile.getParentFile();
				if (!directory.exists() && !directory.mkdirs()) {
					Toast.makeText(this, R.string.photo_path_fail_to_create, Toast.LENGTH_LONG).show();
				} else {
					isOK = true;
				}
			}
		}
		return isOK;
	}
}

/*
 * Picks one photo with the GalleryFinal picker, uploads it to object storage and passes its public
 * URL back to the caller. onCreate reads the caller's extras and sets up the picker configuration.
 * The album button opens the picker, the picker's success callback starts the upload, and the
 * upload callback switches to the UI thread before it touches any views. A waiting overlay covers
 * the whole upload and is hidden on both success and failure.
 */
package com.cyridor.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.cyridor.app.R;
import com.cyridor.app.task.OSSInitialize;
import com.cyridor.app.utils.UpLoadUtil;
import com.cyridor.app.widget.galleryfinalview.listener.PicassoPauseOnScrollListener;
import com.cyridor.app.widget.galleryfinalview.loader.PicassoImageLoader;

import java.util.ArrayList;
import java.util.List;

import cn.finalteam.galleryfinal.CoreConfig;
import cn.finalteam.galleryfinal.FunctionConfig;
import cn.finalteam.galleryfinal.GalleryFinal;
import cn.finalteam.galleryfinal.ThemeConfig;
import cn.finalteam.galleryfinal.model.PhotoInfo;

/**
 * 选一张图片上传到对象存储。pic_size 为 "0"（还没有头像和图册）时图片当头像，返回结果码 3 和 "url"；
 * 否则加到图册末尾，返回结果码 4 和 "usericon"。
 */
public class SelectPohotoActivity extends BaseActivity implements OnClickListener {
	private static final String TAG = "SelectPohotoActivity";

	private View layout_waiting;
	private String userName;
	/**
	 * Parsed from the "pic_size" string extra. A missing extra means 0, and a non-numeric value
	 * makes Integer.parseInt throw in onCreate.
	 */
	private int picSize;
	/**
	 * The caller's current gallery URLs. This is replaced by an empty list when the extra is
	 * absent, so the append in finishWith always has a list to add to.
	 */
	private ArrayList<String> userIcons;
	private FunctionConfig functionConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_select_pohoto);
		userName = getIntent().getStringExtra("username");
		String size = getIntent().getStringExtra("pic_size");
		picSize = size == null ? 0 : Integer.parseInt(size);
		userIcons = getIntent().getStringArrayListExtra("usericon");
		if (userIcons == null) {
			userIcons = new ArrayList<String>();
		}
		findViewById(R.id.select_pohoto_back_layout).setOnClickListener(this);
		findViewById(R.id.select_pohoto_album_btn).setOnClickListener(this);
		layout_waiting = findViewById(R.id.select_pohoto_waiting);

		// The same function config goes into the core config and into each openGallerySingle call,
		// so the camera option applies to the picker opened there.
		functionConfig = new FunctionConfig.Builder().setEnableCamera(true).build();
		CoreConfig coreConfig = new CoreConfig.Builder(SelectPohotoActivity.this,
				new PicassoImageLoader(), ThemeConfig.DEFAULT)
				.setFunctionConfig(functionConfig)
				.setPauseOnScrollListener(new PicassoPauseOnScrollListener(false, true))
				.build();
		GalleryFinal.init(coreConfig);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.select_pohoto_back_layout:
			finish();
			break;
		case R.id.select_pohoto_album_btn:
			// Request code 1001 is passed back to the success callback, which does not use it.
			GalleryFinal.openGallerySingle(1001, functionConfig, mOnHanlderResultCallback);
			break;
		default:
			break;
		}
	}

	private GalleryFinal.OnHanlderResultCallback mOnHanlderResultCallback = new GalleryFinal.OnHanlderResultCallback() {
		@Override
		public void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList) {
			// A null or empty result is ignored and the screen stays as it was. Only the first
			// photo is uploaded.
			if (resultList != null && resultList.size() > 0) {
				PhotoInfo photoInfo = resultList.get(0);
				// The object name is the user name, a fixed middle part and the current
				// milliseconds, so repeated uploads by one user differ by their time.
				upload(photoInfo.getPhotoPath(), userName + ".avator." + System.currentTimeMillis());
			}
		}

		@Override
		public void onHanlderFailure(int requestCode, String errorMsg) {
			Toast.makeText(SelectPohotoActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
		}
	};

	private void upload(String photoPath, final String photoName) {
		layout_waiting.setVisibility(View.VISIBLE);
		UpLoadUtil.uploadToGiftBucket(SelectPohotoActivity.this, photoName, photoPath, null,
				new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
					@Override
					public void onSuccess(PutObjectRequest request, PutObjectResult result) {
						// The public URL is built from a fresh OSS client, the gift bucket and the
						// key the request actually used.
						final String url = UpLoadUtil.getPublicUrl(new OSSInitialize(SelectPohotoActivity.this)
								.GetOSS(), UpLoadUtil.BUCKET_GIFT, request.getObjectKey());
						// Upload callbacks may arrive off the main thread, so the view update and
						// setting the result are posted back to it.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								finishWith(url);
							}
						});
					}

					@Override
					public void onFailure(PutObjectRequest request, ClientException clientExcepion,
							ServiceException serviceException) {
						Log.e(TAG, "upload fail " + photoName);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								layout_waiting.setVisibility(View.GONE);
								Toast.makeText(getApplicationContext(), "上传失败，请重新操作",
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				});
	}

	private void finishWith(String url) {
		layout_waiting.setVisibility(View.GONE);
		Intent intent = new Intent();
		if (picSize == 0) {// 没有头像，设为头像
			intent.putExtra("url", url);
			setResult(3, intent);
		} else {// 加到图册
			// The new URL is appended to the end of the list received from the caller, and the
			// whole list is returned.
			userIcons.add(url);
			intent.putStringArrayListExtra("usericon", userIcons);
			setResult(4, intent);
		}
		finish();
	}
}

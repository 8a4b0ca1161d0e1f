/*
 * Shows a received red envelope: the sender's nickname, blessing text and avatar come from intent
 * extras, and the blessing is read from the "jsonString" extra. The open button forwards that
 * JSON, with the nickname added, and the avatar bitmap to HongbaoDetailsActivity, then closes this
 * screen. The close button just finishes.
 */
package com.cyridor.app.fx;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.BaseActivity;
import com.cyridor.app.utils.LoadUserAvatar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 领取红包页面
 */
public class OpenRedEnvelopeActivity extends BaseActivity {

	private TextView user_nick, tv_blessings;
	private ImageView user_avatar;
	private LoadUserAvatar avatarLoader = new LoadUserAvatar(this,
			"/sdcard/fanxin/");
	private Button btn_separate, btn_close;
	private String jsonString, blessings, nick;
	private JSONObject object;
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_red_envelope);
		// initView must come first, because setupView writes into the views it looks up.
		initView();
		setupView();

	}

	private void setupView() {
		jsonString = getIntent().getStringExtra("jsonString");
		String fromuseravatar = getIntent().getStringExtra("avatar");
		nick = getIntent().getStringExtra("nick");
		try {
			// The nickname is added to the JSON so the details screen receives it. If parsing
			// fails, jsonString keeps the raw extra and blessings stays null.
			object = new JSONObject(jsonString);
			blessings = object.getString("blessings");
			object.put("nick", nick);
			jsonString = object.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		user_nick.setText(nick);
		tv_blessings.setText(blessings);
		final String avater = fromuseravatar;
		// The tag holds this exact String object. The callback compares by reference, so it sets
		// the image only while the view still carries that tag.
		user_avatar.setTag(fromuseravatar);
		if (avater != null && !avater.equals("")) {
			bitmap = avatarLoader.loadAvatar(user_avatar, fromuseravatar,
					new LoadUserAvatar.ImageDownloadedCallBack() {

						@Override
						public void onImageDownloaded(ImageView imageView,
								Bitmap bitmap) {
							if (imageView.getTag() == avater) {
								imageView.setImageBitmap(bitmap);
							}
						}
					});
			// A non-null return is shown at once; otherwise setting the image is left to the
			// download callback.
			if (bitmap != null) {
				user_avatar.setImageBitmap(bitmap);
			}
		}
	}

	private void initView() {
		user_avatar = (ImageView) findViewById(R.id.iv_user_avatar);
		
		btn_separate = (Button) findViewById(R.id.btn_hongbao_separate);
		btn_close = (Button) findViewById(R.id.btn_hongbao_close);
		user_nick = (TextView) findViewById(R.id.tv_nick);
		tv_blessings = (TextView) findViewById(R.id.tv_blessings);
		// 拆红包
		btn_separate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OpenRedEnvelopeActivity.this,
						HongbaoDetailsActivity.class);
				intent.putExtra("jsonString", jsonString);
				// bitmap may still be null here if the avatar was empty or had not loaded yet.
				intent.putExtra("userAvatar", bitmap);
				startActivity(intent);
				// Finishing means going back from the details screen does not return to the
				// unopened envelope.
				finish();
			}
		});
		// 关闭
		btn_close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}

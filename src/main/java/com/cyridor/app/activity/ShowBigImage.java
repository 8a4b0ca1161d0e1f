/*
 * Shows the image at the "uri" extra full screen and closes when it is tapped. With no uri the
 * view stays empty but a tap still closes it.
 */
package com.cyridor.app.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.cyridor.app.R;

/**
 * 全屏查看一张本地图片（extra "uri"），点一下关闭
 */
public class ShowBigImage extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_big_image);
		ImageView image = (ImageView) findViewById(R.id.image);
		Uri uri = getIntent().getParcelableExtra("uri");
		if (uri != null) {
			image.setImageURI(uri);
		}
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}

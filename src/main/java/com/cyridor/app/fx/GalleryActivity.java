/*
 * Displays one photo from the shared static list Bimp.tempSelectBitmap, picked by the "ID" intent
 * extra. The user can go back or delete the photo from that list. Deleting sets RESULT_OK so the
 * calling screen knows the list changed.
 */
package com.cyridor.app.fx;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.cyridor.app.R;
import com.cyridor.app.activity.BaseActivity;
import com.cyridor.app.domain.PTPhotoInfo;
import com.cyridor.app.widget.cameraview.util.Bimp;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 查看已选的一张照片（Bimp.tempSelectBitmap 中第 "ID" 张），可删除
 */
public class GalleryActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		final int index = getIntent().getIntExtra("ID", 0);
		// An index outside the list closes the screen at once. This includes the default 0 when
		// the list is empty.
		if (index < 0 || index >= Bimp.tempSelectBitmap.size()) {
			finish();
			return;
		}
		PTPhotoInfo photo = Bimp.tempSelectBitmap.get(index);
		String uri = photo.getPhotoUrl() != null ? photo.getPhotoUrl() : "file://" + photo.getPhotoPath();
		ImageLoader.getInstance().displayImage(uri, (ImageView) findViewById(R.id.iv_photo));
		findViewById(R.id.btn_return).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes by the index read in onCreate. The list is a shared static field, so
				// every other screen using it sees the removal.
				Bimp.tempSelectBitmap.remove(index);
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}

/*
 * Downloads the offline map for the city the application reports from GPS and shows the progress.
 * The title starts with the city name and switches to a started message when the start button is
 * pressed. After that it follows the manager's status callbacks, and if the download cannot start
 * it shows the library's error text instead. The manager is released in onDestroy.
 */
package com.cyridor.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.amap.api.maps.offlinemap.OfflineMapStatus;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;

/**
 * 离线地图：下载所在城市的离线地图并显示进度
 */
public class OfflineMapActivity extends BaseActivity {
	private OfflineMapManager amapManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offline_map);
		final String city = DemoApplication.getInstance().getGpsCity();
		final TextView tvTitle = (TextView) findViewById(R.id.tv_title3);
		final TextView tvSum = (TextView) findViewById(R.id.tv_sum);
		// A null city shows as an empty string in the title, but the download call later receives
		// the city value unchanged.
		tvTitle.setText(getString(R.string.download_offline_map2, city == null ? "" : city));
		findViewById(R.id.btn_return).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		amapManager = new OfflineMapManager(this, new OfflineMapManager.OfflineMapDownloadListener() {
			@Override
			public void onDownload(int status, int completeCode, String downName) {
				// The percentage is written on every callback, whatever the status. Only success,
				// unzip and waiting change the title, and any other status leaves the previous
				// title in place.
				tvSum.setText(completeCode + "%");
				if (status == OfflineMapStatus.SUCCESS) {
					tvTitle.setText(R.string.download_offline_success);
				} else if (status == OfflineMapStatus.UNZIP) {
					tvTitle.setText(R.string.download_offline_unzip);
				} else if (status == OfflineMapStatus.WAITING) {
					tvTitle.setText(R.string.download_offline_waiting);
				}
			}

			@Override
			public void onCheckUpdate(boolean hasNew, String name) {
			}

			@Override
			public void onRemove(boolean success, String name, String describe) {
			}
		});
		findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					amapManager.downloadByCityName(city);
					tvTitle.setText(R.string.download_offline_map3);
				} catch (AMapException e) {
					tvTitle.setText(e.getErrorMessage());
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (amapManager != null) {
			amapManager.destroy();
		}
		super.onDestroy();
	}
}

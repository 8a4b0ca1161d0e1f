/*
 * Splash screen that plays a frame animation and, after three seconds, opens the guide on first
 * run, or otherwise the main or login screen depending on the saved login flag. onDestroy removes
 * the delayed task, so leaving early opens no screen.
 */
package com.cyridor.app.activity;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.cyridor.app.R;
import com.cyridor.app.utils.SharedPrefsUtil;

import android.content.Intent;

public class SplashActivity extends BaseAcivity {
	private Handler handler = new Handler();
	private Runnable delayedStart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_splash);
		ImageView iv_splash = (ImageView) findViewById(R.id.iv_splash);
		iv_splash.setImageResource(R.drawable.splash_anim_list);
		AnimationDrawable anim = (AnimationDrawable) iv_splash.getDrawable();
		anim.start();

		delayedStart = new Runnable() {
			@Override
			public void run() {
				Intent intent;
				boolean isGuide = SharedPrefsUtil.getBoolean(getApplicationContext(),
						"isguide", false);
				// While the guide flag is unset, finish is not called, so the splash stays in the
				// back stack under the guide.
				if (!isGuide) {
					intent = new Intent(getApplicationContext(), GuideActivity.class);
					startActivity(intent);
				} else {
					Class<?> cls;
					boolean isLogined = SharedPrefsUtil.getBoolean(getApplicationContext(),
							"isLogined", false);
					cls = isLogined ? MainActivity.class : LoginActivity.class;
					intent = new Intent(getApplicationContext(), cls);
					startActivity(intent);
					finish();
				}
			}
		};
		handler.postDelayed(delayedStart, 3000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(delayedStart);
	}

}

/*
 * Base activity that wraps its content in a SwipeBackLayout inflated in onCreate, plays slide
 * animations when starting another activity or going back, and warns about a missing network. Each
 * time the window gains focus while DemoApplication reports no connection, popWin shows a
 * full-screen popup whose button closes the activity.
 */
package com.cyridor.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.widget.SwipeBackLayout;

/**
 * 手势滑动返回继承基类
 */
public class SwipeBackActivity extends Activity {
	
	public static final String TAG = "SwipeBackActivity";
	protected SwipeBackLayout layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// attachToActivity hooks the layout to this activity; the layout is also the anchor popWin
		// shows the popup on, so subclasses must call super.onCreate first.
		layout = (SwipeBackLayout) LayoutInflater.from(this).inflate(
				R.layout.activity_swipebackbase, null);
		layout.attachToActivity(this);
		layout.setBackgroundColor(getResources().getColor(R.color.listview_scrollbar_track));// 背景色
	}
	

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(R.anim.base_slide_right_in,R.anim.base_slide_remain);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.i(TAG, "onWindowFocusChanged   hasFocus:" + hasFocus);
		// Focus can return many times (after dialogs or other activities), so the popup can show
		// again each time the network is still down.
		if(hasFocus && (!DemoApplication.isNetworkConnected())){
			popWin(getResources().getString(R.string.error_is_not_net), getResources().getString(R.string.understand));
		}
		
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
        overridePendingTransition(R.anim.base_slide_right_enter, R.anim.base_slide_right_out);
	}

	/**
	 * popwindow显示警告信息
	 */
		private void popWin(String title,String btnTitle) {
			// Full-size and focusable, with outside touches off, so the popup covers the screen
			// and takes input until its button is pressed.
			final PopupWindow popUpdate = new PopupWindow(getApplicationContext());
			View viewUpdate = this.getLayoutInflater().inflate(R.layout.time_update_popupwindows, null);// 布局
			final LinearLayout time_ll_popup2 = (LinearLayout) viewUpdate.findViewById(R.id.ll_popup);
			TextView tv_determine = (TextView) viewUpdate.findViewById(R.id.tv_determine);
			TextView tv_update_title = (TextView) viewUpdate.findViewById(R.id.tv_update_title);
			tv_update_title.setText(title);//显示提示信息数据
			tv_determine.setText(btnTitle);//显示按钮名
			
			tv_update_title.setTextColor(Color.parseColor("#fa4533"));

			popUpdate.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);// 设置宽高
			popUpdate.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			popUpdate.setBackgroundDrawable(new BitmapDrawable());
			popUpdate.setFocusable(true);
			popUpdate.setOutsideTouchable(false);// 非popwindow区域不可触摸
			popUpdate.setContentView(viewUpdate);// 显示视图

			// Only the inner panel animates in; the animation is cleared when the popup closes.
			time_ll_popup2.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),R.anim.activity_translate_in));// 动画
			popUpdate.showAtLocation(layout, Gravity.CENTER, 0, 0);
			tv_determine.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Pressing the button closes both the popup and this activity.
					finish();
					popUpdate.dismiss();
					time_ll_popup2.clearAnimation();
				}
			});
			
		}

}

/*
 * Shows and edits the do-not-disturb settings. A loading view stays up until
 * PTSettings.fetchSettings delivers a settings object. The screen then shows that object's enabled
 * flag as an on/off switch and its begin and end times as text. Tapping the switch flips the flag
 * in memory. Tapping either time row opens a bottom popup with hour and minute wheels, and its
 * confirm button writes an "HH:mm" string into the label and the settings. The shown code calls
 * save on the object once, from onDestroy.
 */
package com.cyridor.app.fx;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.SwipeBackActivity;
import com.cyridor.app.model.PTSettings;
import com.cyridor.app.widget.rollerview.LoopView;
import com.cyridor.app.widget.rollerview.OnItemSelectedListener;

import java.util.ArrayList;

/**
 * 免打扰模式
 */
public class NotDisturbModeActivity extends SwipeBackActivity implements
		OnClickListener {
	public static final String TAG = "NotDisturbModeActivity";

	private RelativeLayout btn_disturb_return;
	private LinearLayout switch_accept_msg, time_ll_popup;
	private TextView tv_starttime, tv_endttime;
	/**
	 * parentView is the anchor every time popup is shown against; waiting is the loading overlay
	 * hidden once settings arrive.
	 */
	private View parentView, waiting;
	/**
	 * 当前选中的小时和分钟
	 */
	private String hour = "00", minute = "00";
	/**
	 * Both lists are rebuilt each time a popup opens, and the wheel listeners look values up in
	 * them by the selected index.
	 */
	private ArrayList<String> hourList;
	private ArrayList<String> minuteList;
	private PopupWindow popTime = null;
	/**
	 * Stays null until fetchSettings returns a non-null object; the switch handler, both confirm
	 * buttons and onDestroy check it before use.
	 */
	private PTSettings mySettings;
	private boolean isChecked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parentView = getLayoutInflater().inflate(
				R.layout.activity_not_disturb_mode, null);
		setContentView(parentView);

		// init must run first because the settings callback writes into the views it looks up.
		init();
		initSettings();
	}

	/**
	 * 初始化
	 */
	private void init() {
		waiting = findViewById(R.id.waiting);
		waiting.setVisibility(View.VISIBLE);

		// 免打扰定时开启模式
		switch_accept_msg = (LinearLayout) findViewById(R.id.switch_accept_msg);
		switch_accept_msg.setOnClickListener(this);

		// 返回按钮
		btn_disturb_return = (RelativeLayout) findViewById(R.id.btn_disturb_return);
		btn_disturb_return.setOnClickListener(this);

		// 开始时间，结束时间布局
		RelativeLayout rl_starttime = (RelativeLayout) findViewById(R.id.rl_starttime);
		RelativeLayout rl_endttime = (RelativeLayout) findViewById(R.id.rl_endttime);

		// 开始时间， 结束时间
		tv_starttime = (TextView) findViewById(R.id.tv_starttime);
		tv_endttime = (TextView) findViewById(R.id.tv_endttime);

		rl_starttime.setOnClickListener(this);
		rl_endttime.setOnClickListener(this);
	}

	/**
	 * 获取免打扰模式的设置
	 */
	private void initSettings() {
		// If the callback receives null, nothing changes: the loading view stays visible and the
		// time labels keep their layout text.
		PTSettings.fetchSettings(new PTSettings.GetCallback() {

			@Override
			public void onSettingsLoaded(PTSettings r) {
				Log.e(TAG, "getProfileCallback " + r);
				if (r != null) {
					mySettings = r;
					waiting.setVisibility(View.GONE);

					updateAcceptMessage();

					// A missing time is shown as the "not set" string instead of being left blank.
					if (mySettings.getDndBeginTime() != null) {
						tv_starttime.setText(mySettings.getDndBeginTime());
					} else {
						tv_starttime
								.setText(R.string.not_disturb_mode_not_set);
					}
					if (mySettings.getDndEndTime() != null) {
						tv_endttime.setText(mySettings.getDndEndTime());
					} else {
						tv_endttime.setText(R.string.not_disturb_mode_not_set);
					}
				}
			}
		});
	}

	/**
	 * 更新免打扰模式
	 */
	private void updateAcceptMessage() {
		// switch_on and switch_off overlap; exactly one is visible, and INVISIBLE keeps the hidden
		// one's layout space.
		boolean isTopEnable = mySettings.isDndEnabled();
		View switchOn = findViewById(R.id.switch_on);
		View switchOff = findViewById(R.id.switch_off);

		if (isTopEnable) {
			switchOn.setVisibility(View.VISIBLE);
			switchOff.setVisibility(View.INVISIBLE);
		} else {
			switchOn.setVisibility(View.INVISIBLE);
			switchOff.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.switch_accept_msg:
			// Taps before the settings have loaded are ignored.
			if (mySettings == null) {
				break;
			}
			// The flag is inverted only in memory; it reaches storage when onDestroy calls save.
			isChecked = mySettings.isDndEnabled();
			if (!isChecked) {
				mySettings.setDndEnabled(true);
				isChecked = true;
			} else {
				mySettings.setDndEnabled(false);
				isChecked = false;
			}
			updateAcceptMessage();
			break;
		case R.id.rl_starttime:
			initStartLoopView();
			break;
		case R.id.rl_endttime:
			initEndLoopView();
			break;
		case R.id.btn_disturb_return:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 初始化开始时间
	 */
	private void initStartLoopView() {
		// A new PopupWindow and view tree are built on every tap, so the popTime and time_ll_popup
		// fields are not used by this popup.
		final LoopView loopview_hour;
		final LoopView loopview_minute;
		/**************** 初始化时间弹出框 ********************/
		// 创建PopupWindow
		final PopupWindow popTime = new PopupWindow(this);
		// 引入窗口配置文件
		View viewTime = getLayoutInflater().inflate(
				R.layout.time_ont_disturb_popupwindows, null);

		final LinearLayout time_ll_popup = (LinearLayout) viewTime.findViewById(R.id.ll_popup);
		loopview_hour = (LoopView) viewTime.findViewById(R.id.loopview_hour);
		loopview_minute = (LoopView) viewTime
				.findViewById(R.id.loopview_minute);

		// 取消按钮
		final Button tv_cancel = (Button) viewTime.findViewById(R.id.btn_cancel);

		// 确定按钮
		final Button tv_finish = (Button) viewTime.findViewById(R.id.btn_finish);

		popTime.setWidth(LayoutParams.MATCH_PARENT);
		popTime.setHeight(LayoutParams.WRAP_CONTENT);
		popTime.setBackgroundDrawable(new BitmapDrawable());
		popTime.setFocusable(true);
		// Touches outside the popup do not close it; the cancel and confirm buttons call dismiss.
		popTime.setOutsideTouchable(false);
		popTime.setContentView(viewTime);

		/**
		 * 初始化小时数据源
		 */
		hour = "00";
		// The shared selection is reset to match wheel position 0, so confirming without scrolling
		// gives "00:00".
		minute = "00";
		hourList = new ArrayList<String>();
		// Pads single digits to two characters, e.g. 0 becomes "00", 9 becomes "09" and 10 stays
		// "10", so the index equals the hour.
		for (int i = 0; i < 24; i++) {
			if (i <= 9) {
				hourList.add("0" + i);
			} else {
				hourList.add("" + i);
			}
		}
		/**
		 * 初始化分钟数据源
		 */
		minuteList = new ArrayList<String>();
		// Same padding for 60 minutes, index 0 to 59.
		for (int i = 0; i < 60; i++) {
			if (i <= 9) {
				minuteList.add("0" + i);
			} else {
				minuteList.add("" + i);
			}
		}

		loopview_hour.setListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(int index) {
				Log.d("debug", "Item " + index + "=======" + hourList.get(index));
				// hour and minute are activity fields shared with the end-time popup; the last
				// wheel change before confirm decides the value.
				hour = hourList.get(index);
			}
		});
		loopview_minute.setListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(int index) {
				Log.d("debug", "Item " + index + "=======" + minuteList.get(index));
				minute = minuteList.get(index);
			}
		});
		// 设置原始数据
		loopview_hour.setItems(hourList);
		loopview_minute.setItems(minuteList);
		// 设置初始位置
		loopview_hour.setInitPosition(0);
		// Starting both wheels at 0 keeps them in step with the "00" values set above.
		loopview_minute.setInitPosition(0);
		// 设置字体大小
		loopview_hour.setTextSize(22);
		loopview_minute.setTextSize(22);
		loopview_hour.setViewPadding(10, 2, 10, 2);
		loopview_minute.setViewPadding(10, 2, 10, 2);

		/************* 启动动画 ****************/
		time_ll_popup.startAnimation(AnimationUtils.loadAnimation(this,
				R.anim.activity_translate_in));
		// Slides the panel in and anchors the popup to the bottom of the activity's root view.
		popTime.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);

		// 取消按钮的点击事件的处理
		tv_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Cancel changes only the label colour and closes the popup; the stored begin time
				// is untouched.
				tv_starttime.setTextColor(Color.parseColor("#FF676767"));
				popTime.dismiss();
				time_ll_popup.clearAnimation();
			}
		});
		// 确定按钮的点击事件的处理
		tv_finish.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tv_starttime.setTextColor(Color.parseColor("#FF676767"));
				// Joins the selected strings, e.g. hour "07" and minute "30" give "07:30". The
				// label changes even if settings never loaded, but the value is stored only when
				// they did.
				String starttime = hour + ":" + minute;
				tv_starttime.setText(starttime);
				// 保存时间
				if (mySettings != null) {
					mySettings.setDndBeginTime(starttime);
				}
				// The popup is dismissed first, then the slide-in animation is cleared from its
				// panel.
				popTime.dismiss();
				time_ll_popup.clearAnimation();
			}
		});
	}

	/**
	 * 初始化结束时间
	 */
	private void initEndLoopView() {

		// Mirrors initStartLoopView but targets the end-time label and setDndEndTime; it uses the
		// same hour and minute fields.
		final LoopView loopview_hour;
		final LoopView loopview_minute;

		/**************** 初始化时间弹出框 ********************/
		// 创建PopupWindow
		final PopupWindow popTime = new PopupWindow(this);
		// 引入窗口配置文件
		View viewTime = getLayoutInflater().inflate(
				R.layout.time_ont_disturb_popupwindows, null);

		final LinearLayout time_ll_popup = (LinearLayout) viewTime.findViewById(R.id.ll_popup);
		loopview_hour = (LoopView) viewTime.findViewById(R.id.loopview_hour);
		loopview_minute = (LoopView) viewTime
				.findViewById(R.id.loopview_minute);

        // 取消按钮
        final Button tv_cancel = (Button) viewTime.findViewById(R.id.btn_cancel);

        // 确定按钮
        final Button tv_finish = (Button) viewTime.findViewById(R.id.btn_finish);
		
		popTime.setWidth(LayoutParams.MATCH_PARENT);
		popTime.setHeight(LayoutParams.WRAP_CONTENT);
		popTime.setBackgroundDrawable(new BitmapDrawable());
		popTime.setFocusable(true);
		popTime.setOutsideTouchable(false);
		popTime.setContentView(viewTime);

		/**
		 * 初始化小时数据源
		 */
		hour = "00";
		// Resetting here also discards any selection left over from the begin-time popup.
		minute = "00";
		hourList = new ArrayList<String>();
		for (int i = 0; i < 24; i++) {
			if (i <= 9) {
				hourList.add("0" + i);
			} else {
				hourList.add("" + i);
			}
		}
		/**
		 * 初始化分钟数据源
		 */
		minuteList = new ArrayList<String>();
		for (int i = 0; i < 60; i++) {
			if (i <= 9) {
				minuteList.add("0" + i);
			} else {
				minuteList.add("" + i);
			}
		}

		loopview_hour.setListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(int index) {
				Log.d("debug", "Item " + index + "=======" + hourList.get(index));
				hour = hourList.get(index);
			}
		});
		loopview_minute.setListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(int index) {
				Log.d("debug", "Item " + index + "=======" + minuteList.get(index));
				minute = minuteList.get(index);
			}
		});
		// 设置原始数据
		loopview_hour.setItems(hourList);
		loopview_minute.setItems(minuteList);
		// 设置初始位置
		loopview_hour.setInitPosition(0);
		loopview_minute.setInitPosition(0);
		// 设置字体大小
		loopview_hour.setTextSize(22);
		loopview_minute.setTextSize(22);
		loopview_hour.setViewPadding(10, 2, 10, 2);
		loopview_minute.setViewPadding(10, 2, 10, 2);

		/************* 启动动画 ****************/
		time_ll_popup.startAnimation(AnimationUtils.loadAnimation(this,
				R.anim.activity_translate_in));
		popTime.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);

		// 取消按钮的点击事件的处理
		tv_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tv_endttime.setTextColor(Color.parseColor("#FF676767"));
				popTime.dismiss();
				time_ll_popup.clearAnimation();
			}
		});
		// 确定按钮的点击事件的处理
		tv_finish.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tv_endttime.setTextColor(Color.parseColor("#FF676767"));
				// Formed the same way as the begin time, e.g. "22" and "05" give "22:05".
				String endttime = hour + ":" + minute;
				tv_endttime.setText(endttime);
				// 保存时间
				if (mySettings != null) {
					mySettings.setDndEndTime(endttime);
				}
				popTime.dismiss();
				time_ll_popup.clearAnimation();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Every change made on this screen (the switch and both times) is saved here in one call;
		// the callback only logs the result. If the settings never loaded, nothing is saved.
		if (mySettings != null) {
			mySettings.save(new PTSettings.SaveCallback() {

				@Override
				public void onSaved(boolean r) {
					Log.e(TAG, "SaveCallback r=" + r);
				}
			});
		}

	}
}

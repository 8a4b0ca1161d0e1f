/*
 * FragmentActivity base that attaches a SwipeBackLayout and plays slide transitions while
 * isSwipeBack is true. Subclasses choose by calling onCreate, which attaches via init, or
 * onCreate2, which skips it and turns the flag off; setSwipeBack(false) can turn it off later.
 */
package com.cyridor.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;

import com.cyridor.app.R;
import com.cyridor.app.widget.SwipeBackLayout;

/**
 * 滑动关闭activity基类
 *
 */
public class SwipeBackFragentActivity extends FragmentActivity {
	protected SwipeBackLayout layout;

	/**
	 * Read by init, startActivity and onBackPressed; once false it is never set back to true in
	 * this class.
	 */
	protected boolean isSwipeBack = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}
	
	
	/**
	 * 不需要 滑动关闭的activity 调用
	 * @param savedInstanceState
	 */
	protected void onCreate2(Bundle savedInstanceState) {
		// Calls the FragmentActivity onCreate directly, skipping this class's init, so layout
		// stays null.
		super.onCreate(savedInstanceState);
		isSwipeBack = false;
	}
	
	
	public void setSwipeBack(Boolean isSwipeBack){
		// Only false has an effect: it hides the layout and drops the reference; passing true does
		// nothing.
		if(!isSwipeBack){
			this.isSwipeBack = isSwipeBack;
			layout.setVisibility(View.GONE);
			layout = null;
		}

	}
	
	private void init(){
		if(isSwipeBack){
			layout = (SwipeBackLayout) LayoutInflater.from(this).inflate(R.layout.activity_swipebackbase, null);
			layout.attachToActivity(this);
		}
	}
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Transitions play only while swipe-back is on.
		if(isSwipeBack){
			overridePendingTransition(R.anim.base_slide_right_in,R.anim.base_slide_remain);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if(isSwipeBack){
			overridePendingTransition(R.anim.base_slide_right_enter, R.anim.base_slide_right_out);
		}
	}


}

/*
 * Switches between two fragments, FragmentSold and FragmentPurchase, in one container using a pair
 * of title tabs. init adds both fragments up front with the purchase one hidden. onClick restyles
 * the two tab titles, then hides the current fragment and shows the chosen one by indexing into
 * the fragments array. currentTabIndex remembers which fragment is visible between clicks.
 */
package com.cyridor.app.fx;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyridor.app.R;

public class OrderFormActivity extends FragmentActivity implements OnClickListener{
	public static final String isRefresh = "isRefresh";
	public static final String action = "OrderFormActivity.broadcast.notify";//广播的action
	public static boolean isFull=false;
	/**
	 * index is the tab chosen by the latest click and currentTabIndex the one now shown; both
	 * start at 0, matching the sold fragment shown by init.
	 */
	private int index;
	private int currentTabIndex;
	private TextView[] textviews;
	private TextView tv_sold,tv_purchase;
	private FragmentSold fragmentSold;
	private FragmentPurchase fragmentPurchase;
	/**
	 * Array order must match the tab indexes: 0 is sold, 1 is purchase.
	 */
	private Fragment[] fragments;
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_order_form);
		init();
	}
	private void init(){
		Button btn_back=(Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		RelativeLayout rl_sold_title = (RelativeLayout) findViewById(R.id.rl_sold_title);
		rl_sold_title.setOnClickListener(this);
		RelativeLayout rl_purchase_title = (RelativeLayout) findViewById(R.id.rl_purchase_title);
		rl_purchase_title.setOnClickListener(this);
		
		tv_sold =(TextView) findViewById(R.id.tv_sold);
		tv_purchase =(TextView) findViewById(R.id.tv_purchase);
		
		fragmentSold = new FragmentSold();
        fragmentPurchase = new FragmentPurchase();
        fragments = new Fragment[] { fragmentSold, fragmentPurchase };
        textviews = new TextView[2];
        textviews[0] =(TextView) findViewById(R.id.tv_sold);
        textviews[1] =(TextView) findViewById(R.id.tv_purchase);
        textviews[0].setTextColor(getResources().getColor(R.color.action_bar_bg));
        // Both fragments are added in one transaction so later switches only hide and show; the
        // sold tab is the initial one.
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragmentSold)
				.add(R.id.fragment_container, fragmentPurchase).hide(fragmentPurchase).show(fragmentSold).commit();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.rl_sold_title:
			index = 0;
			textviews[0].setTextColor(getResources().getColor(R.color.action_bar_bg));
     	// Each tab swaps between a left/right background and its alternate so the selected title
     	// looks highlighted.
     	textviews[0].setBackgroundResource(R.drawable.order_title_bg_left);
			textviews[1].setTextColor(getResources().getColor(R.color.main_text_balck_color));
     	textviews[1].setBackgroundResource(R.drawable.order_title_bg_right);
    
			break;
		case R.id.rl_purchase_title:
			index = 1;
			textviews[0].setTextColor(getResources().getColor(R.color.main_text_balck_color));
     	textviews[0].setBackgroundResource(R.drawable.order_title_bg_rights);
			textviews[1].setTextColor(getResources().getColor(R.color.action_bar_bg));
     	textviews[1].setBackgroundResource(R.drawable.order_title_bg_lefts);
			break;

		}
		// From sold (0), tapping purchase sets index 1: fragment 0 is hidden and fragment 1,
		// already added, is shown. Tapping the current tab or back leaves index equal to
		// currentTabIndex, so no transaction runs.
		if (currentTabIndex != index) {
            FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
            trx.hide(fragments[currentTabIndex]);
            // The isAdded check avoids adding a fragment twice; after init both are already added,
            // so this branch only shows.
            if (!fragments[index].isAdded()) {
                trx.add(R.id.fragment_container, fragments[index]);
            }
            trx.show(fragments[index]).commit();
        }
		currentTabIndex = index;
	}
}

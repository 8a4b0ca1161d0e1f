/*
 * Shows the user's purchase orders in five swipeable tabs (all, pay, order, evaluate, refund),
 * each a pull-to-refresh list with load-more paging inside a ViewPager. onActivityCreated wires
 * the views, starts MyThread to fetch all five lists at once, and builds the pager. Each fetch
 * callback bumps the shared looking counter, and the fifth one sends a message that myHandler
 * turns into new adapters or adapter refreshes. Pull-down refresh goes through onRefresh and
 * MyThread, while a broadcast or a successful activity result goes through showRefresh and
 * setRefresh, which refetch after a 2000 ms delay. pagePosition, set when a page is selected,
 * picks which tab loadMore pages and which spinner showRefresh animates.
 */
package com.cyridor.app.fx;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.adapter.PurchaseAdapter;
import com.cyridor.app.model.PTOrders;
import com.cyridor.app.utils.DensityUtil;
import com.cyridor.app.widget.LoadMoreToListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragmentPurchase extends Fragment implements View.OnClickListener,LoadMoreToListView.OnLoadMore, SwipeRefreshLayout.OnRefreshListener {
	private final String TAG = "FragmentPurchase";
	private RelativeLayout waiting;
	/**
	 * One adapter per tab, created only when DEMAXIYA is handled, so they stay null until the
	 * first full fetch completes; the null checks in MyThread and initDataView rely on this.
	 */
	private PurchaseAdapter allAdapter, payAdapter, orderAdapter, evaluateAdapter, refundAdapter;
	/**
	 * Lists and swipe layouts for the five tabs in pager order 0 to 4: all, pay, order, evaluate,
	 * refund. The same order indexes textviews, textRedviews and the page indexes.
	 */
	private LoadMoreToListView list_all, list_pay, list_order, list_evaluate, list_refund;
	private SwipeRefreshLayout swipe_refresh_all,swipe_refresh_pay,swipe_refresh_order,swipe_refresh_evaluate,swipe_refresh_refund;

	private LinearLayout main_view;

	/**
	 * onActivityResult refreshes on RESULT_OK whatever the request code, so these values only need
	 * to be distinct.
	 */
	public static final int REQUEST_CANCEL = 1;  //取消
	public static final int REQUEST_PAY = 2;     //付款跳转
	public static final int REQUEST_EVALUATE = 3; //评价
	public static final int REQUEST_REFUND = 4;  // 已退款

	/**
	 * Tab index from the last header click; pagePosition, not this, drives paging and refresh.
	 */
	private int index;
	public static final int DEMAXIYASTART = 259;
	/**
	 * Message code for a completed full fetch when the adapters must be built; it is the only code
	 * onDestroy cancels.
	 */
	protected static final int DEMAXIYA = 0x101;

	/**
	 * Set by a pull-down refresh and cleared only at the end of a setRefresh run. initDataView
	 * reads it to choose REFRESH_COMPLETE over DEMAXIYA, and initRefreshView waits for it to be
	 * false.
	 */
	private boolean isRefresh = false;
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case REFRESH_COMPLETE:
					// Adapters and badges are refreshed only when the all list has rows; the five
					// spinners are stopped either way, which also ends the 1600 ms timeout posted
					// by onRefresh.
					if (orders != null && orders.size() > 0) {
						allAdapter.notifyDataSetChanged();
						payAdapter.notifyDataSetChanged();
						orderAdapter.notifyDataSetChanged();
						evaluateAdapter.notifyDataSetChanged();
						refundAdapter.notifyDataSetChanged();
						setRedText();
						pagerAdapter.notifyDataSetChanged();
					}
					swipe_refresh_all.setRefreshing(false);
					swipe_refresh_pay.setRefreshing(false);
					swipe_refresh_order.setRefreshing(false);
					swipe_refresh_evaluate.setRefreshing(false);
					swipe_refresh_refund.setRefreshing(false);
					break;
				// Ends the load-more footer on the all list only and shows the no-data toast.
				case REFRESH_COMPLETE_UP:
					list_all.onLoadComplete();
					DemoApplication.showToast(getActivity(),getString(R.string.not_data), true);
					break;
				// Sent by MyThread after it empties a list whose adapter exists. Only the adapter
				// at the current pagePosition is notified; the other tabs catch up on the next
				// REFRESH_COMPLETE.
				case COMPLETE_UP_REFRESH:
					switch(pagePosition){
						case 0:
							allAdapter.notifyDataSetChanged();
							break;
						case 1:
							payAdapter.notifyDataSetChanged();
							break;
						case 2:
							orderAdapter.notifyDataSetChanged();
							break;
						case 3:
							evaluateAdapter.notifyDataSetChanged();
							break;
						case 4:
							refundAdapter.notifyDataSetChanged();
							break;
					}
					break;
				// Builds the five adapters over the shared lists. The int argument (1 to 5)
				// follows the tab order, and only the refund adapter gets the extra true flag.
				case DEMAXIYA://第一次刷新
					waiting.setVisibility(View.GONE);
					// If the fragment is detached, only the waiting view is hidden and the
					// adapters stay null.
					if(getActivity() == null){
					}else {
						allAdapter = new PurchaseAdapter(getActivity(), orders, 1, FragmentPurchase.this,mySystemTimeOffset);
						allAdapter.setLayoutInflater(getActivity());
						list_all.setAdapter(allAdapter);
						allAdapter.notifyDataSetChanged();

						payAdapter = new PurchaseAdapter(getActivity(), ordersPay, 2, FragmentPurchase.this,mySystemTimeOffset);
						payAdapter.setLayoutInflater(getActivity());
						list_pay.setAdapter(payAdapter);
						payAdapter.notifyDataSetChanged();

						orderAdapter = new PurchaseAdapter(getActivity(), ordersTaking, 3, FragmentPurchase.this,mySystemTimeOffset);
						orderAdapter.setLayoutInflater(getActivity());
						list_order.setAdapter(orderAdapter);
						orderAdapter.notifyDataSetChanged();

						evaluateAdapter = new PurchaseAdapter(getActivity(), ordersEvaluate, 4, FragmentPurchase.this,mySystemTimeOffset);
						evaluateAdapter.setLayoutInflater(getActivity());
						list_evaluate.setAdapter(evaluateAdapter);
						evaluateAdapter.notifyDataSetChanged();

						refundAdapter = new PurchaseAdapter(getActivity(), ordersRefund, 5, FragmentPurchase.this,mySystemTimeOffset,true);
						refundAdapter.setLayoutInflater(getActivity());
						list_refund.setAdapter(refundAdapter);
						refundAdapter.notifyDataSetChanged();

						setRedText();
						pagerAdapter.notifyDataSetChanged();
					}
					break;
			}
			super.handleMessage(msg);
		}
	};


	/**
	 * Any result with RESULT_OK triggers showRefresh regardless of request code; the three
	 * branches differ only in logging. Any other result code leaves the lists as they are.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e(TAG,"onActivityResult requestCode"+requestCode);
			if (requestCode == REQUEST_CANCEL) {  //取消
				if (resultCode == getActivity().RESULT_OK) {
					showRefresh();
				}
			} else if(requestCode == REQUEST_EVALUATE){ //评价
				if (resultCode == getActivity().RESULT_OK) {
					Log.i(TAG, " onActivityResult   showRefresh");
					showRefresh();
				}
			}else { //支付
				if (resultCode == getActivity().RESULT_OK) {
					showRefresh();
				}
			}


	}

	/**
	 * Updates the count badges for tabs 1 to 4 from the current list sizes, hiding a badge when
	 * its list is null or empty. The all tab's badge at index 0 is never touched here. Example:
	 * three orders in ordersPay show "3" on textRedviews[1].
	 */
	private void setRedText() {
		if (ordersPay != null && ordersPay.size() > 0) {
			textRedviews[1].setText(ordersPay.size() + "");
			textRedviews[1].setVisibility(View.VISIBLE);
		} else {
			textRedviews[1].setVisibility(View.GONE);
		}
		if (ordersTaking != null && ordersTaking.size() > 0) {
			textRedviews[2].setText(ordersTaking.size() + "");
			textRedviews[2].setVisibility(View.VISIBLE);
		} else {
			textRedviews[2].setVisibility(View.GONE);
		}
		if (ordersEvaluate != null && ordersEvaluate.size() > 0) {
			textRedviews[3].setText(ordersEvaluate.size() + "");
			textRedviews[3].setVisibility(View.VISIBLE);
		} else {
			textRedviews[3].setVisibility(View.GONE);
		}
		if (ordersRefund != null && ordersRefund.size() > 0) {
			textRedviews[4].setText(ordersRefund.size() + "");
			textRedviews[4].setVisibility(View.VISIBLE);
		} else {
			textRedviews[4].setVisibility(View.GONE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates only the outer frame with tab headers, indicator and pager; the five page views
		// are inflated separately in initList.
		return inflater.inflate(R.layout.fragment_sold, container, false);
	}

	/**
	 * Registered in onActivityCreated and unregistered in onDestroy. Each matching broadcast
	 * refreshes the current tab through showRefresh.
	 */
	protected BroadcastReceiver broadcastReceiver = new  BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG,"broadcastReceiver");
			showRefresh();
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The three init steps must run in this order. init finds waiting, which initList shows
		// before starting MyThread. It also finds textRedviews, which setRedText uses.
		IntentFilter filter = new IntentFilter("OrderFormActivity.broadcast.notify");
		getActivity().registerReceiver(broadcastReceiver, filter);
		init(getView());
		initList(getView());
		initTab(getView());
	}

	/**
	 * Copied once from FragmentMyself.systemTimeOffset in init and passed to every adapter. As a
	 * primitive copy, later changes to the source field are not seen here.
	 */
	private long mySystemTimeOffset;
	private List<ImageView> imageViewList;
	/**
	 * Looks up the tab headers, count badges, labels and underline views by id, and makes each
	 * header a click target handled by onClick.
	 */
	private void init(View view) {
		mySystemTimeOffset = FragmentMyself.systemTimeOffset;
		main_view = (LinearLayout) view.findViewById(R.id.main_view);
		RelativeLayout rl_all= (RelativeLayout)view.findViewById(R.id.rl_all);
		RelativeLayout rl_pay= (RelativeLayout)view.findViewById(R.id.rl_pay);
		RelativeLayout rl_order= (RelativeLayout)view.findViewById(R.id.rl_order);
		RelativeLayout rl_evaluate = (RelativeLayout)view.findViewById(R.id.rl_evaluate);
		RelativeLayout rl_refund = (RelativeLayout)view.findViewById(R.id.rl_refund);

		// Indexed 0 to 4 in tab order; setRedText, setTxetColor and setTabColor index into it with
		// the pager position.
		textRedviews = new TextView[5];
		textRedviews[0] = (TextView) view.findViewById(R.id.tv_all_sum);
		textRedviews[1] = (TextView) view.findViewById(R.id.tv_pay_sum);
		textRedviews[2] = (TextView) view.findViewById(R.id.tv_order_sum);
		textRedviews[3] = (TextView) view.findViewById(R.id.tv_evaluate_sum);
		textRedviews[4] = (TextView) view.findViewById(R.id.tv_refund_sum);

		waiting = (RelativeLayout) view.findViewById(R.id.waiting);

		//文字

		textviews = new TextView[5];
		textviews[0] = (TextView) view.findViewById(R.id.tv_all);
		textviews[1] = (TextView) view.findViewById(R.id.tv_pay);
		textviews[2] = (TextView) view.findViewById(R.id.tv_order);
		textviews[3] = (TextView) view.findViewById(R.id.tv_evaluate);
		textviews[4] = (TextView) view.findViewById(R.id.tv_refund);


		//线
		views = new View[5];
		views[0] = view.findViewById(R.id.view_all);
		views[1] = view.findViewById(R.id.view_pay);
		views[2] = view.findViewById(R.id.view_order);
		views[3] = view.findViewById(R.id.view_evaluate);
		views[4] = view.findViewById(R.id.view_refund);

		rl_all.setOnClickListener(this);
		rl_pay.setOnClickListener(this);
		rl_order.setOnClickListener(this);
		rl_evaluate.setOnClickListener(this);
		rl_refund.setOnClickListener(this);

		imageViewList = new ArrayList<ImageView>();
		for(int i = 0;i<5;i++) {
			ImageView iv = new ImageView(getContext());
			iv.setImageResource(R.drawable.ic_launcher);
			imageViewList.add(iv);
		}
	}

	/**
	 * The spinner is forced off after 1600 ms by REFRESH_COMPLETE, even if MyThread's callbacks
	 * have not all arrived. Once the adapters are built, isRefresh makes initDataView send
	 * REFRESH_COMPLETE instead of rebuilding them.
	 */
	@Override
	public void onRefresh() {
		isRefresh = true;
		new MyThread().start();
		myHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 1600);
	}
	//下拉刷新
	private static final int REFRESH_COMPLETE = 0X111;
	private static final int REFRESH_COMPLETE_UP = 0X112;
	private static final int COMPLETE_UP_REFRESH = 0X113;
	//上啦加载
	private int pageSize = 5,loadPageSize = 5;
	private int pageAllIndex =0,pagePayIndex = 0,pageTakersIndex = 0,pageReviewsIndex = 0,pageRefundIndex = 0;
	/**
	 * Pages the tab at pagePosition. Its page index is bumped first, and 2000 ms later the request
	 * for that page of loadPageSize rows goes out. Results are appended to the tab's list. A null
	 * or empty reply ends the footer and toasts not_data, but the index stays advanced. Example:
	 * two load-more calls on the pay tab leave pagePayIndex at 2, so a later refetch asks for 15
	 * rows from offset 0.
	 */
	@Override
	public void loadMore() {
		switch(pagePosition){
			case 0:
				pageAllIndex  +=1;
				// The delayed post runs on the looper of the thread that calls loadMore.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						PTOrders.getMyPurchaseOrdersAll(pageAllIndex, loadPageSize, new PTOrders.GetCallback() {
							@Override
							public void getCallback(List<PTOrders> listPTOrders) {
								if(listPTOrders != null && listPTOrders.size()>0){
									Log.i(TAG,"listPTOrders.size()>0   listPTOrders： "+listPTOrders.toString());
									Log.i(TAG,"listPTOrders.size()>0   size： "+listPTOrders.size()+"    pageAllIndex="+pageAllIndex);
									// Walks the page from last to first and skips status -1,
									// matching how MyThread fills this list; appended rows are not
									// re-sorted.
									for(int i =listPTOrders.size()-1;i>=0;i--){
										PTOrders order = listPTOrders.get(i);
										if(order.getStatus() != -1) {
											orders.add(order);
										}
									}
									if(orders.size() > 0){
										Log.i(TAG,"最后一个  order ："+orders.get(orders.size()-1));
									}
									allAdapter.notifyDataSetChanged();
									list_all.onLoadComplete();
								}else{
									Log.i(TAG,"listPTOrders.size()<0 ");
									list_all.onLoadComplete();
									DemoApplication.showToast(getActivity(),R.string.not_data, true);
								}
							}
						});
					}
				}, 2000);
				break;
			case 1:
				pagePayIndex +=1;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						PTOrders.getMyPurchaseOrdersPay(pagePayIndex,loadPageSize, new PTOrders.GetCallback() {
							@Override
							public void getCallback(List<PTOrders> listPTOrders) {
								if(listPTOrders != null && listPTOrders.size()>0){
									// The other tabs append the page as is, with no status filter
									// and no sort.
									ordersPay.addAll(listPTOrders);
									payAdapter.notifyDataSetChanged();
									list_pay.onLoadComplete();
								}else{
									list_pay.onLoadComplete();
									DemoApplication.showToast(getActivity(),R.string.not_data, true);
								}
							}
						});
					}
				}, 2000);
				break;
			case 2:
				pageTakersIndex +=1;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						PTOrders.getMyPurchaseOrdersTakers(pageTakersIndex,loadPageSize, new PTOrders.GetCallback() {
							@Override
							public void getCallback(List<PTOrders> listPTOrders) {
								if(listPTOrders != null && listPTOrders.size()>0){
									ordersTaking.addAll(listPTOrders);
									orderAdapter.notifyDataSetChanged();
									list_order.onLoadComplete();
								}else{
									list_order.onLoadComplete();
									DemoApplication.showToast(getActivity(),R.string.not_data, true);
								}
							}
						});
					}
				}, 2000);
				break;
			case 3:
				pageReviewsIndex +=1;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						PTOrders.getMyPurchaseOrdersReviews(pageReviewsIndex,loadPageSize, new PTOrders.GetCallback() {
							@Override
							public void getCallback(List<PTOrders> listPTOrders) {
								if(listPTOrders != null && listPTOrders.size()>0){
									ordersEvaluate.addAll(listPTOrders);
									evaluateAdapter.notifyDataSetChanged();
									list_evaluate.onLoadComplete();
								}else{
									list_evaluate.onLoadComplete();
									DemoApplication.showToast(getActivity(),R.string.not_data, true);
								}
							}
						});
					}
				}, 2000);
				break;
			case 4:
				pageRefundIndex +=1;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						PTOrders.getMyPurchaseOrdersRefunds(pageRefundIndex,loadPageSize, new PTOrders.GetCallback() {
							@Override
							public void getCallback(List<PTOrders> listPTOrders) {
								if(listPTOrders != null && listPTOrders.size()>0){
									ordersRefund.addAll(listPTOrders);
									refundAdapter.notifyDataSetChanged();
									list_refund.onLoadComplete();
								}else{
									list_refund.onLoadComplete();
									DemoApplication.showToast(getActivity(),R.string.not_data, true);
								}
							}
						});
					}
				}, 2000);
				break;
		}
	}

	/**
	 * Inflates one fragment_order_refresh page per tab and wires each list's load-more and each
	 * swipe layout's refresh back to this fragment. It then creates the five empty lists and
	 * starts the first MyThread fetch with the waiting view shown.
	 */
	private void initList(View view){
		LayoutInflater inflater = getActivity().getLayoutInflater();
		viewList = new ArrayList<>();
		View view_all = inflater.inflate(R.layout.fragment_order_refresh, null);
		View view_pay = inflater.inflate(R.layout.fragment_order_refresh, null);
		View view_order = inflater.inflate(R.layout.fragment_order_refresh, null);
		View view_evaluate = inflater.inflate(R.layout.fragment_order_refresh, null);
		View view_refund = inflater.inflate(R.layout.fragment_order_refresh, null);
		list_all = (LoadMoreToListView) view_all.findViewById(R.id.list_sold);
		list_pay = (LoadMoreToListView) view_pay.findViewById(R.id.list_sold);
		list_order = (LoadMoreToListView) view_order.findViewById(R.id.list_sold);
		list_evaluate = (LoadMoreToListView) view_evaluate.findViewById(R.id.list_sold);
		list_refund = (LoadMoreToListView) view_refund.findViewById(R.id.list_sold);
		list_all.setLoadMoreListen(this);
		list_pay.setLoadMoreListen(this);
		list_order.setLoadMoreListen(this);
		list_evaluate.setLoadMoreListen(this);
		list_refund.setLoadMoreListen(this);

		swipe_refresh_all =  (SwipeRefreshLayout)view_all.findViewById(R.id.swipe_refresh);
		swipe_refresh_pay = (SwipeRefreshLayout)view_pay.findViewById(R.id.swipe_refresh);
		swipe_refresh_order =  (SwipeRefreshLayout)view_order.findViewById(R.id.swipe_refresh);
		swipe_refresh_evaluate = (SwipeRefreshLayout)view_evaluate.findViewById(R.id.swipe_refresh);
		swipe_refresh_refund =  (SwipeRefreshLayout)view_refund.findViewById(R.id.swipe_refresh);
		swipe_refresh_all.setOnRefreshListener(this);
		swipe_refresh_pay.setOnRefreshListener(this);
		swipe_refresh_order.setOnRefreshListener(this);
		swipe_refresh_evaluate.setOnRefreshListener(this);
		swipe_refresh_refund.setOnRefreshListener(this);
		// Lowers each spinner's end position by 30 dp, converted to pixels by DensityUtil.
		swipe_refresh_all.setProgressViewOffset(false, 0, DensityUtil.dip2px(getActivity(),30));
		swipe_refresh_pay.setProgressViewOffset(false,0,DensityUtil.dip2px(getActivity(),30));
		swipe_refresh_order.setProgressViewOffset(false, 0, DensityUtil.dip2px(getActivity(),30));
		swipe_refresh_evaluate.setProgressViewOffset(false,0,DensityUtil.dip2px(getActivity(),30));
		swipe_refresh_refund.setProgressViewOffset(false, 0, DensityUtil.dip2px(getActivity(),30));
		swipe_refresh_all.setColorSchemeResources(android.R.color.holo_blue_light,
				android.R.color.holo_blue_bright);
		swipe_refresh_pay.setColorSchemeResources(android.R.color.holo_blue_light,
				android.R.color.holo_blue_bright);
		swipe_refresh_order.setColorSchemeResources(android.R.color.holo_blue_light,
				android.R.color.holo_blue_bright);
		swipe_refresh_evaluate.setColorSchemeResources(android.R.color.holo_blue_light,
				android.R.color.holo_blue_bright);
		swipe_refresh_refund.setColorSchemeResources(android.R.color.holo_blue_light,
				android.R.color.holo_blue_bright);

		// The lists must exist before MyThread starts, since its callbacks add to them without a
		// null check.
		orders = new ArrayList<PTOrders>();
		ordersPay = new ArrayList<PTOrders>();
		ordersTaking = new ArrayList<PTOrders>();
		ordersEvaluate = new ArrayList<PTOrders>();
		ordersRefund = new ArrayList<PTOrders>();
		waiting.setVisibility(View.VISIBLE);
		// Started before initTab creates pagerAdapter; its results reach the adapters only through
		// myHandler messages.
		new MyThread().start();
		// The order of viewList fixes each tab's pager position, matching the switch cases in
		// loadMore, showRefresh and the handler.
		viewList.add(view_all);
		viewList.add(view_pay);
		viewList.add(view_order);
		viewList.add(view_evaluate);
		viewList.add(view_refund);

	}

	private View view_tab;

	private int winWidth;

	/**
	 * Sizes the underline indicator to one fifth of the screen width, then attaches the pager and
	 * a listener that slides the indicator and tracks the selected page.
	 */
	private void initTab(View view) {
		DisplayMetrics outMetrics = new DisplayMetrics();  //获取屏幕宽度
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		winWidth = outMetrics.widthPixels;
		view_tab = view.findViewById(R.id.view_tab);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view_tab.getLayoutParams();
		// Example: on a 1080 px wide screen the underline is 216 px wide.
		params.width = winWidth / 5;
		view_tab.setLayoutParams(params);

		pager = (ViewPager) view.findViewById(R.id.vp);
		pagerAdapter = new MyAdapter();
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view_tab.getLayoutParams();
				// The margin is the page's slot plus a fifth of the swipe offset. Example:
				// winWidth 1080, position 1 and positionOffsetPixels 540 give 108 + 216 = 324 px.
				params.leftMargin = positionOffsetPixels / 5
						+ (winWidth * position) / 5;
				view_tab.setLayoutParams(params);
				// Colours the label of the page at the left of the scroll and, for tabs 1 to 4,
				// hides that tab's badge.
				setTxetColor(position);
				Log.i(TAG, "onPageScrolled  position =" + position);
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
			
			@Override
			public void onPageSelected(int position) {
				Log.i(TAG, "onPageSelected  position =" + position);
				// pagePosition is only changed here, so a header click is tracked once the pager
				// reports the selection.
				pagePosition = position;
			}
		});
		
	}
	
	/**
	 * Backing lists for the five tabs. They are created in initList, cleared by MyThread and
	 * setRefresh, and appended to by loadMore and the fetch callbacks.
	 */
	private List<PTOrders> orders;
	private List<PTOrders> ordersPay;
	private List<PTOrders> ordersTaking;
	private List<PTOrders> ordersEvaluate;
	private List<PTOrders> ordersRefund;

	/**
	 * Runs a full refetch of all five tabs off the UI thread. It first empties every non-empty
	 * list and asks the handler to redraw the current tab when that list's adapter exists. It then
	 * waits 300 ms and requests each tab from offset 0, with enough rows to cover the pages
	 * already loaded.
	 */
	private class MyThread extends Thread {
		@Override
		public void run() {
			if (orders != null && orders.size() > 0) {
				orders.clear();
				if(allAdapter!=null)
					myHandler.sendEmptyMessage(COMPLETE_UP_REFRESH);
			}
			if(ordersPay!= null && ordersPay.size()>0){
				ordersPay.clear();
				if(payAdapter!=null)
					myHandler.sendEmptyMessage(COMPLETE_UP_REFRESH);
			}
			if(ordersTaking != null && ordersTaking.size()>0){
				ordersTaking.clear();
				if(orderAdapter!=null)
					myHandler.sendEmptyMessage(COMPLETE_UP_REFRESH);
			}
			if(ordersEvaluate != null && ordersEvaluate.size()>0){
				ordersEvaluate.clear();
				if(evaluateAdapter!=null)
					myHandler.sendEmptyMessage(COMPLETE_UP_REFRESH);
			}
			if(ordersRefund != null && ordersRefund.size()>0){
				ordersRefund.clear();
				if(refundAdapter!=null)
					myHandler.sendEmptyMessage(COMPLETE_UP_REFRESH);
			}
			// An interrupt only prints the stack trace; the fetch still proceeds.
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The size is (pageAllIndex + 1) * loadPageSize, so all loaded pages come back in one
			// request. Example: pageAllIndex 2 and loadPageSize 5 ask for 15 rows.
			PTOrders.getMyPurchaseOrdersAll(0, (pageAllIndex+1)*loadPageSize, new PTOrders.GetCallback() {
				@Override
				public void getCallback(List<PTOrders> listPTOrders) {
					if(listPTOrders != null && listPTOrders.size()>0){
						Log.i(TAG,"getMyPurchaseOrdersAll  listPTOrders: "+listPTOrders.toString());
						Log.i(TAG,"getMyPurchaseOrdersAll  listPTOrders.size()="+listPTOrders.size());
						// Adds the rows whose status is not -1, last first, and re-sorts by the
						// PTOrders natural order after each add, so the result is sorted whatever
						// the arrival order.
						for(int i =listPTOrders.size()-1;i>=0;i--) {
							PTOrders order = listPTOrders.get(i);
							if(order.getStatus() != -1) {
								orders.add(order);
								Collections.sort(orders);
							}
						}
					}else{
						// With no rows, the spinners are stopped here during a pull-down refresh
						// and the waiting view is hidden, directly rather than through the
						// handler.
						if(isRefresh) {
							swipe_refresh_all.setRefreshing(false);
							swipe_refresh_pay.setRefreshing(false);
							swipe_refresh_order.setRefreshing(false);
							swipe_refresh_evaluate.setRefreshing(false);
							swipe_refresh_refund.setRefreshing(false);
						}
						waiting.setVisibility(View.GONE);
						Log.i(TAG,"购买 getCallback=null");
						if(orders != null)
							Log.i(TAG,"购买  orders.size()="+orders.size());
						else
							Log.i(TAG,"购买  orders.size()=null");
					}
					// Each of the five callbacks counts once whatever its result, so initDataView
					// fires after all replies, empty ones included.
					looking++;
					initDataView();
				}
			});
			PTOrders.getMyPurchaseOrdersPay(0, (pagePayIndex+1)*loadPageSize, new PTOrders.GetCallback() {
				@Override
				public void getCallback(List<PTOrders> listPTOrders) {
					if(listPTOrders != null && listPTOrders.size()>0){
						Log.i(TAG,"getMyPurchaseOrdersPay  listPTOrders: "+listPTOrders.toString());
						Log.i(TAG,"getMyPurchaseOrdersPay  listPTOrders.size()="+listPTOrders.size());
						ordersPay.addAll(listPTOrders);
						Collections.sort(ordersPay);
					}
					looking++;
					initDataView();
				}
			});
			PTOrders.getMyPurchaseOrdersTakers(0,(pageTakersIndex+1)*loadPageSize,  new PTOrders.GetCallback() {
				@Override
				public void getCallback(List<PTOrders> listPTOrders) {
					if(listPTOrders != null && listPTOrders.size()>0){
						Log.i(TAG,"getMyPurchaseOrdersTakers  listPTOrders: "+listPTOrders.toString());
						Log.i(TAG,"getMyPurchaseOrdersTakers  listPTOrders.size()="+listPTOrders.size());
						ordersTaking.addAll(listPTOrders);
						Collections.sort(ordersTaking);
					}
					looking++;
					initDataView();
				}
			});
			PTOrders.getMyPurchaseOrdersReviews(0,(pageReviewsIndex+1)*loadPageSize,  new PTOrders.GetCallback() {
				@Override
				public void getCallback(List<PTOrders> listPTOrders) {
					if(listPTOrders != null && listPTOrders.size()>0){
						Log.i(TAG,"getMyPurchaseOrdersReviews  listPTOrders: "+listPTOrders.toString());
						Log.i(TAG,"getMyPurchaseOrdersReviews  listPTOrders.size()="+listPTOrders.size());
						ordersEvaluate.addAll(listPTOrders);
						Collections.sort(ordersEvaluate);
					}
					looking++;
					initDataView();
				}
			});
			PTOrders.getMyPurchaseOrdersRefunds(0,(pageRefundIndex+1)*loadPageSize,  new PTOrders.GetCallback() {
				@Override
				public void getCallback(List<PTOrders> listPTOrders) {
					if(listPTOrders != null && listPTOrders.size()>0){
						Log.i(TAG,"getMyPurchaseOrdersRefunds  listPTOrders: "+listPTOrders.toString());
						Log.i(TAG,"getMyPurchaseOrdersRefunds  listPTOrders.size()="+listPTOrders.size());
						ordersRefund.addAll(listPTOrders);
						Collections.sort(ordersRefund);
					}
					looking++;
					initDataView();
				}
			});
		}
	}

	/**
	 * Shows the given spinner, then after 2000 ms empties the five lists and refetches each tab
	 * from offset 0, sized by its page index. The callbacks count on looking and call
	 * initRefreshView. Unlike MyThread, all-tab rows are added without the status -1 filter.
	 */
	private void setRefresh(final SwipeRefreshLayout swipe_refresh) {
		swipe_refresh.setRefreshing(true);
		swipe_refresh.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (orders != null && orders.size() > 0) {
					orders.clear();
				}
				if(ordersPay!= null && ordersPay.size()>0){
					ordersPay.clear();
				}
				if(ordersTaking != null && ordersTaking.size()>0){
					ordersTaking.clear();
				}
				if(ordersEvaluate != null && ordersEvaluate.size()>0){
					ordersEvaluate.clear();
				}
				if(ordersRefund != null && ordersRefund.size()>0){
					ordersRefund.clear();
				}
				PTOrders.getMyPurchaseOrdersAll(0, (pageAllIndex+1)*loadPageSize, new PTOrders.GetCallback() {
					@Override
					public void getCallback(List<PTOrders> listPTOrders) {
						if(listPTOrders != null && listPTOrders.size()>0){
							orders.addAll(listPTOrders);
							Collections.sort(orders);
						}else{
							// An empty all-tab reply stops only this page's spinner and the
							// waiting view; the other spinners wait for REFRESH_COMPLETE.
							swipe_refresh.setRefreshing(false);
							waiting.setVisibility(View.GONE);
							Log.i(TAG,"购买 getCallback=null");
							if(orders != null)
								Log.i(TAG,"购买  orders.size()="+orders.size());
							else
								Log.i(TAG,"购买  orders.size()=null");
						}
						looking++;
						initRefreshView();
					}
				});
				PTOrders.getMyPurchaseOrdersPay(0, (pagePayIndex+1)*loadPageSize, new PTOrders.GetCallback() {
					@Override
					public void getCallback(List<PTOrders> listPTOrders) {
						if(listPTOrders != null && listPTOrders.size()>0){
							ordersPay.addAll(listPTOrders);
							Collections.sort(ordersPay);
						}
						looking++;
						initRefreshView();
					}
				});
				PTOrders.getMyPurchaseOrdersTakers(0,(pageTakersIndex+1)*loadPageSize,  new PTOrders.GetCallback() {
					@Override
					public void getCallback(List<PTOrders> listPTOrders) {
						if(listPTOrders != null && listPTOrders.size()>0){
							ordersTaking.addAll(listPTOrders);
							Collections.sort(ordersTaking);
						}
						looking++;
						initRefreshView();
					}
				});
				PTOrders.getMyPurchaseOrdersReviews(0, (pageReviewsIndex+1)*loadPageSize, new PTOrders.GetCallback() {
					@Override
					public void getCallback(List<PTOrders> listPTOrders) {
						if(listPTOrders != null && listPTOrders.size()>0){
							ordersEvaluate.addAll(listPTOrders);
							Collections.sort(ordersEvaluate);
						}
						looking++;
						initRefreshView();
					}
				});
				PTOrders.getMyPurchaseOrdersRefunds(0, (pageRefundIndex+1)*loadPageSize, new PTOrders.GetCallback() {
					@Override
					public void getCallback(List<PTOrders> listPTOrders) {
						if(listPTOrders != null && listPTOrders.size()>0){
							ordersRefund.addAll(listPTOrders);
							Collections.sort(ordersRefund);
						}
						looking++;
						initRefreshView();
					}
				});
				// Runs right after the five requests are issued, so replies handled afterwards see
				// isRefresh as false in initRefreshView.
				isRefresh = false;
			}
		}, 2000);
	}

    /**
     * Starts setRefresh on the spinner of the tab at pagePosition; a value outside 0 to 4 does
     * nothing.
     */
    private void showRefresh(){
		if(pagePosition == 0){
			setRefresh(swipe_refresh_all);
		}else if(pagePosition == 1){
			setRefresh(swipe_refresh_pay);
		}else if(pagePosition == 2){
			setRefresh(swipe_refresh_order);
		}else if(pagePosition ==3){
			setRefresh(swipe_refresh_evaluate);
		}else if(pagePosition == 4){
			setRefresh(swipe_refresh_refund);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.rl_order:
				index = 2;
				setTabColor(index);
				break;
			case R.id.rl_all:
				index = 0;
				setTabColor(index);
				break;
			case R.id.rl_pay:
				index = 1;
				setTabColor(index);
				break;
			case R.id.rl_evaluate:
				index = 3;
				setTabColor(index);
				break;
			case R.id.rl_refund:
				index = 4;
				setTabColor(index);
				break;
			default:
				break;
		}
	}

	/**
	 * Highlights the label at index with main_text_bg and resets the others to body_main_bg. For
	 * tabs 1 to 4 it also hides the count badge.
	 */
	private void setTxetColor(int index){
		for (int i = 0; i < textviews.length; i++) {
			if(i == index){
				textviews[index].setTextColor(getResources().getColor(R.color.main_text_bg));
			}else{
				textviews[i].setTextColor(getResources().getColor(R.color.body_main_bg));
			}
		}

		if(index >0 ){
			textRedviews[index].setVisibility(View.GONE);
		}
	}
	
	/**
	 * Tab 0 is reached with an explicit smooth scroll. The other tabs use setCurrentItem(index)
	 * and hide their badge at once.
	 */
	private void setTabColor(int index) {
		if(index>0) {
			pager.setCurrentItem(index);
			textRedviews[index].setVisibility(View.GONE);
		}else{
			pager.setCurrentItem(0,true);
		}
	}

	private int pagePosition;
	/**
	 * Number of fetch callbacks seen since the last reset. It is shared by the MyThread and
	 * setRefresh callbacks, and initDataView or initRefreshView resets it to 0 once it reaches 5.
	 */
	private int looking = 0;
	/**
	 * Counter gate for MyThread. When all five callbacks have counted, the counter resets to 0 and
	 * either DEMAXIYA (first load, or a pull-down refresh before the adapters are built) or
	 * REFRESH_COMPLETE (pull-down refresh) is sent exactly once.
	 */
	private void initDataView() {
		Message message = new Message();
		Log.i(TAG, "initDataView    looking: " + looking+"     isRefresh :"+isRefresh);
		if (looking == 5) {
			looking = 0;
			// A null allAdapter means the adapters were never built, so even a pull-down refresh
			// must take the DEMAXIYA path.
			if(!isRefresh || allAdapter == null) {
				Log.i(TAG, "售出  orders=" + orders.toString());
				message.what = DEMAXIYA;
				myHandler.sendMessage(message);
			}else{
				message.what = REFRESH_COMPLETE;
				myHandler.sendMessage(message);
			}
		}
	}
	/**
	 * Completion gate for setRefresh. On the fifth reply, and only when isRefresh is false, it
	 * posts REFRESH_COMPLETE and resets the counter. If isRefresh is still true at that reply,
	 * this call sends nothing and looking keeps counting past 5.
	 */
	private void initRefreshView() {
		Log.i(TAG, "initRefreshView    looking: " + looking+"     isRefresh :"+isRefresh);
		if (looking == 5 && !isRefresh ) {
			Log.i(TAG, "售出  orders=" + orders.toString());
			Message message = new Message();
			message.what = REFRESH_COMPLETE;
			myHandler.sendMessage(message);
			looking = 0;
		}
	}

	private TextView[] textviews;
	private TextView[] textRedviews;
	private View[] views;

	private List<View> viewList;
	private ViewPager pager;
	private MyAdapter pagerAdapter;

	/**
	 * Serves the five prebuilt page views from viewList. Each page object is its own view, so
	 * isViewFromObject is an identity check and destroyItem only detaches the view, leaving it for
	 * instantiateItem to add again.
	 */
	private class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return viewList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(viewList.get(position));
			return viewList.get(position);
		}
	}

	@Override
	public void onDestroy() {
		Log.i(TAG,"onDestroy");
		myHandler.removeMessages(DEMAXIYA);
		getActivity().unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}


}

/*
 * Lists reviews for the id passed under HelpOrServiceID, ten per page, in a load-more list that
 * fetches further pages. The first page is appended to reviews and handed to myHandler, which
 * sorts the list, builds the ReviewAdapter and hides the waiting overlay. Later pages are appended
 * to the same list and only refresh that adapter, so the first page must have set myAdapter before
 * any later page arrives. pageAllIndex counts requested pages from 0.
 */
package com.cyridor.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.cyridor.app.R;
import com.cyridor.app.adapter.ReviewAdapter;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.model.PTReview;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.widget.LoadMoreToListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CommentsActivity extends Activity implements View.OnClickListener ,LoadMoreToListView.OnLoadMore {

	/**
	 * Message codes for myHandler: GUIUPDATEIDENTIFIER installs the sorted first page,
	 * PEOPLE_IS_DEMAXIYA ends loading and shows the no-data snackbar.
	 */
	protected static final int GUIUPDATEIDENTIFIER = 0x101;
	protected static final int PEOPLE_IS_DEMAXIYA = 0x301;
	/**
	 * Modes passed to getReview: INIT_data for the first page, INIT_loadMore for later pages.
	 */
	protected static final int INIT_data = 100;
	protected static final int INIT_loadMore =101;

	private LoadMoreToListView lv_comments;

	public final static String TAG = "CommentsActivity";
	public static final String HelpOrServiceID = "HelpOrServiceID";
	private String id;
	private ReviewAdapter myAdapter;

	private List<PTReview> reviews;
	/**
	 * Index of the last page requested; starts at 0 and loadMore raises it before each fetch.
	 */
	private int pageAllIndex=0;
	private View coordinatorLayout;//用于显示Snackbar的布局

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		init();
	}

	/**
	 * A single Message whose what field is set before each send to myHandler.
	 */
	private Message message = new Message();
	private RelativeLayout waiting;
	private void init() {
		Log.i(TAG," init()");
		coordinatorLayout= findViewById(R.id.coordinatorLayout);
		waiting= (RelativeLayout) findViewById(R.id.waiting);
		waiting.setVisibility(View.VISIBLE);
		id=this.getIntent().getStringExtra(HelpOrServiceID);

		Button btn_return = (Button)findViewById(R.id.btn_return);
		btn_return.setOnClickListener(this);

		lv_comments = (LoadMoreToListView) findViewById(R.id.lv_comments);
		lv_comments.setLoadMoreListen(this);

		reviews = new ArrayList<PTReview>();

        //初始化评价每页的数量为10条
		getReview(id,0,10,INIT_data);
	}

	/**
	 * Created during construction on the activity's thread, so the list, adapter and overlay
	 * updates it performs run on that thread.
	 */
	private Handler myHandler= new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GUIUPDATEIDENTIFIER:
				//给评价数据排序
				Collections.sort(reviews);
				// The adapter wraps the shared reviews list, so later additions appear after
				// notifyDataSetChanged.
				myAdapter = new ReviewAdapter(CommentsActivity.this,
						reviews);
				Log.i(TAG, reviews.toString());
				lv_comments.setAdapter(myAdapter);
				myAdapter.notifyDataSetChanged();
				waiting.setVisibility(View.GONE);
				break;
			case  PEOPLE_IS_DEMAXIYA:
				lv_comments.onLoadComplete();
				ToastUtil.showSnackbar(getString(R.string.not_data),coordinatorLayout);

				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_return:
			this.finish();
			break;
		default:
			break;
		}
	}
	/**
	 * 获取更多数据
	 */
	public void loadMore() {
		// The index rises before the delayed fetch, so after the initial page 0 the next calls
		// request pages 1, 2 and so on, even after an empty page.
		pageAllIndex++;
		// Waits 1,500 milliseconds before fetching the next page.
		myHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				//改变全局变量页号的值，加载下页的评价数据
				getReview(id,pageAllIndex,10,INIT_loadMore);
			}
		}, 1500);
	}

	/**
	 *
	 * @param serviceID
	 * @param pageIndex
	 * @param pageSize
	 * @param tag    INIT_data：初始化数据  INIT_loadMore：加载更多
	 */
	public void getReview(String serviceID,final int pageIndex,final int pageSize,final int tag) {
		Log.i(TAG," getReview()"+"      serviceID: "+serviceID+"     pageIndex: "+pageIndex+
				"     pageSize: "+pageSize+"     mode: "+tag);
		// A null or empty id makes no request, so the waiting overlay stays visible.
		if(serviceID!=null&&serviceID.length()>0){
			PTReview.getReviews(serviceID, pageIndex, pageSize, new PTReview.GetCallback() {
				@Override
				public void onReviews(List<PTReview> listComment) {
					// An empty first page hides the waiting overlay and shows the no-data snackbar. An
					// empty later page ends the load-more footer and shows the no-data snackbar, and pageAllIndex has
					// already moved on.
					if (listComment != null && listComment.size() > 0) {
						Log.i(TAG, "getReviews  " + "listComment.size()=:" + listComment.size() + "    " + listComment.toString());
						// New reviews go to the end of the shared list before either branch
						// refreshes the view.
						reviews.addAll(listComment);//增加listComment到reviews中

						if (tag ==INIT_data) {
							Log.i(TAG, " mode == INIT_data ");
							message.what = GUIUPDATEIDENTIFIER;
							myHandler.sendMessage(message);
						} else if (tag ==INIT_loadMore) {
							Log.i(TAG, " mode == INIT_loadMore ");
							// Load-more results reuse the adapter created for the first page.
							myAdapter.notifyDataSetChanged();
							lv_comments.onLoadComplete();
						}
					}else{
						if (tag ==INIT_loadMore) {
							lv_comments.onLoadComplete();//中断滑动动画
							ToastUtil.showSnackbar(getString(R.string.not_data),coordinatorLayout);
						} else if (tag ==INIT_data) {
							waiting.setVisibility(View.GONE);
							ToastUtil.showSnackbar(getString(R.string.not_data),coordinatorLayout);
						}
					}
				}
			});
		}
	}

	/**
	 * 将评价人得个人资料与评价内容结合。
	 */
	private int index = 0;
	/**
	 * Fetches the buyer's profile for one review, copies nickname and avatar into it and appends
	 * it to reviews. index counts reviews added this way; once it reaches operation_number the
	 * same first-page or load-more refresh as in getReview runs and index resets to 0. A null
	 * profile adds nothing.
	 */
	private void addProfileToList(final PTReview comment, final int operation_number , final int mode) {
		Log.i(TAG, " addProfileToList() ");
		PTProfile.getUserProfile(comment.getBuyer(),
				new PTProfile.GetProfileCallback() {
					@Override
					public void getProfileCallback(PTProfile profile) {
						if (profile != null) {

							String avatarURl = profile.getAvator();
							String nickname = profile.getNickname();
							comment.setName(nickname);
							comment.setAvator(avatarURl);
							Log.i(TAG, " addProfileToList   comment"
									+ comment.toString());

							reviews.add(comment);

							index++;
							if (index == operation_number) {
								if (mode ==INIT_data) {
									Log.i(TAG, " mode == INIT_data ");
									message.what = GUIUPDATEIDENTIFIER;
									myHandler.sendMessage(message);
								} else if (mode== INIT_loadMore) {
									Log.i(TAG, " mode == INIT_loadMore ");
									myAdapter.notifyDataSetChanged();
									lv_comments.onLoadComplete();
								}
								index = 0;
							}
						}
					}
				});
	}

}

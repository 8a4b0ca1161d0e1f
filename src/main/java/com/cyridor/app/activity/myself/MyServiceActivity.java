/*
 * Shows the signed-in user's services in a list, lets the user tick entries in a select mode,
 * deletes the ticked ones and reloads the list. loadServices fetches the list through
 * PTTimeService.getMyService and replaces services, checkedStates and the adapter together, so
 * their positions stay aligned. The title-bar text button first switches into select mode and on
 * its next tap calls deleteSelected. Both a "MyServiceActivity_refresh" broadcast and the end of a
 * deletion send a message to handler, which calls loadServices again.
 */
package com.cyridor.app.activity.myself;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.activity.IdentityAuthenticationActivity;
import com.cyridor.app.activity.personinfo.IdAuthenResultActivity;
import com.cyridor.app.adapter.ServiceAdapter;
import com.cyridor.app.bean.SecondTag;
import com.cyridor.app.manager.FullyLinearLayoutManager;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.model.PTTimeService;
import com.cyridor.app.utils.DialogUtils;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.widget.PopWindowUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 我的服务列表界面
 * 
 */
public class MyServiceActivity extends BaseAcivity implements View.OnClickListener {

	private ImageView backButton;

	private Button addButton;

	private TextView titleText;

	RecyclerView recyclerView;

	LinearLayout blankLayout;

	/**
	 * Replaced by the loaded list in each load callback; index i here matches checkedStates[i] and
	 * adapter position i.
	 */
	ArrayList<PTTimeService> services = new ArrayList<PTTimeService>();

	LinearLayout contentLayout;

	/**
	 * Static, so it outlives this instance unless onDestroy clears it; it is rebuilt on each load
	 * and on entering select mode.
	 */
	static ServiceAdapter adapter;

	/**
	 * One flag per list position, 1 for ticked and 0 for not; written by the item click listener
	 * and by setCheckState, and read by deleteSelected.
	 */
	static int[] checkedStates;

	TextView editText;

	/**
	 * editMode decides what the title-bar text button does on its next tap: 0 enters select mode,
	 * 1 deletes.
	 */
	private int editMode = 0;// 0表示不处于编辑状态，1表示处于编辑状态

	/**
	 * Passed to each new adapter and checked in the item click listener: 1 means a tap toggles a
	 * tick, 0 means a tap opens the service.
	 */
	int selectMode = 0;// 0表示不处于选择状态，1表示处于选择状态

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.theme_publish_pt);
		setContentView(R.layout.act_my_service);
		initViews();
		// An empty array lets the reset loop and deleteSelected run without a null check before
		// the first load finishes.
		checkedStates = new int[0];
		loadServices();

		// The receiver only posts a message, so the reload runs through handler on the thread the
		// activity was created on.
		IntentFilter myIntentFilter = new IntentFilter("MyServiceActivity_refresh");
		// 注册broadcast receiver
		registerReceiver(refreshReceiver, myIntentFilter);
	}

	private void initViews() {
		blankLayout = (LinearLayout) findViewById(R.id.act_my_service_blank_ll);

		contentLayout = (LinearLayout) findViewById(R.id.act_my_service_content_ll);

		backButton = (ImageView) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);

		titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText("我的服务");

		recyclerView = (RecyclerView) findViewById(R.id.act_my_service_recyclerview);

		addButton = (Button) findViewById(R.id.act_my_service_add_btn);
		addButton.setOnClickListener(this);

		FullyLinearLayoutManager linearLayoutManager = new FullyLinearLayoutManager(this);
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		editText = (TextView) findViewById(R.id.publish_title_bar_right_text);
		editText.setVisibility(View.VISIBLE);
		editText.setText("编辑");
		editText.setOnClickListener(this);

	}

	/**
	 * Clears the old list, then rebuilds views and state in the callback: a non-null list shows
	 * the content and the edit button, and a null list shows the blank layout instead.
	 */
	final void loadServices() {
		if (services != null)
			services.clear();
		PTTimeService.getMyService(true, new PTTimeService.GetCallback() {
			@Override
			public void onServicesLoaded(List<PTTimeService> list) {
				if (list != null) {
					editText.setVisibility(View.VISIBLE);
					blankLayout.setVisibility(View.GONE);
					contentLayout.setVisibility(View.VISIBLE);
					// A new zeroed array drops any earlier ticks; for example, 4 loaded services
					// give four zero flags.
					checkedStates = new int[list.size()];
					services = (ArrayList<PTTimeService>) list;
					adapter = new ServiceAdapter(MyServiceActivity.this, services, selectMode, checkedStates);
					recyclerView.setAdapter(adapter);

					adapter.setOnItemClickListener(new ServiceAdapter.OnRecyclerViewItemClickListener() {
						@Override
						public void onItemClick(View view, int position) {
							// In select mode the tap flips both the flag and the row's checkbox,
							// so the two stay in step.
							if (selectMode == 1) {
								CheckBox checkBox = (CheckBox) view.findViewById(R.id.my_service_item_check);
								if (checkedStates[position] == 0) {
									checkedStates[position] = 1;
									checkBox.setChecked(true);
								} else {
									checkedStates[position] = 0;
									checkBox.setChecked(false);
								}

							} else {
								Intent i = new Intent();
								i.setClass(MyServiceActivity.this, AlertServiceActivity.class);
								i.putExtra("service", (Serializable) services.get(position));
								startActivity(i);
							}
						}
					});
				} else {
					// With no list the edit button is hidden, so select mode cannot be entered
					// while there is nothing to select.
					recyclerView.removeAllViews();
					editText.setVisibility(View.GONE);
					contentLayout.setVisibility(View.GONE);
					blankLayout.setVisibility(View.VISIBLE);

					blankLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Only auth_status 2 may add a service; the tag list is built from
							// services the same way the add button builds it.
							if (PTProfile.getLocalCurrentUserProfile().getAuth_status() == 2) {
								Intent intent = new Intent();
								intent.setClass(MyServiceActivity.this, AddServiceActivity.class);
								ArrayList<SecondTag> list = new ArrayList<>();
								for (int i = 0; i < services.size(); i++) {
									SecondTag s = new SecondTag();
									s.setId(services.get(i).getTagId());
									s.setName(services.get(i).getType());
									s.set_id(services.get(i).getId());
									list.add(s);
								}

								intent.putExtra("tag", list);

								startActivity(intent);
							} else {
								if (HubUser.current() == null) {

								} else {
									PopWindowUtil.showCenterPop(editText, "认证", "身份未认证！", "取消", "去认证", 1, new PopWindowUtil.OnCenterClickListener() {

										@Override
										public void onOkClick() {

											// Status 0 leads to the identity form, 1 or -2 to the
											// result screen, and any other value does nothing.
											if (PTProfile.getLocalCurrentUserProfile().getAuth_status() == 0) {
												Intent i = new Intent();
												i.setClass(MyServiceActivity.this, IdentityAuthenticationActivity.class);
												startActivity(i);
											} else if (PTProfile.getLocalCurrentUserProfile().getAuth_status() == 1 || PTProfile.getLocalCurrentUserProfile().getAuth_status() == -2) {
												Intent i = new Intent(TimeApplication.getInstance().getApplicationContext(), IdAuthenResultActivity.class);
												startActivity(i);
											}

										}

										@Override
										public void onOkClickText(String text) {

										}

										@Override
										public void onCancelClick() {

										}
									});
								}
							}

						}
					});

				}

			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.act_my_service_add_btn:
			// Sends one SecondTag per existing service, holding its tag id, type name and service
			// id.
			Intent intent = new Intent();
			intent.setClass(MyServiceActivity.this, AddServiceActivity.class);
			ArrayList<SecondTag> list = new ArrayList<>();
			for (int i = 0; i < services.size(); i++) {
				SecondTag s = new SecondTag();
				s.setId(services.get(i).getTagId());
				s.setName(services.get(i).getType());
				s.set_id(services.get(i).getId());
				list.add(s);
			}
			intent.putExtra("tag", list);
			startActivity(intent);
			break;

		case R.id.publish_title_bar_right_text:
			// The first tap clears every tick and rebuilds the adapter with selectMode 1; the
			// second tap leaves select mode and starts the deletion.
			if (editMode == 0) {
				for (int i = 0; i < checkedStates.length; i++)
					checkedStates[i] = 0;
				selectMode = 1;
				adapter = new ServiceAdapter(MyServiceActivity.this, services, selectMode, checkedStates);
				recyclerView.setAdapter(adapter);
				editMode = 1;
				editText.setText("删除");
			} else {
				// The button stays unclickable while deletions are pending; the delete callbacks
				// make it clickable again.
				editText.setClickable(false);
				editMode = 0;
				selectMode = 0;
				deleteSelected();
				editText.setText("编辑");
			}

			break;

		default:
			break;
		}
	}

	// 删除选中
	private void deleteSelected() {
		// Collects the ticked services, sends one delete on the "service" collection for each, and
		// posts arg1 2 so the list reloads once the counted callbacks finish.
		DialogUtils.showProgressDialog(MyServiceActivity.this, "删除服务中...");
		// The selection is copied first, so it keeps the ticked items even though a later reload
		// replaces services and checkedStates.
		final ArrayList selectedServices = new ArrayList<PTTimeService>();
		for (int i = 0; i < checkedStates.length; i++) {
			if (checkedStates[i] == 1) {
				PTTimeService s = services.get(i);
				selectedServices.add(s);
			}
		}

		if (selectedServices.size() > 0) {
			// Counts finished callbacks. The callback that finds it at size - 1 is the last one.
			// With 3 selected, the first two raise it to 2 and the third finishes.
			final int[] progress = new int[] { 0 };
			for (int i = 0; i < selectedServices.size(); i++)
				HubDocument.delete("service", ((PTTimeService) selectedServices.get(i)).getId(), new HubHandler<Void>() {

					@Override
					public void handle(HubResult<Void> hubResult) {
						// On the last counted success the dialog closes, the button works again
						// and the reload is posted.
						if (hubResult.isSuccess()) {
							try {
								if (progress[0] == selectedServices.size() - 1) {
									DialogUtils.dismissProgressDialog();
									editText.setClickable(true);
									Message m = new Message();
									m.arg1 = 2;
									handler.sendMessage(m);
								} else {
									progress[0]++;
								}
							} catch (ArrayIndexOutOfBoundsException e) {

							}

						} else {
							// A failure shows a toast and advances the count the same way, so the
							// last callback still posts the reload.
							DialogUtils.dismissProgressDialog();
							editText.setClickable(true);
							ToastUtil.showToast(getApplicationContext(), "删除失败");
							if (progress[0] == selectedServices.size() - 1) {
								Message m = new Message();
								m.arg1 = 2;
								handler.sendMessage(m);
							} else {
								progress[0]++;
							}
						}
					}
				});
		} else {
			// With nothing ticked the reload is posted at once, which returns the list to its
			// normal click behaviour.
			Message m = new Message();
			m.arg1 = 2;
			handler.sendMessage(m);
			DialogUtils.dismissProgressDialog();
		}

	}

	/**
	 * Writes into the shared flag array; position must be below the length of the current
	 * checkedStates.
	 */
	public static void setCheckState(int position, int state) {
		checkedStates[position] = state;
	}

	// 收到刷新广播后重新加载列表
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// arg1 1 marks a reload that a broadcast asked for.
			Message m = new Message();
			m.arg1 = 1;
			handler.sendMessage(m);

		}

	};

	/**
	 * Both arg1 1 (broadcast) and arg1 2 (deletion finished) reload the list; other values are
	 * ignored.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.arg1 == 1)
				loadServices();
			else if (msg.arg1 == 2) {
				loadServices();
			}
		};
	};

	// 解注册
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver registered in onCreate and drops the static adapter reference.
		if (refreshReceiver != null)
			unregisterReceiver(refreshReceiver);
		adapter = null;
	}

}

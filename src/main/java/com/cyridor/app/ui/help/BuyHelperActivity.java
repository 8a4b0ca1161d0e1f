/*
 * Shows a purchase screen for one helper passed in the launching intent, lets the user pick a
 * whole number of hours, saves an order and opens a payment screen, then saves the same order
 * again with status 1 once payment returns OK. The intent extras supply the tag text, applicant
 * count, service start time and the helper; without a helper only the back button is wired. A
 * Handler-driven countdown to the service time runs between onResume and onPause, coordinated
 * through a shared running flag. The order field links the apply click to onActivityResult.
 */
package com.cyridor.app.ui.help;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.activity.BaseActivity;
import com.cyridor.app.model.PTHelper;
import com.cyridor.app.model.PTOrders;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.ui.wallet.PaymentActivity;
import com.cyridor.app.utils.PTAsyncImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BuyHelperActivity extends BaseActivity {
	/**
	 * Intent extra keys read in onCreate; the value under KeyHelper must be a serializable
	 * PTHelper.
	 */
	public static final String KeyTag = "KeyTag";
	public static final String KeyHelperCount = "KeyHelperCount";
	public static final String KeyServiceTime = "KeyServiceTime";
	public static final String KeyHelper = "KeyHelper";
	private static final String Tag = "BuyHelperActivity";
	private PTHelper mHelper;
	private TextView tvCountdown;
	private long serviceTime;
	/**
	 * Starts at 1; the minus button never lets it fall below 1, while the plus button has no upper
	 * bound.
	 */
	private int mHour = 1;
	private double mTotalFee;
	private PTOrders order;
	/**
	 * Millisecond units used to split the remaining countdown time, so HOUR is 3,600,000.
	 */
	private static final long SECOND = 1000;
	private static final long MINUTE = 60 * SECOND;
	private static final long HOUR = 60 * MINUTE;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_helper);
		// Default result for the caller; no other setResult call is made here.
		setResult(RESULT_CANCELED);
		View btnBack = findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		Intent i = getIntent();
		final String tagStr = i.getStringExtra(KeyTag);
		int helperCount = i.getIntExtra(KeyHelperCount, 0);
		// Defaults to 0 when the extra is absent, which makes the countdown show overdue at once.
		serviceTime = i.getLongExtra(KeyServiceTime, 0);
		mHelper = (PTHelper) i.getSerializableExtra(KeyHelper);
		
		Log.e(Tag, "mHelper=" + mHelper);
		if (mHelper != null) {
			tvCountdown = (TextView) this.findViewById(R.id.time_count);

			// The profile arrives asynchronously and only its avatar is used; a null profile,
			// empty URL, null bitmap or missing view leaves the default avatar.
			PTProfile.getUserProfile(mHelper.getUserID(),
					new PTProfile.GetProfileCallback() {

						@Override
						public void getProfileCallback(PTProfile profile) {
							if (profile != null) {
								String avatarURl = profile.getAvator();
								if (avatarURl != null && avatarURl.length() > 0) {
									PTAsyncImageLoader loader = new PTAsyncImageLoader();
									loader.loadBitmap(avatarURl,
											new PTAsyncImageLoader.ImageCallback() {

												@Override
												public void imageLoaded(
														Bitmap bitmap,
														String imageUrl,
														String info) {
													if (bitmap != null) {
														CircleImageView avatar = (CircleImageView) BuyHelperActivity.this
																.findViewById(R.id.avatar);
														if (avatar != null) {
															avatar.setImageBitmap(bitmap);
														}
													}
												}
											}, null);
								}

							}

						}
					});

			TextView tag = (TextView) this.findViewById(R.id.tag);
			// A null or empty tag shows a placeholder, but the order still stores the raw tagStr.
			tag.setText((tagStr == null || tagStr.length() == 0) ? getString(R.string.empty_input)
					: tagStr);

			TextView price = (TextView) this.findViewById(R.id.price);
			TextView price_unit = (TextView) this.findViewById(R.id.price_unit);

			// The pattern always gives two decimals, e.g. 12.5 becomes ￥12.50.
			price.setText(new DecimalFormat("￥#0.00").format(mHelper.getPrice()));
			price_unit.setVisibility(View.VISIBLE);

			TextView apply = (TextView) this.findViewById(R.id.apply);
			apply.setText((helperCount) + "");

			TextView helper_start_time = (TextView) this
					.findViewById(R.id.helper_start_time);
			// Formatted in the device's default locale and time zone.
			helper_start_time.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm")
					.format(new Date(serviceTime)));

			View btn_less = this.findViewById(R.id.btn_less);
			View btn_more = this.findViewById(R.id.btn_more);

			btn_less.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int hour = mHour - 1;
					// At mHour 1 the candidate would be 0, so the click is ignored.
					if (hour >= 1) {
						mHour = hour;
						updateTotalFeeAndHourView();
					}
				}
			});

			btn_more.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mHour = mHour + 1;
					updateTotalFeeAndHourView();
				}
			});

			// Fills the hour count and total before any button is pressed.
			updateTotalFeeAndHourView();

			View btn_apply = this.findViewById(R.id.btn_apply);
			btn_apply.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					HubUser user = HubUser.current();
					if (mHelper != null && user != null) {
						// Repeated taps reuse one PTOrders object and overwrite its fields instead
						// of building a new one.
						if (order == null) {
							order = new PTOrders();
						}
						order.setTag(tagStr);
						order.setBuyerId(user.getName());
						order.setSellerId(mHelper.getUserID());
						// Type "1" makes the save callback below send KeyPaymentType "2"; type "0"
						// would send "1".
						order.setType("1");
						order.setStatus(0);
						order.setPrice(mHelper.getPrice());
						order.setHours(mHour);
						// The total is computed here independently of mTotalFee, e.g. price 12.5
						// for 3 hours gives 37.5.
						order.setTotalPrice(mHelper.getPrice() * mHour);
						order.setTimeStamp(System.currentTimeMillis());
						order.setHelpOrServiceId(mHelper.getId());
						order.setDescription(tagStr);

						// The waiting overlay blocks the screen until the save callback hides it,
						// on success or failure.
						View waiting = findViewById(R.id.waiting);
						waiting.setVisibility(View.VISIBLE);
						// 保存订单
						order.save(new PTOrders.SaveCallback() {

							@Override
							public void saveCallback(boolean success) {
								findViewById(R.id.waiting).setVisibility(
										View.GONE);
								if (success) {
									Intent i = new Intent(
											BuyHelperActivity.this,
											PaymentActivity.class);
									i.putExtra("KeyPayFee",
											order.getTotalPrice());
									if ("0".equals(order.getType())) {
										i.putExtra("KeyPaymentType", "1");
									} else if ("1".equals(order.getType())) {
										i.putExtra("KeyPaymentType", "2");
									}

									i.putExtra("KeyPaymentRID",
											order.getId());
									// Request code 111 is the one onActivityResult checks.
									startActivityForResult(i, 111);
								} else {
									DemoApplication.showToast(
											BuyHelperActivity.this,
											R.string.buy_time_failed_2, true);
								}
							}
						});

					}
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request or a non-OK result leaves the saved order at status 0.
		if (requestCode == 111
				&& resultCode == RESULT_OK) {
			if (order != null) {
				String paypassWord = PTProfile.getLocalCurrentUserProfile()
						.getPayPassword();
				// Status 1 marks the order paid; it was saved with 0 before payment.
				order.setStatus(1);
				// The pay password is attached only when non-empty.
				if (paypassWord != null && paypassWord.length() > 0) {
					order.setPayPassword(paypassWord);
				}

				findViewById(R.id.waiting).setVisibility(View.VISIBLE);
				// 支付订单
				order.save(new PTOrders.SaveCallback() {

					@Override
					public void saveCallback(boolean success) {
						findViewById(R.id.waiting).setVisibility(View.GONE);
						if (success) {
							// On failure the screen stays open with a toast instead of closing.
							finish();
						} else {
							DemoApplication.showToast(BuyHelperActivity.this,
									R.string.buy_time_failed, true);
						}
					}
				});

			} else {
				// With no order in this instance there is nothing to update, so the screen just
				// closes.
				finish();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The countdown runs only while the screen is in the foreground.
		startTimeUp();
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopTimeUp();
	}

	private void updateTotalFeeAndHourView() {
		TextView tv_number = (TextView) this.findViewById(R.id.tv_number);
		tv_number.setText("" + mHour);

		TextView total_fee = (TextView) this.findViewById(R.id.total_fee);
		if (mHelper.getPrice() > 0) {
			mTotalFee = mHelper.getPrice() * mHour;
			total_fee.setText(new DecimalFormat("￥#0.00").format(mTotalFee));
		} else {
			mTotalFee = 0;
			total_fee.setText("");
		}
	}

	/**
	 * Shared by start, stop and run; clearing it ends the tick chain at its next run.
	 */
	private boolean isTimeUpRunning = false;
	private Handler mHander = new Handler();

	public synchronized void stopTimeUp() {
		isTimeUpRunning = false;
	}

	public synchronized void startTimeUp() {
		if (!isTimeUpRunning) {
			isTimeUpRunning = true;
			// Drops any tick still queued from before a pause, so resuming cannot start a second
			// chain of ticks.
			mHander.removeCallbacksAndMessages(null);
			runTimeUp();
		}
	}

	// Shows the remaining time until the service starts as hh:mm:ss, refreshed every second
	private synchronized void runTimeUp() {
		// A false flag or missing countdown view stops the method without rescheduling.
		if (isTimeUpRunning && tvCountdown != null) {
			long now = System.currentTimeMillis();
			long restTime = serviceTime - now;
			// Once the service time has passed, overdue is shown and no further tick is posted.
			if (restTime <= 0) {
				tvCountdown.setText(R.string.overdue);
				stopTimeUp();
			} else {
				// Example: restTime 3,725,000 ms gives hour 1, min 2 (remainder 125,000), sec 5,
				// displayed as 01:02:05; hours of 100 or more simply show more digits.
				long hour = restTime / HOUR;
				long min = (restTime - hour * HOUR) / MINUTE;
				long sec = (restTime - hour * HOUR - min * MINUTE) / SECOND;
				StringBuilder sb = new StringBuilder();
				if (hour < 10) {
					sb.append("0");
				}
				sb.append(hour);
				sb.append(":");

				if (min < 10) {
					sb.append("0");
				}

				sb.append(min);
				sb.append(":");

				if (sec < 10) {
					sb.append("0");
				}

				sb.append(sec);
				tvCountdown.setText(sb.toString());
				// Each tick schedules the next one a second later on the main-thread Handler.
				mHander.postDelayed(new Runnable() {
					@Override
					public void run() {
						runTimeUp();
					}
				}, SECOND);
			}
		}
	}
}

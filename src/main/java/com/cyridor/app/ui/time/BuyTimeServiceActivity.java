/*
 * Drives a booking screen for one time service passed in through the intent: it shows the
 * service's tag, price, distance and the seller's profile, seven day tabs starting from today,
 * three day sections (morning, afternoon, night) and an hour stepper. Shared fields link the
 * steps: selectedDayIndex, selectedDaySection, buyHour and time are written by the tab, section
 * and stepper handlers and read when the order is built. updateServiceTimeTab sets time and then
 * calls initTimePicker, which resets the section, clamps the hours and refreshes the fee, so that
 * chain must run before the buy button uses those fields. Buying saves an unpaid PTOrders and
 * opens PaymentActivity with request code 111. A RESULT_OK from there marks the order paid, saves
 * it again and returns the order id to the caller.
 */
package com.cyridor.app.ui.time;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.activity.BaseActivity;
import com.cyridor.app.model.PTOrders;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.model.PTServiceTime;
import com.cyridor.app.model.PTTimeService;
import com.cyridor.app.ui.wallet.PaymentActivity;
import com.cyridor.app.utils.PTAsyncImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BuyTimeServiceActivity extends BaseActivity
{
	private static final String Tag = "BuyTimeServiceActivity";
	/**
	 * Intent extra key under which the caller passes a Serializable PTTimeService; onCreate reads
	 * it back with getSerializableExtra.
	 */
	public static final String KeyTimeService = "KeyTimeService";
	/**
	 * Formats day tab titles as month-day, e.g. 7 March becomes "03-07", using the default locale
	 * and time zone.
	 */
	private static final SimpleDateFormat formatterMMDD = new SimpleDateFormat("MM-dd");

	/**
	 * 1000 * 3600 * 24 = 86,400,000 ms, which still fits in an int before widening to long; adding
	 * it steps a timestamp by 24 hours of elapsed time.
	 */
	private static final long OneDay = 1000 * 3600 * 24;

	/**
	 * Stays null if the extra is missing, in which case onCreate returns early.
	 */
	private PTTimeService timeService;

	/**
	 * Moment, in millis, when updateServiceTimeTab last ran; tab n stands for time + (n - 1) *
	 * OneDay, and both the order's appointment day and the weekday lookup in initTimePicker are
	 * derived from it.
	 */
	private long time;

	/**
	 * 1-based tab index in 1..7, where 1 is today; starts on today.
	 */
	private int selectedDayIndex = 1;
	/**
	 * -1 means no section, 0 morning, 1 afternoon, 2 night; the buy button refuses to proceed
	 * while it is negative.
	 */
	private int selectedDaySection = -1;
	/**
	 * Hours to buy, kept between 1 and 4 by the stepper; for today checkRestHour can lower it
	 * further.
	 */
	private int buyHour = 1;
	/**
	 * Created on the first buy tap and reused, so later taps overwrite its fields and save the
	 * same object again.
	 */
	private PTOrders order;
	/**
	 * Pay password from the locally stored profile; copied into the order only after payment
	 * succeeds and only if non-empty.
	 */
	private String paypassWord;
	private boolean isSaved = false;
	/**
	 * Sets up the screen in a fixed order: profile password, default result, back button, then the
	 * service; without a service it stops there. After that it fills the static labels, starts the
	 * seller profile fetch, wires the buy, tab and stepper listeners, and finally renders the
	 * hour/fee view and the tabs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate2(savedInstanceState);
		setContentView(R.layout.activity_buy_time_service);

		PTProfile mPTProfile = PTProfile.getLocalCurrentUserProfile();
		if(mPTProfile != null){
			paypassWord = mPTProfile.getPayPassword();
		}
		
		// Default result, so leaving through back or finish reports a cancel unless goToPayment or
		// a successful payment replaces it.
		setResult(RESULT_CANCELED);

		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				finish();
			}
		});

		Intent intent = getIntent();

		timeService = (PTTimeService) intent.getSerializableExtra(KeyTimeService);

		// Returning here leaves the layout with no buy, tab or stepper listeners and unfilled
		// labels; only the back button works.
		if (timeService == null)
		{
			return;
		}

		final View btn_buy = findViewById(R.id.btn_buy);
		btn_buy.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The section is -1 when the chosen day offers no section that is still open,
				// since initTimePicker resets it before enabling any.
				if (selectedDaySection < 0)
				{
					DemoApplication.showToast(BuyTimeServiceActivity.this, R.string.please_select_appointment_time, true);
				}
				else
				{
					HubUser user = HubUser.current();
					// Without a logged-in HubUser the tap does nothing, with no message.
					if (timeService != null && user != null)
					{
						Log.d(Tag, timeService.toString());

						if (order == null)
						{
							order = new PTOrders();
						}

						order.setTag(timeService.getTag());
						order.setBuyerId(user.getName());
						order.setSellerId(timeService.getUserID());
						// Type "0" is what goToPayment maps to payment type "1"; status 0 is later
						// raised to 1 in onActivityResult once payment succeeds.
						order.setType("0");
						order.setStatus(0);
						order.setPrice(timeService.getPrice());
						order.setHours(buyHour);
						// Same formula as the fee label, e.g. price 30.0 and 3 hours give 90.0.
						order.setTotalPrice(timeService.getPrice() * buyHour);
						order.setTimeStamp(System.currentTimeMillis());
						order.setHelpOrServiceId(timeService.getId());
						order.setDescription(timeService.getDescription());

						// Keeps the clock time captured in time and only moves the day, e.g. with
						// time at 10:15 on day D and tab 3 selected this is 10:15 on D + 2; the
						// section is stored separately.
						long appointmentDay = time + OneDay * (selectedDayIndex - 1);
						order.setAppointmentDay(appointmentDay);
						order.setAppointmentSection(selectedDaySection);

						Log.i(Tag, " 执行  saveCallback 生成订单 未支付");
						//生成订单
						findViewById(R.id.waiting).setVisibility(View.VISIBLE);
						// Saving is asynchronous; goToPayment runs only from the success branch
						// and reads the order's id after this save.
						order.save(new PTOrders.SaveCallback()
						{

							@Override
							public void saveCallback(boolean success)
							{
								findViewById(R.id.waiting).setVisibility(View.GONE);
								if(success){
									Log.i(Tag, "saveCallback  :" + success);
									isSaved = true;
									goToPayment();
								}else{
									Log.i(Tag, "saveCallback  :" + success);
									DemoApplication.showToast(BuyTimeServiceActivity.this, R.string.buy_time_failed_2, true);
								}
							}
						});
					}
				}
			}
		});

		TextView tag = (TextView) findViewById(R.id.tag);
		String tagStr = timeService.getTag();
		// A null or empty tag falls back to the empty-input string.
		if (tagStr == null || tagStr.length() == 0)
		{
			tagStr = getString(R.string.empty_input);
		}
		tag.setText(tagStr);

		TextView price = (TextView) findViewById(R.id.price);
		// Yuan sign with two decimals, e.g. 25 becomes "￥25.00".
		price.setText(new DecimalFormat("￥#0.00").format(timeService.getPrice()));

		final TextView username = (TextView) findViewById(R.id.username);
		// Asynchronous seller lookup; nickname and avatar are filled in when it returns, and a
		// null profile leaves the layout defaults.
		PTProfile.getUserProfile(timeService.getUserID(), new PTProfile.GetProfileCallback()
		{

			@Override
			public void getProfileCallback(PTProfile object)
			{
				if (object != null)
				{
					username.setText(object.getNickname());

					String avatarURl = object.getAvator();
					if (avatarURl != null && avatarURl.length() > 0)
					{
						PTAsyncImageLoader loader = new PTAsyncImageLoader();
						// A new loader per avatar; the bitmap is applied only when non-null and
						// the avatar view is found.
						loader.loadBitmap(avatarURl, new PTAsyncImageLoader.ImageCallback()
						{

							@Override
							public void imageLoaded(Bitmap bitmap, String imageURL, String msg)
							{
								if (bitmap != null)
								{
									CircleImageView avatar = (CircleImageView) findViewById(R.id.avatar);
									if (avatar != null)
									{
										avatar.setImageBitmap(bitmap);
									}
								}

							}
						}, null);
					}
				}
			}
		});

		TextView distance = (TextView) findViewById(R.id.distance);
		// Two decimals with a literal "m" suffix, e.g. 3.5 becomes "3.50m".
		distance.setText(new DecimalFormat("#0.00m").format(timeService.getDistance()));

		// All seven tab listeners follow this pattern: tapping the selected tab does nothing,
		// otherwise the index changes and the tabs are re-rendered, which also resets the section
		// through initTimePicker.
		View tab_1 = findViewById(R.id.tab_1);
		tab_1.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				if (selectedDayIndex != 1)
				{
					selectedDayIndex = 1;
					updateServiceTimeTab();
				}
			}
		});

		View tab_2 = findViewById(R.id.tab_2);
		tab_2.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				if (selectedDayIndex != 2)
				{
					selectedDayIndex = 2;
					updateServiceTimeTab();
				}
			}
		});

		View tab_3 = findViewById(R.id.tab_3);
		tab_3.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				if (selectedDayIndex != 3)
				{
					selectedDayIndex = 3;
					updateServiceTimeTab();
				}
			}
		});

		View tab_4 = findViewById(R.id.tab_4);
		tab_4.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				if (selectedDayIndex != 4)
				{
					selectedDayIndex = 4;
					updateServiceTimeTab();
				}
			}
		});

		View tab_5 = findViewById(R.id.tab_5);
		tab_5.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				if (selectedDayIndex != 5)
				{
					selectedDayIndex = 5;
					updateServiceTimeTab();
				}
			}
		});

		View tab_6 = findViewById(R.id.tab_6);
		tab_6.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				if (selectedDayIndex != 6)
				{
					selectedDayIndex = 6;
					updateServiceTimeTab();
				}
			}
		});

		View tab_7 = findViewById(R.id.tab_7);
		tab_7.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				if (selectedDayIndex != 7)
				{
					selectedDayIndex = 7;
					updateServiceTimeTab();
				}
			}
		});

		final View btn_less = findViewById(R.id.btn_less);
		final View btn_more = findViewById(R.id.btn_more);
		btn_less.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The decrement is dropped if it would go below 1.
				int temp = buyHour - 1;

				if (temp >= 1)
				{
					buyHour = temp;

					// Any value under 4 re-enables the plus button that the increment disables at
					// 4.
					if (buyHour < 4)
					{
						btn_more.setEnabled(true);
					}

					updateTotalFeeAndHourView();
				}
			}
		});

		btn_more.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Disabling the button at 4 keeps the count from passing 4; checkRestHour may then
				// cut it back, e.g. at 14:xx today with afternoon selected it becomes at most 16 -
				// 14 = 2.
				buyHour++;
				if (buyHour >= 4)
				{
					btn_more.setEnabled(false);
				}

				checkRestHour();
				updateTotalFeeAndHourView();
			}
		});

		// The fee view is drawn first; updateServiceTimeTab then sets time and builds the section
		// picker, which refreshes the fee again only when a schedule entry exists for the day.
		updateTotalFeeAndHourView();
		updateServiceTimeTab();
	}
	/**
	 * Sets RESULT_FIRST_USER with the order id under "belonging", so the caller learns of the
	 * saved unpaid order even if payment is abandoned, then starts PaymentActivity with request
	 * code 111. Order type "0" maps to payment type "1" and "1" to "2"; any other type sends no
	 * payment type. The fee comes from the order's stored total, not from the current stepper
	 * value.
	 */
	private void goToPayment(){
		Intent resultData = new Intent();
		resultData.putExtra("belonging", order.getId());
		
		setResult(RESULT_FIRST_USER, resultData);
		Log.i(Tag, "order.getId()" +order.getId());
		
		Intent nextIntent = new Intent(this, PaymentActivity.class);
		nextIntent.putExtra("KeyorderID", order.getId());
		nextIntent.putExtra("KeyPayFee", order.getTotalPrice());
		nextIntent.putExtra("KeyType", timeService
				.getType());
		nextIntent.putExtra("KeyDistance",
				timeService.getDistance());
		nextIntent.putExtra("KeyLookOrder", true);
		
		if("0".equals(order
				.getType())){
			nextIntent.putExtra(
					"KeyPaymentType",
					"1");
		}else if("1".equals(order
				.getType())){
			nextIntent.putExtra("KeyPaymentType",
					"2");
		}
		nextIntent.putExtra("KeyPaymentRID",
				order.getId());

		startActivityForResult(nextIntent, 111);
	}
	
	/**
	 * Only request 111 with RESULT_OK is handled; any other result leaves the screen open with the
	 * earlier result in place. On success the order is marked status 1, given the pay password if
	 * one exists and saved again; if that save works, RESULT_OK with the order id is set and the
	 * screen closes, otherwise a toast is shown and the screen stays with RESULT_FIRST_USER still
	 * set. With no order it just finishes.
	 */
	@Override
	protected void  onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 111 && resultCode == RESULT_OK){
			if (order != null)
			{
				order.setStatus(1);
				if(paypassWord != null && paypassWord.length() > 0){
				order.setPayPassword(paypassWord);
				}
				findViewById(R.id.waiting).setVisibility(View.VISIBLE);
				order.save(new PTOrders.SaveCallback()
				{

					@Override
					public void saveCallback(boolean success)
					{
						findViewById(R.id.waiting).setVisibility(View.GONE);
						if (success)
						{
							Intent resultData = new Intent();
							resultData.putExtra("belonging", order.getId());
							setResult(RESULT_OK, resultData);

							finish();
						}
						else
						{
							DemoApplication.showToast(BuyTimeServiceActivity.this, R.string.buy_time_failed, true);
						}
					}
				});
			}
			else
			{
				finish();
			}
		}
	}
	/**
	 * Re-reads the clock on every call, so tab dates and the stored time move with the moment of
	 * the last tab change rather than with screen creation. Then it marks the selected tab: title
	 * red and others black, the same for the three subtitles that exist (tabs 1 to 3), and the
	 * selected tab's bottom divider hidden. An index outside 1..7 changes no colours. It ends by
	 * rebuilding the section picker.
	 */
	private void updateServiceTimeTab()
	{
		final TextView tab_1_title = (TextView) findViewById(R.id.tab_1_title);
		final TextView tab_2_title = (TextView) findViewById(R.id.tab_2_title);
		final TextView tab_3_title = (TextView) findViewById(R.id.tab_3_title);
		final TextView tab_4_title = (TextView) findViewById(R.id.tab_4_title);
		final TextView tab_5_title = (TextView) findViewById(R.id.tab_5_title);
		final TextView tab_6_title = (TextView) findViewById(R.id.tab_6_title);
		final TextView tab_7_title = (TextView) findViewById(R.id.tab_7_title);

		final TextView tab_1_subtitle = (TextView) findViewById(R.id.tab_1_subtitle);
		final TextView tab_2_subtitle = (TextView) findViewById(R.id.tab_2_subtitle);
		final TextView tab_3_subtitle = (TextView) findViewById(R.id.tab_3_subtitle);

		final View tab_1_bottom_divider = findViewById(R.id.tab_1_bottom_divider);
		final View tab_2_bottom_divider = findViewById(R.id.tab_2_bottom_divider);
		final View tab_3_bottom_divider = findViewById(R.id.tab_3_bottom_divider);
		final View tab_4_bottom_divider = findViewById(R.id.tab_4_bottom_divider);
		final View tab_5_bottom_divider = findViewById(R.id.tab_5_bottom_divider);
		final View tab_6_bottom_divider = findViewById(R.id.tab_6_bottom_divider);
		final View tab_7_bottom_divider = findViewById(R.id.tab_7_bottom_divider);

		long time = System.currentTimeMillis();
		// Stored so that the appointment day and the weekday lookup use the same base as the tab
		// labels shown.
		this.time = time;
		String value = formatterMMDD.format(new Date(time));
		tab_1_title.setText(value);
		// Each following tab adds one more day, e.g. starting on 12-30 the tabs read 12-30, 12-31,
		// 01-01 and so on.
		time = time + OneDay;

		value = formatterMMDD.format(new Date(time));
		tab_2_title.setText(value);
		time = time + OneDay;

		value = formatterMMDD.format(new Date(time));
		tab_3_title.setText(value);
		time = time + OneDay;

		value = formatterMMDD.format(new Date(time));
		tab_4_title.setText(value);
		time = time + OneDay;

		value = formatterMMDD.format(new Date(time));
		tab_5_title.setText(value);
		time = time + OneDay;

		value = formatterMMDD.format(new Date(time));
		tab_6_title.setText(value);
		time = time + OneDay;

		value = formatterMMDD.format(new Date(time));
		tab_7_title.setText(value);

		if (selectedDayIndex == 1)
		{
			tab_1_title.setTextColor(getResources().getColor(R.color.main_text_red_color));
			tab_2_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_3_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_4_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_5_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_6_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_7_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));

			tab_1_subtitle.setTextColor(getResources().getColor(R.color.main_text_red_color));
			tab_2_subtitle.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_3_subtitle.setTextColor(getResources().getColor(R.color.main_text_balck_color));

			tab_1_bottom_divider.setVisibility(View.GONE);
			tab_2_bottom_divider.setVisibility(View.VISIBLE);
			tab_3_bottom_divider.setVisibility(View.VISIBLE);
			tab_4_bottom_divider.setVisibility(View.VISIBLE);
			tab_5_bottom_divider.setVisibility(View.VISIBLE);
			tab_6_bottom_divider.setVisibility(View.VISIBLE);
			tab_7_bottom_divider.setVisibility(View.VISIBLE);
		}
		else if (selectedDayIndex == 2)
		{
			tab_1_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_2_title.setTextColor(getResources().getColor(R.color.main_text_red_color));
			tab_3_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_4_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_5_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_6_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_7_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));

			tab_1_subtitle.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_2_subtitle.setTextColor(getResources().getColor(R.color.main_text_red_color));
			tab_3_subtitle.setTextColor(getResources().getColor(R.color.main_text_balck_color));

			tab_1_bottom_divider.setVisibility(View.VISIBLE);
			tab_2_bottom_divider.setVisibility(View.GONE);
			tab_3_bottom_divider.setVisibility(View.VISIBLE);
			tab_4_bottom_divider.setVisibility(View.VISIBLE);
			tab_5_bottom_divider.setVisibility(View.VISIBLE);
			tab_6_bottom_divider.setVisibility(View.VISIBLE);
			tab_7_bottom_divider.setVisibility(View.VISIBLE);
		}
		else if (selectedDayIndex == 3)
		{
			tab_1_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_2_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_3_title.setTextColor(getResources().getColor(R.color.main_text_red_color));
			tab_4_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_5_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_6_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_7_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));

			tab_1_subtitle.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_2_subtitle.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_3_subtitle.setTextColor(getResources().getColor(R.color.main_text_red_color));

			tab_1_bottom_divider.setVisibility(View.VISIBLE);
			tab_2_bottom_divider.setVisibility(View.VISIBLE);
			tab_3_bottom_divider.setVisibility(View.GONE);
			tab_4_bottom_divider.setVisibility(View.VISIBLE);
			tab_5_bottom_divider.setVisibility(View.VISIBLE);
			tab_6_bottom_divider.setVisibility(View.VISIBLE);
			tab_7_bottom_divider.setVisibility(View.VISIBLE);
		}
		else if (selectedDayIndex == 4)
		{
			tab_1_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_2_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_3_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_4_title.setTextColor(getResources().getColor(R.color.main_text_red_color));
			tab_5_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_6_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_7_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));

			tab_1_subtitle.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_2_subtitle.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_3_subtitle.setTextColor(getResources().getColor(R.color.main_text_balck_color));

			tab_1_bottom_divider.setVisibility(View.VISIBLE);
			tab_2_bottom_divider.setVisibility(View.VISIBLE);
			tab_3_bottom_divider.setVisibility(View.VISIBLE);
			tab_4_bottom_divider.setVisibility(View.GONE);
			tab_5_bottom_divider.setVisibility(View.VISIBLE);
			tab_6_bottom_divider.setVisibility(View.VISIBLE);
			tab_7_bottom_divider.setVisibility(View.VISIBLE);
		}
		else if (selectedDayIndex == 5)
		{
			tab_1_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_2_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_3_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_4_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_5_title.setTextColor(getResources().getColor(R.color.main_text_red_color));
			tab_6_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_7_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));

			tab_1_subtitle.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_2_subtitle.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_3_subtitle.setTextColor(getResources().getColor(R.color.main_text_balck_color));

			tab_1_bottom_divider.setVisibility(View.VISIBLE);
			tab_2_bottom_divider.setVisibility(View.VISIBLE);
			tab_3_bottom_divider.setVisibility(View.VISIBLE);
			tab_4_bottom_divider.setVisibility(View.VISIBLE);
			tab_5_bottom_divider.setVisibility(View.GONE);
			tab_6_bottom_divider.setVisibility(View.VISIBLE);
			tab_7_bottom_divider.setVisibility(View.VISIBLE);
		}
		else if (selectedDayIndex == 6)
		{
			tab_1_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_2_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_3_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_4_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_5_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_6_title.setTextColor(getResources().getColor(R.color.main_text_red_color));
			tab_7_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));

			tab_1_subtitle.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_2_subtitle.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_3_subtitle.setTextColor(getResources().getColor(R.color.main_text_balck_color));

			tab_1_bottom_divider.setVisibility(View.VISIBLE);
			tab_2_bottom_divider.setVisibility(View.VISIBLE);
			tab_3_bottom_divider.setVisibility(View.VISIBLE);
			tab_4_bottom_divider.setVisibility(View.VISIBLE);
			tab_5_bottom_divider.setVisibility(View.VISIBLE);
			tab_6_bottom_divider.setVisibility(View.GONE);
			tab_7_bottom_divider.setVisibility(View.VISIBLE);
		}
		else if (selectedDayIndex == 7)
		{
			tab_1_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_2_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_3_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_4_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_5_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_6_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_7_title.setTextColor(getResources().getColor(R.color.main_text_red_color));

			tab_1_subtitle.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_2_subtitle.setTextColor(getResources().getColor(R.color.main_text_balck_color));
			tab_3_subtitle.setTextColor(getResources().getColor(R.color.main_text_balck_color));

			tab_1_bottom_divider.setVisibility(View.VISIBLE);
			tab_2_bottom_divider.setVisibility(View.VISIBLE);
			tab_3_bottom_divider.setVisibility(View.VISIBLE);
			tab_4_bottom_divider.setVisibility(View.VISIBLE);
			tab_5_bottom_divider.setVisibility(View.VISIBLE);
			tab_6_bottom_divider.setVisibility(View.VISIBLE);
			tab_7_bottom_divider.setVisibility(View.GONE);
		}

		initTimePicker();
	}

	/**
	 * Resets to no section, greys all three section titles, hides their icons and removes their
	 * listeners, then re-enables only the sections that the weekday schedule allows and that are
	 * still open. With fewer than 7 schedule entries nothing is enabled and the buy button keeps
	 * refusing.
	 */
	private void initTimePicker()
	{
		selectedDaySection = -1;

		final View btn_morning = findViewById(R.id.btn_morning);
		final View btn_afternoon = findViewById(R.id.btn_afternoon);
		final View btn_night = findViewById(R.id.btn_night);

		final View icon1 = findViewById(R.id.icon_1);
		final View icon2 = findViewById(R.id.icon_2);
		final View icon3 = findViewById(R.id.icon_3);

		final TextView morning_title = (TextView) findViewById(R.id.morning_title);
		final TextView afternoon_title = (TextView) findViewById(R.id.afternoon_title);
		final TextView night_title = (TextView) findViewById(R.id.night_title);

		morning_title.setTextColor(getResources().getColor(R.color.main_text_dark_gray_color));
		afternoon_title.setTextColor(getResources().getColor(R.color.main_text_dark_gray_color));
		night_title.setTextColor(getResources().getColor(R.color.main_text_dark_gray_color));

		icon1.setVisibility(View.INVISIBLE);
		icon2.setVisibility(View.INVISIBLE);
		icon3.setVisibility(View.INVISIBLE);

		btn_morning.setOnClickListener(null);
		btn_afternoon.setOnClickListener(null);
		btn_night.setOnClickListener(null);

		List<PTServiceTime> timeList = timeService.getServiceTime();
		Log.e(Tag, "timeList.size=" + (timeList != null ? timeList.size() : 0));
		PTServiceTime st = null;
		if (timeList != null && timeList.size() >= 7)
		{
			// Date of the selected tab, used only to find its weekday.
			long time = this.time + OneDay * (selectedDayIndex - 1);
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(time);
			int dayIndex = c.get(Calendar.DAY_OF_WEEK);
			Log.e(Tag, "dayIndex=" + dayIndex);
			// map DAY_OF_WEEK (Sunday = 1) to a Monday-based index (Monday = 0)
			dayIndex = (dayIndex + 5) % 7;
			Log.e(Tag, "dayIndex 2=" + dayIndex);
			// Sunday (1) gives (1 + 5) % 7 = 6 and Saturday (7) gives 5, so the list is read as
			// Monday..Sunday at indices 0..6.
			st = timeList.get(dayIndex);
		}

		if (st != null)
		{
			boolean isAllowMorning = true;
			boolean isAllowAfternoon = true;
			boolean isAllowNight = true;

			// Only today blocks sections by the current hour: 12-15 blocks morning, 16-19 blocks
			// morning and afternoon, 20 and later blocks all three. Before 8 nothing is blocked,
			// and from 8 to 11 the morning flag just stays true.
			if (selectedDayIndex == 1)
			{
				Calendar c = Calendar.getInstance();
				int hour = c.get(Calendar.HOUR_OF_DAY);

				if (hour < 12 && hour >= 8)
				{
					isAllowMorning = true;
				}
				else if (hour >= 12 && hour < 16)
				{
					isAllowMorning = false;
					isAllowAfternoon = true;
				}
				else if (hour >= 16 && hour < 20)
				{
					isAllowMorning = false;
					isAllowAfternoon = false;
					isAllowNight = true;
				}
				else if (hour >= 20)
				{
					isAllowMorning = false;
					isAllowAfternoon = false;
					isAllowNight = false;
				}
			}

			// Checked night, then afternoon, then morning, with each match overwriting the
			// section, so the earliest available section ends up preselected, e.g. afternoon (1)
			// when only afternoon and night are open.
			if (st.isNight() && isAllowNight)
			{
				selectedDaySection = 2;

				night_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
				icon3.setVisibility(View.VISIBLE);

				btn_night.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View view)
					{
						selectedDaySection = 2;
						updateSelectedDaySection();
					}
				});
			}

			if (st.isAfternoon() && isAllowAfternoon)
			{
				selectedDaySection = 1;

				afternoon_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
				icon2.setVisibility(View.VISIBLE);

				btn_afternoon.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View view)
					{
						selectedDaySection = 1;
						updateSelectedDaySection();
					}
				});
			}

			if (st.isMorning() && isAllowMorning)
			{
				selectedDaySection = 0;

				morning_title.setTextColor(getResources().getColor(R.color.main_text_balck_color));
				icon1.setVisibility(View.VISIBLE);

				btn_morning.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View view)
					{
						selectedDaySection = 0;
						updateSelectedDaySection();
					}
				});
			}

			// Runs only when a schedule entry exists: redraw the checkboxes, clamp the hours for
			// today's current section, then refresh the count and fee.
			updateSelectedDaySection();

			checkRestHour();

			updateTotalFeeAndHourView();
		}
	}

	/**
	 * Gives the focus drawable to the icon matching the selected section and the default drawable
	 * to the other two; with -1 all three get the default. Visibility is left as initTimePicker
	 * set it.
	 */
	private void updateSelectedDaySection()
	{
		final View icon1 = findViewById(R.id.icon_1);
		final View icon2 = findViewById(R.id.icon_2);
		final View icon3 = findViewById(R.id.icon_3);

		if (selectedDaySection == 0)
		{
			icon1.setBackgroundResource(R.drawable.my_publish_checkbox_focus);
		}
		else
		{
			icon1.setBackgroundResource(R.drawable.my_publish_checkbox_default);
		}

		if (selectedDaySection == 1)
		{
			icon2.setBackgroundResource(R.drawable.my_publish_checkbox_focus);
		}
		else
		{
			icon2.setBackgroundResource(R.drawable.my_publish_checkbox_default);
		}

		if (selectedDaySection == 2)
		{
			icon3.setBackgroundResource(R.drawable.my_publish_checkbox_focus);
		}
		else
		{
			icon3.setBackgroundResource(R.drawable.my_publish_checkbox_default);
		}
	}

	/**
	 * Applies only to today and only when the selected section is the one in progress: the hours
	 * are capped at the whole hours left until that section ends (12, 16 or 20). E.g. at 18:40
	 * with night selected restHour is 20 - 18 = 2, so 4 hours become 2; minutes are ignored. In
	 * every other case buyHour is left unchanged.
	 */
	private void checkRestHour()
	{
		if (selectedDayIndex == 1)
		{
			Calendar c = Calendar.getInstance();
			int hour = c.get(Calendar.HOUR_OF_DAY);

			int restHour = -1;

			if (hour >= 8 && hour < 12)
			{
				if (selectedDaySection == 0)
				{
					restHour = 12 - hour;
				}
			}
			else if (hour >= 12 && hour < 16)
			{
				if (selectedDaySection == 1)
				{
					restHour = 16 - hour;
				}
			}
			else if (hour >= 16 && hour < 20)
			{
				if (selectedDaySection == 2)
				{
					restHour = 20 - hour;
				}
			}

			if (restHour != -1)
			{
				if (buyHour > restHour)
				{
					buyHour = restHour;
				}
			}
		}
	}

	/**
	 * Shows the hour count and price * buyHour, the same total the order stores, e.g. 25.0 * 2
	 * gives "￥50.00".
	 */
	private void updateTotalFeeAndHourView()
	{
		TextView tv_number = (TextView) findViewById(R.id.tv_number);
		tv_number.setText(buyHour + "");

		TextView total_fee = (TextView) findViewById(R.id.total_fee);
		total_fee.setText(new DecimalFormat("￥#0.00").format(timeService.getPrice() * buyHour));
	}
}

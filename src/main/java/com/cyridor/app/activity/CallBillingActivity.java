/*
 * Shows the billing history of calls between the current user and one other user, and starts a
 * paid or free call to that user. The other user is given by the userId and belonging intent
 * extras. onCreate loads that user's profile (local cache first, otherwise a remote fetch),
 * prefetches the account balance and asks for "call" billing records, which updateList draws into
 * list_layout. A call goes prepareCall → fee alert → checkAccountBalance → startCall, or straight
 * to startCall when the chat is free or the call fee is zero. Every overlay shown on top of the
 * screen is kept in alertViewList, so the back key hides those overlays before it closes the
 * activity.
 */
package com.cyridor.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmeza.android.sdk.manager.PTCallManager;
import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.PTChat;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.adapter.MessageAdapter;
import com.cyridor.app.activity.message.ChatActivity;
import com.cyridor.app.model.PTBilling;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.ui.wallet.RechargeActivity;
import com.cyridor.app.utils.PTAsyncImageLoader;
import com.cyridor.app.utils.PTAsyncImageLoader.ImageCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallBillingActivity extends SwipeBackBaseActivity{
    /**
     * Intent extra keys a caller sets: userId picks the other party, and belonging is passed on to
     * the chat screen and to the call attributes.
     */
    public static final String KeyUserID = "userId";
    public static final String KeyBelonging = "belonging";
    private static final String Tag = "CallBillingActivity";
    /**
     * format groups list rows by day and format2 shows the time of day within a row.
     */
    private static final SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
    private static final SimpleDateFormat format2 = new SimpleDateFormat("HH:mm");
    private String userId;
    private String belonging;
    private View waitingView;
    private List<PTBilling> data = new ArrayList<PTBilling>();
    /**
     * Set once in onCreate from ChatActivity.isChatFree; when true, prepareCall skips the fee
     * alert and calls at once.
     */
    private boolean isFree = false;

    private PTProfile oppositeProfile;
    /**
     * Overlays currently visible; onBackPressed hides all of them instead of leaving, and each
     * dismiss path removes its own view.
     */
    private List<View> alertViewList = new ArrayList<>();
    /**
     * -1 means not known yet; the balance callbacks fill it in asynchronously, and
     * checkAccountBalance sets it back to -1 before it asks again.
     */
    private double accountBalance = -1;
    /**
     * Reset to -1 by prepareCall and sent as KeyCallRestTime; for a paid call it is balance / fee
     * truncated, e.g. balance 25.5 and fee 2.0 give 12.
     */
    private long maxCallTimeInMinute = -1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_billing);
        userId = getIntent()
                .getStringExtra(KeyUserID);
        belonging = getIntent()
                .getStringExtra(KeyBelonging);

        isFree = ChatActivity.isChatFree(userId);

        waitingView = findViewById(R.id.waiting);
        // The empty listener makes the loading overlay take every touch, so nothing underneath can
        // be tapped while billing data loads.
        waitingView.setOnClickListener(new OnClickListener() { public void onClick(View v) {} });

        View btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        View btn_call = findViewById(R.id.btn_call);
        btn_call.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                prepareCall();
            }
        });

        View btn_chat = findViewById(R.id.btn_chat);
        btn_chat.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(CallBillingActivity.this, ChatActivity.class);
                intent.putExtra("@#$Beloonging@#$", belonging);
                intent.putExtra(ChatActivity.EXTRA_USER_ID, userId);
                startActivity(intent);
            }
        });

        // A cached profile is shown at once; otherwise it is fetched, and until that callback
        // arrives oppositeProfile is null and prepareCall uses a call fee of 0.
        oppositeProfile = PTProfile.getProfileFromLocalCache(userId);
        if(oppositeProfile != null) {
            TextView name = (TextView) findViewById(R.id.name);
            name.setText(oppositeProfile.getNickname());

            TextView price_per_msg = (TextView) findViewById(R.id.price_per_msg);
            // Message fee as currency with two decimals, e.g. 1.5 becomes ¥1.50.
            price_per_msg.setText(new DecimalFormat("¥#0.00").format(oppositeProfile.getMessageFee()));

            String avatarURl = oppositeProfile.getAvator();
            if (avatarURl != null && avatarURl.length() > 0) {
                PTAsyncImageLoader loader = new PTAsyncImageLoader();
                loader.loadBitmap(avatarURl, new ImageCallback() {
                    @Override
                    public void imageLoaded(Bitmap bitmap, String imageUrl, String info) {
                        // A null bitmap leaves the avatar view as the layout defines it.
                        if (bitmap != null) {
                            CircleImageView iv_userhead = (CircleImageView) findViewById(R.id.iv_userhead);
                            iv_userhead.setImageBitmap(bitmap);
                        }
                    }
                }, null);
            }

        } else {
            PTProfile.getUserProfile(userId, new PTProfile.GetProfileCallback() {
                @Override
                public void onProfile(PTProfile profile) {
                    if(profile != null) {
                        oppositeProfile = profile;

                        TextView name = (TextView) findViewById(R.id.name);
                        name.setText(profile.getNickname());

                        TextView price_per_msg = (TextView) findViewById(R.id.price_per_msg);
                        price_per_msg.setText(new DecimalFormat("¥#0.00").format(profile.getMessageFee()));

                        String avatarURl = profile.getAvator();
                        if (avatarURl != null && avatarURl.length() > 0) {
                            PTAsyncImageLoader loader = new PTAsyncImageLoader();
                            loader.loadBitmap(avatarURl, new ImageCallback() {
                                @Override
                                public void imageLoaded(Bitmap bitmap, String imageUrl, String info) {
                                    if (bitmap != null) {
                                        CircleImageView iv_userhead = (CircleImageView) findViewById(R.id.iv_userhead);
                                        iv_userhead.setImageBitmap(bitmap);
                                    }
                                }
                            }, null);
                        }
                    }
                }
            });
        }

        // The balance is fetched early so prepareCall can show the remaining minutes; if both this
        // call and the getAccountBalanceByChat fallback are unavailable, accountBalance stays -1.
        PTProfile.getAccountBalance(new PTProfile.GetAccountBalanceCallback() {
            @Override
            public void onBalance(double value) {
                accountBalance = value;
            }

            @Override
            public void onUnavailable() {
                PTProfile.getAccountBalanceByChat(new PTProfile.GetAccountBalanceCallback() {
                    @Override
                    public void onBalance(double value) {
                        accountBalance = value;
                    }

                    @Override
                    public void onUnavailable() {
                    }
                });
            }
        });

        refreshData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Hides the call waiting overlay that startCall shows, so the screen is usable again when
        // the user comes back to it.
        View sip_init_waiting = findViewById(R.id.sip_init_waiting);
        sip_init_waiting.setVisibility(View.GONE);
        alertViewList.remove(sip_init_waiting);
    }

    public void onBackPressed() {
        // One back press hides every open overlay at once; only a press with none open finishes
        // the activity.
        if(alertViewList.size() > 0) {
            for (View view : alertViewList) {
                view.setVisibility(View.GONE);
            }
            alertViewList.clear();
        } else {
            super.onBackPressed();
        }
    }

    public void prepareCall() {
        // Reset first so a free call sends -1 as KeyCallRestTime rather than a value left from an
        // earlier paid attempt.
        maxCallTimeInMinute = -1;
        double callFee = 0;
        if(oppositeProfile != null) {
            callFee = oppositeProfile.getCallFee();
        }

        // A free chat or a zero fee skips the confirmation and the balance check entirely.
        if(isFree || callFee == 0.0f) {
            startCall();
        } else {
            final View alert_call_view = findViewById(R.id.alert_call_view);
            // Swallows taps on the dimmed area so only the two alert buttons react.
            alert_call_view.setOnClickListener(new OnClickListener() { public void onClick(View v) {} });

            View hint_few_money = findViewById(R.id.hint_few_money);
            View hint_few_money_2 = findViewById(R.id.hint_few_money_2);
            // Example: balance 8.0 and fee 3.0 give 2 minutes; this uses the balance fetched
            // earlier, not a fresh one.
            maxCallTimeInMinute = (long)(accountBalance/callFee);
            // Above 10 the low-balance hints are hidden; at 10 or below they show the balance and
            // the minutes it buys.
            if(accountBalance > 10) {
                hint_few_money.setVisibility(View.GONE);
                hint_few_money_2.setVisibility(View.GONE);
            } else {
                hint_few_money.setVisibility(View.VISIBLE);
                hint_few_money_2.setVisibility(View.VISIBLE);

                TextView hint_few_money_account_balance = (TextView) findViewById(R.id.hint_few_money_account_balance);
                hint_few_money_account_balance.setText(new DecimalFormat("¥#0.00").format(accountBalance));

                TextView hint_few_money_2_can_call = (TextView) findViewById(R.id.hint_few_money_2_can_call);
                hint_few_money_2_can_call.setText(""+maxCallTimeInMinute);
            }

            TextView call_fee_rate = (TextView) findViewById(R.id.call_fee_rate);
            // The per-minute rate is shown without the currency sign, e.g. 2 becomes 2.00.
            call_fee_rate.setText(new DecimalFormat("#0.00").format(callFee));

            // Left button only closes the alert; no call is made.
            View alert_btn_left = findViewById(R.id.alert_btn_left);
            alert_btn_left.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert_call_view.setVisibility(View.GONE);
                    alertViewList.remove(alert_call_view);
                }
            });
            View alert_title_right = findViewById(R.id.alert_btn_right);
            // Right button closes the alert and fetches the balance again before any call starts.
            alert_title_right.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert_call_view.setVisibility(View.GONE);
                    alertViewList.remove(alert_call_view);

                    checkAccountBalance();
                }
            });

            alert_call_view.setVisibility(View.VISIBLE);
            // Registered so the back key can close the alert.
            alertViewList.add(alert_call_view);
        }
    }

    /**
     * Needs a connected chat manager; otherwise the waiting overlay is hidden and a toast is shown.
     * The waiting overlay added here is removed in onResume.
     */
    private void startCall() {
        PTChatManager chatManager = PTChatManager.getInstance(DemoApplication.getInstance());
        if(chatManager.isConnected()) {
            View sip_init_waiting = findViewById(R.id.sip_init_waiting);
            sip_init_waiting.setVisibility(View.VISIBLE);
            // checkAccountBalance has already added this same view before it calls startCall, so
            // the check keeps it from being listed twice.
            if(!alertViewList.contains(sip_init_waiting)) {
                alertViewList.add(sip_init_waiting);
            }

            PTCallManager callManager = PTCallManager.getInstance(this.getApplicationContext());

            Map<String, String> sipExtendAttributes = new HashMap();
            sipExtendAttributes.put("@#$Beloonging@#$", belonging);
            sipExtendAttributes.put("KeyCallRestTime", "" + maxCallTimeInMinute);

            // The chat with the other user supplies the initiator details below.
            PTChat chat = chatManager.createChat(userId, belonging);

            // The initiator is the value from ChatActivity.findInitiator; when that is null, a
            // paid call falls back to the chat's username and a free call sends no initiator key.
            String initID = ChatActivity.findInitiator(chat, isFree, PTProfile.getProfileFromLocalCache(userId));
            if(initID != null) {
                sipExtendAttributes.put("initiator", initID);
            } else if(!isFree) {
                sipExtendAttributes.put("initiator", chat.getUsername());
            }

            // All attributes, including belonging and KeyCallRestTime, travel with the call set up
            // for userId.
            callManager.init(true, userId, sipExtendAttributes);
        } else {
            View sip_init_waiting = findViewById(R.id.sip_init_waiting);
            sip_init_waiting.setVisibility(View.GONE);
            alertViewList.remove(sip_init_waiting);
            DemoApplication.showToast(this, R.string.error_mqtt_disconnected, true);
        }
    }

    private void checkAccountBalance() {
        final View sip_init_waiting = findViewById(R.id.sip_init_waiting);
        sip_init_waiting.setVisibility(View.VISIBLE);
        // Shown while the balance request runs; each branch of the callback below either hands it
        // to startCall or hides and removes it.
        alertViewList.add(sip_init_waiting);

        // While the request is pending, any read of accountBalance sees -1, the not-known value,
        // rather than the earlier figure.
        accountBalance = -1;
        PTProfile.getAccountBalance(new PTProfile.GetAccountBalanceCallback() {
            @Override
            public void onBalance(double value) {
                accountBalance = value;
                // Any positive balance starts the call; zero or less hides the waiting overlay and
                // offers a recharge instead.
                if(accountBalance > 0) {
                    startCall();
                } else {
                    sip_init_waiting.setVisibility(View.GONE);
                    alertViewList.remove(sip_init_waiting);

                    showRechargeView();
                }
            }

            @Override
            public void onUnavailable() {
                // Unlike onCreate, there is no getAccountBalanceByChat fallback here; the user
                // only sees the server busy toast.
                sip_init_waiting.setVisibility(View.GONE);
                alertViewList.remove(sip_init_waiting);

                DemoApplication.showToast(CallBillingActivity.this, R.string.server_busy, true);
            }
        });
    }

    private void showRechargeView() {
        final View alert_no_money_view = findViewById(R.id.alert_no_money_view);
        // A tap on the backdrop closes the recharge alert, while the empty listener on the body
        // below keeps taps inside it from reaching the backdrop.
        alert_no_money_view.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                alert_no_money_view.setVisibility(View.GONE);
                alertViewList.remove(alert_no_money_view);
            }
        });

        View alert_no_money_body_view = findViewById(R.id.alert_no_money_body_view);
        alert_no_money_body_view.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {}
        });

        View go_to_recharge = findViewById(R.id.go_to_recharge);
        go_to_recharge.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(CallBillingActivity.this, RechargeActivity.class);
                // Opens the recharge screen with KeyPaymentType "0" and closes the alert, so it is
                // gone when the user returns.
                i.putExtra("KeyPaymentType", "0");
                startActivity(i);

                alert_no_money_view.setVisibility(View.GONE);
                alertViewList.remove(alert_no_money_view);
            }
        });

        alert_no_money_view.setVisibility(View.VISIBLE);
        alertViewList.add(alert_no_money_view);
    }

    private void refreshData() {
        // Only the billing callback hides this overlay; with no current user no request is made.
        waitingView.setVisibility(View.VISIBLE);

        HubUser hubUser = HubUser.current();
        if(hubUser != null) {
            // Asks for "call" type records between the current user's name and userId, passing 0
            // and 100 as the last two arguments.
            PTBilling.getBillingByType(hubUser.getName(), userId, "call", 0, 100, new PTBilling.GetCallback() {
                @Override
                public void getCallback(List<PTBilling> list) {
                    HubUser hubUser = HubUser.current();
                    String myUserId = hubUser != null ? hubUser.getName() : null;

                    // The list is replaced as a whole each time; a null result leaves it empty.
                    data.clear();
                    if(list != null) {
                        data.addAll(list);
                    }
                    updateList();

                    waitingView.setVisibility(View.GONE);
                }
            });
        }
    }

    private void updateList() {
        HubUser hubUser = HubUser.current();
        if(hubUser != null) {
            String myID = hubUser.getName();
            if(myID != null) {
                LinearLayout list_layout = (LinearLayout) findViewById(R.id.list_layout);
                // Rows are rebuilt from scratch on each update, so repeated refreshes never
                // duplicate entries.
                list_layout.removeAllViews();

                String lastDate = null;
                for (PTBilling billing : data) {
                    View view = View.inflate(this, R.layout.call_fee_list_item, null);
                    list_layout.addView(view);

                    TextView date = (TextView) view.findViewById(R.id.date);
                    String dateStr = format.format(new Date(billing.getTimestamp()));
                    // The date is shown only on the first row of each day, e.g. three rows on 2
                    // days show two dates; this relies on rows of one day being next to each other
                    // in data.
                    if(lastDate != null && lastDate.equals(dateStr)) {
                        date.setVisibility(View.GONE);
                    } else {
                        date.setText(dateStr);
                    }
                    lastDate = dateStr;

                    TextView date_placeholder = (TextView) view.findViewById(R.id.date_placeholder);
                    // The placeholder always gets the date, even on rows whose visible date is
                    // hidden.
                    date_placeholder.setText(dateStr);

                    TextView time = (TextView) view.findViewById(R.id.time);
                    time.setText(format2.format(new Date(billing.getTimestamp())));

                    TextView feeView = (TextView) view.findViewById(R.id.fee);
                    ImageView phone_telegram = (ImageView) view.findViewById(R.id.phone_telegram);
                    TextView description = (TextView) view.findViewById(R.id.description);
                    // A status of -1 means the call never connected; any other status counts as
                    // connected.
                    boolean isConnected = -1 != billing.getStatus();
                    // Duration in milliseconds from the record's timestamp to its end time; it is
                    // shown only when positive.
                    long duration = billing.getEndTime() - billing.getTimestamp();
                    // When the current user is the receiver the fee is red with a plus sign; when
                    // the sender, gray with a minus sign; a record matching neither keeps the
                    // layout's defaults.
                    if(myID.equals(billing.getTo())) {
                        feeView.setTextColor(getResources().getColor(R.color.main_text_red_color));

                        if(isConnected) {
                            feeView.setText(new DecimalFormat("+¥#0.00").format(billing.getFee()));
                            phone_telegram.setImageResource(R.drawable.phone_in_enable);
                            if(duration > 0) {
                                description.setText(MessageAdapter.getDurationString(duration));
                            }
                        } else {
                            // An unanswered call clears the fee and shows the no-answer text
                            // instead of a duration.
                            feeView.setText(null);
                            phone_telegram.setImageResource(R.drawable.phone_in_disable);
                            description.setText(R.string.call_no_answer);
                        }
                    } else if(myID.equals(billing.getFrom())) {
                        feeView.setTextColor(getResources().getColor(R.color.main_text_dark_gray_color));

                        if(isConnected) {
                            feeView.setText(new DecimalFormat("-¥#0.00").format(billing.getFee()));
                            phone_telegram.setImageResource(R.drawable.phone_out_enable);
                            if(duration > 0) {
                                description.setText(MessageAdapter.getDurationString(duration));
                            }
                        } else {
                            feeView.setText(null);
                            phone_telegram.setImageResource(R.drawable.phone_out_disable);
                            description.setText(R.string.call_no_answer);
                        }
                    }

                }
            }
        }
    }
}

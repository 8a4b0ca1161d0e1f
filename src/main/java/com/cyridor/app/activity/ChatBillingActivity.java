/*
 * Shows one partner's header (nickname, per-message fee, avatar) above a day-grouped list of
 * receipts for the conversation between the current user and that partner. The partner id comes
 * from the intent. The profile is taken from the local cache or, failing that, fetched
 * asynchronously, and both paths fill the same views. refreshData shows the waiting overlay, loads
 * receipts for the partner, replaces data and hides the overlay. updateList then rebuilds every
 * row, giving each one a date header, time, description, signed fee and direction icon.
 */
package com.cyridor.app.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.R;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.model.PTReceipt;
import com.cyridor.app.utils.PTAsyncImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatBillingActivity extends SwipeBackBaseActivity {

    /**
     * onCreate reads the extra by the literal "userId", which equals this key.
     */
    public static final String KeyUserID = "userId";

    private static final String Tag = "ChatBillingActivity";

    private String userId;
    private View waitingView;

    /**
     * Fully replaced on each receipt load and read by updateList; receipts are shown in the order
     * they are stored here.
     */
    private List<PTReceipt> data = new ArrayList<PTReceipt>();

    private boolean isDemo = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat_billing);
        // Null if the starting intent did not carry the extra.
        userId = getIntent().getStringExtra("userId");

        waitingView = findViewById(R.id.waiting);
        // The empty listener makes the overlay clickable, so taps are consumed while it is shown
        // instead of reaching views beneath.
        waitingView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        View btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The cache is tried first so the header can fill at once; otherwise it fills when
        // getUserProfile calls back.
        PTProfile profile = PTProfile
                .getProfileFromLocalCache(userId);
        if (profile != null) {
            TextView name = (TextView) findViewById(R.id.name);
            name.setText(profile.getNickname());

            TextView price_per_msg = (TextView) findViewById(R.id.price_per_msg);
            // For example, a fee of 0.5 shows as "￥0.50" and 12 shows as "￥12.00"; "#0.00" keeps
            // at least one integer digit and exactly two decimals.
            price_per_msg.setText(new DecimalFormat("￥#0.00").format(profile
                    .getMessageFee()));

            String avatarURl = profile.getAvator();
            // With no avatar URL the layout's default image stays.
            if (avatarURl != null && avatarURl.length() > 0) {
                PTAsyncImageLoader loader = new PTAsyncImageLoader();
                loader.loadBitmap(avatarURl, new PTAsyncImageLoader.ImageCallback() {

                    @Override
                    public void imageLoaded(Bitmap bitmap, String imageUrl, String info) {
                        if (bitmap != null) {
                            CircleImageView iv_userhead = (CircleImageView) findViewById(R.id.iv_userhead);
                            iv_userhead.setImageBitmap(bitmap);
                        }
                    }
                }, null);

            }
        } else {
            // Fills the same three views as the cached branch; a null profile leaves the header
            // empty.
            PTProfile.getUserProfile(userId,
                    new PTProfile.GetProfileCallback() {
                        @Override
                        public void onProfile(PTProfile profile) {

                            if (profile != null) {
                                TextView name = (TextView) findViewById(R.id.name);
                                name.setText(profile.getNickname());

                                TextView price_per_msg = (TextView) findViewById(R.id.price_per_msg);
                                price_per_msg.setText(new DecimalFormat(
                                        "￥#0.00").format(profile
                                        .getMessageFee()));

                                String avatarURl = profile.getAvator();
                                if (avatarURl != null && avatarURl.length() > 0) {
                                    PTAsyncImageLoader loader = new PTAsyncImageLoader();
                                    loader.loadBitmap(avatarURl, new PTAsyncImageLoader.ImageCallback() {

                                        @Override
                                        public void imageLoaded(Bitmap bitmap, String imageUrl, String info) {
                                            if (bitmap != null) {

                                                CircleImageView iv_userhead = (CircleImageView) findViewById(R.id.iv_userhead);
                                                iv_userhead
                                                        .setImageBitmap(bitmap);
                                            }
                                        }
                                    }, null);

                                }

                            }

                        }
                    });
        }

        // Runs whether or not the header has been filled, so both loads can be in flight together.
        refreshData();
    }

    private void refreshData() {

        // Only the receipt callback hides the overlay again, so with no current user it stays up
        // and keeps blocking taps.
        waitingView.setVisibility(View.VISIBLE);
        final HubUser user = HubUser.current();
        if (user != null) {

            PTReceipt.getReceiptByPartnerIDForChat(userId, new PTReceipt.GetCallback() {
                @Override
                public void onReceiptsLoaded(List<PTReceipt> list){
                    // 我的名字
                    String myName = null;
                    final HubUser user = HubUser.current();
                    if (user != null) {
                        myName = user.getName();
                    }

                    // Clearing first means a null list shows as an empty list instead of keeping
                    // the old rows.
                    data.clear();
                    if (list != null) {
                        data.addAll(list);
                    }
                    updateList();
                    waitingView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * The yyyy/MM/dd string doubles as the key that groups consecutive rows by day.
     */
    private static final SimpleDateFormat format = new SimpleDateFormat(
            "yyyy/MM/dd");

    private static final SimpleDateFormat format2 = new SimpleDateFormat(
            "HH:mm");

    /**
     * Does nothing unless there is a current user with a non-null name. Otherwise it removes every
     * row and inflates one per receipt, so repeated calls never duplicate rows.
     */
    private void updateList() {
        HubUser current = HubUser.current();
        if (current != null) {
            String myID = current.getName();
            if (myID != null) {
                LinearLayout list_layout = (LinearLayout) findViewById(R.id.list_layout);
                list_layout.removeAllViews();
                String lastDate = null;
                for (PTReceipt receipt : data) {

                    View view = View.inflate(this, R.layout.chat_fee_list_item, null);
                    list_layout.addView(view);

                    TextView date = (TextView) view.findViewById(R.id.date);
                    String dateStr = format.format(new Date(receipt
                            .getTimestamp()));
                    // Only adjacent receipts are merged. If two receipts on the same day are
                    // separated by another day's receipt, each one gets its own header.
                    if (lastDate != null && lastDate.equals(dateStr)) {
                        date.setVisibility(View.GONE);
                    } else {
                        date.setText(dateStr);
                    }

                    lastDate = dateStr;
                    TextView date_placeholder = (TextView) view
                            .findViewById(R.id.date_placeholder);
                    // Unlike the header above, this view is set on every row, including rows whose
                    // header is hidden.
                    date_placeholder.setText(dateStr);

                    TextView time = (TextView) view.findViewById(R.id.time);
                    // HH:mm is 24-hour time, so a receipt at half past two in the afternoon shows
                    // "14:30".
                    time.setText(format2.format(new Date(receipt.getTimestamp())));

                    TextView feeView = (TextView) view.findViewById(R.id.fee);
                    ImageView phone_telegram = (ImageView) view.findViewById(R.id.phone_telegram);

                    TextView description = (TextView) view
                            .findViewById(R.id.description);

                    String detail = receipt.getDetail();
                    String type = receipt.getType();

                    // detail picks the label. Only call, chat and fee add the incoming or
                    // expenditure suffix for type "1" or "0". chatBack reuses the chat label, and
                    // out, out.start and out.end share one label. Any other detail leaves the
                    // description empty.
                    StringBuilder sb = new StringBuilder();
                    if ("call".equals(detail)) {
                        sb.append(getString(R.string.receipt_type_call));

                        if ("1".equals(type)) {
                            sb.append(getString(R.string.incoming_2));
                        } else if ("0".equals(type)) {
                            sb.append(getString(R.string.expenditure));
                        }
                    } else if ("chat".equals(detail)) {
                        sb.append(getString(R.string.receipt_type_chat));
                        if ("1".equals(type)) {
                            sb.append(getString(R.string.incoming_2));
                        } else if ("0".equals(type)) {
                            sb.append(getString(R.string.expenditure));
                        }
                    } else if ("chatBack".equals(detail)) {
                        sb.append(getString(R.string.receipt_type_chat));
                    } else if ("fee".equals(detail)) {
                        sb.append(getString(R.string.receipt_type_fee));

                        if ("1".equals(type)) {
                            sb.append(getString(R.string.incoming_2));
                        } else if ("0".equals(type)) {
                            sb.append(getString(R.string.expenditure));
                        }
                    } else if ("feeBack".equals(detail)) {
                        sb.append(getString(R.string.receipt_type_fee_back));
                    } else if ("service".equals(detail)) {
                        sb.append(getString(R.string.receipt_type_service));
                    } else if ("help".equals(detail)) {
                        sb.append(getString(R.string.receipt_type_help));
                    } else if ("in".equals(detail)) {
                        sb.append(getString(R.string.receipt_type_in));
                    } else if ("out".equals(detail) || "out.start".equals(detail) || "out.end".equals(detail)) {
                        sb.append(getString(R.string.receipt_type_out));
                    } else if ("bonus".equals(detail)) {
                        sb.append(getString(R.string.receipt_type_bonus));

                    } else if ("serviceBack".equals(detail)) {
                        sb.append(getString(R.string.receipt_type_service_back));

                    }

                    description.setText(sb.toString());

                    // Type "1" shows a red "+￥" amount with the incoming icon, and type "0" a
                    // dark-gray "-￥" amount with the outgoing icon. For example, a fee of 3.5 with
                    // type "0" reads "-￥3.50". Any other type leaves the fee text and icon as
                    // inflated.
                    if ("1".equals(type)) {
                        // 收入
                        feeView.setTextColor(getResources().getColor(
                                R.color.main_text_red_color));
                        feeView.setText(new DecimalFormat("+￥#0.00")
                                .format(receipt.getFee()));

                        phone_telegram.setImageResource(R.drawable.phone_in_enable);

                    } else if ("0".equals(type)) {
                        // 花销
                        feeView.setTextColor(getResources()
                                .getColor(
                                        R.color.main_text_dark_gray_color));
                        feeView.setText(new DecimalFormat("-￥#0.00")
                                .format(receipt.getFee()));

                        phone_telegram.setImageResource(R.drawable.phone_out_enable);
                    }

                }
            }
        }
    }
}

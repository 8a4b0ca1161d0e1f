/*
 * Shows the money records exchanged with one chat partner, filtered to one kind at a time.
 * onCreate reads the partner's id, name and avatar URL from the launching intent, sets up the
 * header, then calls loadReceipts with "chat". loadReceipts fetches every record for the partner
 * and keeps those whose detail equals the chosen kind in the shared receipts list. It then calls
 * renderReceipts, which rebuilds the list layout from that list. The kind selector opens a popup
 * through showRecClassPopup, and each popup entry reloads with "chat", "fee" or "call" and
 * relabels the selector.
 */
package com.cyridor.app.activity.message;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.R;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.model.PTReceipt;
import com.cyridor.app.utils.SetImgUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatBillingActivity extends BaseAcivity {
    @SuppressWarnings("unused")
    private static final String TAG = "ChatBillingActivity";

    /**
     * Shared by every render: dateFormat gives the day used both for a row's date header and for
     * grouping rows, and timeFormat gives the hour and minute shown on each row.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    private String userId;
    private String avatarUrl;
    private String username;
    private TextView nameView;
    private LinearLayout recClassLayout;
    TextView recClassView;
    View waitingView;
    ImageView arrowView;
    RotateAnimation arrowAnimation;
    View billingPopBg;
    /**
     * Holds only the records of the kind last requested. loadReceipts clears and refills it and
     * renderReceipts reads it, so they must run in that order for the rows to match the selector.
     */
    List<PTReceipt> receipts = new ArrayList<PTReceipt>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.theme_publish_pt);
        setContentView(R.layout.activity_chat_billing);
        Intent intent = getIntent();
        userId = intent.getStringExtra("chat_setting_userID");
        avatarUrl = intent.getStringExtra("chat_setting_user_avator");

        username = intent.getStringExtra("chat_setting_username");
        arrowView = (ImageView)this.findViewById(R.id.iv_arrow_down);
        waitingView = this.findViewById(R.id.waiting);
        billingPopBg = this.findViewById(R.id.billing_pop_bg);
        // An empty listener still makes the waiting view clickable, so while it is visible it
        // takes taps instead of passing them to the views beneath it.
        waitingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
            }
        });

        // Turns the arrow half a turn about its own centre in 500 ms. fillAfter keeps it turned
        // until clearAnimation in the popup's dismiss listener puts it back.
        arrowAnimation = new RotateAnimation(0.0f, 180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        arrowAnimation.setDuration(500);
        arrowAnimation.setFillAfter(true);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        nameView = (TextView)findViewById(R.id.name);
        nameView.setText(username);

        recClassView = (TextView)findViewById(R.id.chat_rec_class);
        recClassLayout = (LinearLayout)findViewById(R.id.ll_choose_rec_class);
        // Dims the screen with billingPopBg and turns the arrow before opening the popup; only the
        // popup's dismiss listener undoes both.
        recClassLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                billingPopBg.setVisibility(View.VISIBLE);
                arrowView.startAnimation(arrowAnimation);
                showRecClassPopup();
            }
        });


        final ImageView avatatView = (ImageView) findViewById(R.id.iv_userhead);
        // With an avatar URL the image is loaded from it. Without one, the partner's profile is
        // fetched and a default picture is chosen by gender: 0 gives the women's image, any other
        // value the men's, and a null profile the generic default.
        if (!TextUtils.isEmpty(avatarUrl)) {
            SetImgUtil.loadImage(getApplicationContext(), avatarUrl, avatatView, R.mipmap.my_personal_img_default);
        } else {
            PTProfile.getUserProfile(userId, new PTProfile.GetProfileCallback() {
                @Override
                public void onProfile(final PTProfile profile) {
                    if (profile != null) {
                        final int gender = profile.getGender();
                        runOnUiThread(new Runnable() {
                            public void run() {

                                if (avatatView != null) {
                                    if (gender == 0) {
                                        // 女
                                        avatatView.setImageDrawable(getResources().getDrawable(R.mipmap.default_women_img));
                                    } else {
                                        avatatView.setImageDrawable(getResources().getDrawable(R.mipmap.default_men_img));
                                    }
                                }
                            }
                        });
                    } else {
                        if (avatatView != null) {
                            avatatView.setImageDrawable(getResources().getDrawable(R.mipmap.my_personal_img_default));
                        }
                    }
                }
            });
        }

        loadReceipts("chat");
    }

    /**
     * Wires three fee-kind views from the activity layout the same way as the popup entries. Each
     * one reloads with its kind string and relabels the selector, with no popup to close.
     */
    public void bindFeeTypeClicks() {
        TextView chatFee = (TextView)findViewById(R.id.tv_chat_fee);
        TextView littleFee = (TextView)findViewById(R.id.tv_little_fee);
        TextView callFee = (TextView)findViewById(R.id.tv_call_fee);

        chatFee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadReceipts("chat");
                recClassView.setText(getString(R.string.chat_fee_rec));
            }
        });

        littleFee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadReceipts("fee");
                recClassView.setText(getString(R.string.little_fee_rec));
            }
        });

        callFee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadReceipts("call");
                recClassView.setText(getString(R.string.call_fee_rec));
            }
        });
    }

    /**
     * Builds a new popup on every call, as wide as the selector and as tall as its content; the
     * true flag makes it focusable.
     */
    final void showRecClassPopup() {
        LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
        View view = layoutInflater.inflate(R.layout.pop_choose_rec_class, null);
        int w = recClassLayout.getWidth();
        final PopupWindow window = new PopupWindow(view, w, LinearLayout.LayoutParams.WRAP_CONTENT, true);

        // Each entry reloads the list with its kind string, sets the matching label on the
        // selector and dismisses the popup, which in turn runs the dismiss listener below.
        final TextView chatFee = (TextView)view.findViewById(R.id.tv_chat_fee);
        final TextView littleFee = (TextView)view.findViewById(R.id.tv_little_fee);
        final TextView callFee = (TextView)view.findViewById(R.id.tv_call_fee);

        chatFee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadReceipts("chat");
                recClassView.setText(getString(R.string.chat_fee_rec));
                window.dismiss();
            }
        });

        littleFee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadReceipts("fee");
                recClassView.setText(getString(R.string.little_fee_rec));
                window.dismiss();
            }
        });

        callFee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadReceipts("call");
                recClassView.setText(getString(R.string.call_fee_rec));
                window.dismiss();
            }
        });

        // 需要指定Anchor的window的坐标
        View viewAnchor = recClassLayout;
        int location[] = new int[2];
        viewAnchor.getLocationInWindow(location);
        // location holds the selector's top-left corner in window coordinates, and adding its
        // height puts the popup's top edge on the selector's bottom edge. For a selector at (0,
        // 200) that is 48 px high, the popup opens at (0, 248).
        window.showAtLocation(viewAnchor, Gravity.TOP | Gravity.LEFT, location[0], location[1] + recClassLayout.getHeight());

        // A touch that reaches the popup's root view closes it; returning false leaves the event
        // unconsumed.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (window.isShowing()) {
                    window.dismiss();
                }
                return false;
            }
        });

        // Runs however the popup closes, so the dim background is hidden and the arrow returned in
        // every case.
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                billingPopBg.setVisibility(View.GONE);
                arrowView.clearAnimation();
            }
        });
    }

    /**
     * Shows the waiting view, then fetches all records for the partner and keeps only those whose
     * detail equals type exactly, so "chat" leaves out "chatBack". With no current HubUser nothing
     * is fetched and the waiting view stays visible.
     */
    final void loadReceipts(final String type) {
        waitingView.setVisibility(View.VISIBLE);
        HubUser u = HubUser.current();
        if (u != null) {
            PTReceipt.getReceiptByPartnerIDForChat(userId, new PTReceipt.GetCallback() {
                @Override
                public void onReceiptsLoaded(List<PTReceipt> list) {
                    // The list is cleared even when the fetch returns null, so a null result
                    // renders an empty list rather than the previous kind's rows.
                    if (receipts != null) {
                        receipts.clear();
                    }

                    if (list != null) {
                        for (PTReceipt receipt : list) {
                            if (type.equals(receipt.getDetail())) {
                                if (receipts != null) {
                                    receipts.add(receipt);
                                }
                            }
                        }
                    }

                    renderReceipts();
                    if (waitingView != null) {
                        waitingView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Rebuilds every row of list_layout from receipts in list order, but only when there is a
     * current user with a non-null name; otherwise the old rows stay.
     */
    final void renderReceipts() {
        HubUser u = HubUser.current();
        if (u != null && u.getName() != null) {
            LinearLayout layout = (LinearLayout)findViewById(R.id.list_layout);
            layout.removeAllViews();

            String lastDate = null;

            for (PTReceipt receipt : receipts) {
                View view = View.inflate(this, R.layout.chat_fee_list_item, null);
                layout.addView(view);

                TextView dateTextView = (TextView)view.findViewById(R.id.date);
                String date = dateFormat.format(new Date(receipt.getTimestamp()));
                // The date header is hidden when a row's day equals the previous row's, so only
                // consecutive records share a header. For days A, A, B, A the header shows on the
                // first, third and fourth rows.
                if (lastDate != null && lastDate.equals(date)) {
                    dateTextView.setVisibility(View.GONE);
                } else {
                    dateTextView.setText(date);
                }

                // The placeholder gets the date on every row, including rows whose visible header
                // is hidden.
                TextView datePlaceholder = (TextView)view.findViewById(R.id.date_placeholder);
                datePlaceholder.setText(date);

                TextView time = (TextView)view.findViewById(R.id.time);
                time.setText(timeFormat.format(new Date(receipt.getTimestamp())));

                TextView fee = (TextView)view.findViewById(R.id.fee);
                ImageView inOut = (ImageView)view.findViewById(R.id.phone_telegram);

                TextView description = (TextView)view.findViewById(R.id.description);
                String detail = receipt.getDetail();
                String type = receipt.getType();

                // For "call", "chat" and "fee", the kind's label is followed by the incoming
                // string when type is "1" or the expenditure string when type is "0". "chatBack"
                // gets the chat label alone, and any other detail leaves the description empty.
                StringBuilder descriptionBuilder = new StringBuilder();
                if ("call".equals(detail)) {
                    descriptionBuilder.append(getString(R.string.receipt_type_call));
                    if ("1".equals(type)) {
                        descriptionBuilder.append(getString(R.string.incoming_2));
                    } else if ("0".equals(type)) {
                        descriptionBuilder.append(getString(R.string.expenditure));
                    }
                } else if ("chat".equals(detail)) {
                    descriptionBuilder.append(getString(R.string.receipt_type_chat_2));
                    if ("1".equals(type)) {
                        descriptionBuilder.append(getString(R.string.incoming_2));
                    } else if ("0".equals(type)) {
                        descriptionBuilder.append(getString(R.string.expenditure));
                    }
                } else if ("chatBack".equals(detail)) {
                    descriptionBuilder.append(getString(R.string.receipt_type_chat_2));
                } else if ("fee".equals(detail)) {
                    descriptionBuilder.append(getString(R.string.receipt_type_fee));
                    if ("1".equals(type)) {
                        descriptionBuilder.append(getString(R.string.incoming_2));
                    } else if ("0".equals(type)) {
                        descriptionBuilder.append(getString(R.string.expenditure));
                    }
                }
                description.setText(descriptionBuilder.toString());

                // Type "1" shows the fee in red with a plus sign and the in icon; type "0" shows
                // it in dark gray with a minus sign and the out icon. A fee of 12.5 becomes
                // "+￥12.50" or "-￥12.50", and any other type leaves the text and icon as the item
                // layout sets them.
                if ("1".equals(type)) {
                    fee.setTextColor(getResources().getColor(R.color.main_text_red_color));
                    fee.setText(new DecimalFormat("+￥#0.00").format(receipt.getFee()));
                    inOut.setImageResource(R.mipmap.phone_in_enable);
                } else if ("0".equals(type)) {
                    fee.setTextColor(getResources().getColor(R.color.main_text_dark_gray_color));
                    fee.setText(new DecimalFormat("-￥#0.00").format(receipt.getFee()));
                    inOut.setImageResource(R.mipmap.phone_out_enable);
                }

                // Stored after the row is built, so the next row compares its day against this
                // one.
                lastDate = date;
            }
        }
    }
}

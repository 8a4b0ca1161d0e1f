/*
 * Builds one list row per sold order: it picks a row layout from the adapter's tab type (and, on
 * the all-orders tab, from the order's status), fills avatar, title, date, price and hours, then
 * wires the buttons that fit the order's status. Buttons either open another activity through the
 * owning fragment with request code 258, so results come back to that fragment, or change the
 * order's status in memory and save it, putting the old status back if saving fails. An avatar is
 * read from a file in the cache directory when one exists. Otherwise it is loaded from the order's
 * avatar URL while a background thread asks Utils.ossAsyncGetObject to fetch it into that cache
 * path. Shown times are shifted by an offset given at construction, and the status-6 row asks the
 * current user's profile for a second offset to decide its button label.
 */
package com.cyridor.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.squareup.picasso.Picasso;
import com.cyridor.app.R;
import com.cyridor.app.activity.PApplyRefundActivity;
import com.cyridor.app.activity.PRefundTSActivity;
import com.cyridor.app.activity.RejectOrderActivity;
import com.cyridor.app.activity.SOrderDetailsActivity;
import com.cyridor.app.activity.message.ChatActivity;
import com.cyridor.app.fx.FragmentSold;
import com.cyridor.app.model.PTOrders;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.widget.cameraview.util.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Rows are inflated fresh on every getView call, so the status-specific listeners set below belong
 * to exactly one order's row.
 */
public class SoldAdapter extends BaseAdapter {
    /**
     * Backing list, held by reference. getCount treats null as empty, but getItem and getView read
     * it without a null check.
     */
    private List<PTOrders> orders;
    /**
     * Set only through setLayoutInflater.
     */
    public Activity mActivity;
    /**
     * Built in the constructor from the given context. It inflates every row and both popup
     * layouts.
     */
    private LayoutInflater inflater;
    /**
     * Tab selector, expected to be one of the SOLD_ORDER_TYPE_* values. It decides which row
     * layout getView inflates.
     */
    private int type;
    /**
     * Status label of the row most recently bound by getView. Each call overwrites it, so it
     * refers to the last row built, not to any particular order.
     */
    private TextView tv_type;
    /**
     * Records the layout case getView chose. On the all tab it equals the status for the listed
     * statuses; on other tabs it is a fixed value per tab, e.g. 11 for the refund tab.
     */
    private int types;
    /**
     * Every activity launched from a row goes through this fragment's startActivityForResult, so
     * results are delivered to the fragment rather than to an activity.
     */
    private FragmentSold mFragment;
    /**
     * Milliseconds added to each order's update timestamp before it is formatted for display.
     */
    long mSystemTimeOffset;
    private Context mContext;
    private static final String TAG = "SoldAdapter";
    /**
     * Picks between the two presentations of a status-2 row: true shows an action button that
     * opens chat, false shows a waiting text with no click handler.
     */
    boolean isFull = false;
    /**
     * Values accepted for the type argument; each one except ALL maps to a single fixed row
     * layout.
     */
    public static final int SOLD_ORDER_TYPE_ALL = 1;
    public static final int SOLD_ORDER_TYPE_PAY = 2;
    public static final int SOLD_ORDER_TYPE_ORDER = 3;
    public static final int SOLD_ORDER_TYPE_EVALUATE = 4;
    public static final int SOLD_ORDER_TYPE_REFUND = 5;
    /**
     * Intent extra key under which the order id is passed to the order-details screen.
     */
    public static final String ORDER_ID = "id";
    public static final String ORDER_JOB = "orderjob";
    public static final String ORDER_NICKNAME = "ordernickname";
    public static final String ORDER_AVATOR = "orderavator";

    /**
     * Stores its arguments without copying them. mSystemTimeOffset is applied later to every
     * displayed update time.
     */
    public SoldAdapter(Context context, List<PTOrders> orders, int type,
                       FragmentSold fragmentSold, long mSystemTimeOffset) {
        this.mContext = context;
        this.mFragment = fragmentSold;
        this.orders = orders;
        this.type = type;
        this.mSystemTimeOffset = mSystemTimeOffset;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the activity reference. The inflater is only rebuilt from it when none exists yet, and
     * the constructor has already created one.
     */
    public void setLayoutInflater(Activity mActivity) {
        this.mActivity = mActivity;
        if (inflater == null) {
            inflater = LayoutInflater.from(mActivity);
        }
    }


    @Override
    public int getCount() {
        return orders == null ? 0 : orders.size();
    }

    @Override
    public Object getItem(int position) {
        // Position must lie in 0..getCount()-1; the list's get is called directly.
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so callers cannot tell rows apart by id.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final PTOrders order = orders.get(position);
        // On the all tab the layout follows the status. Status 11 gets the refund layout. Statuses
        // 1, 3 and -3 get the order layout. Statuses -2, 7, 8, -8, 10, -11, 12 and 13 get the
        // evaluate layout. Statuses 0, 2, 4, 5, -5, 6 and 9 get the pay layout. An unlisted status
        // also falls through to pay, leaving types unchanged.
        if (type == SOLD_ORDER_TYPE_ALL) {
            if (order.getStatus() == 0) {
                convertView = inflater.inflate(R.layout.sold_list_item_pay, null);
                types = 0;
            } else if (order.getStatus() == 1) {
                convertView = inflater.inflate(R.layout.sold_list_item_order, null);
                types = 1;
            } else if (order.getStatus() == 2) {
                convertView = inflater.inflate(R.layout.sold_list_item_pay, null);
                types = 2;
            } else if (order.getStatus() == -2) {
                convertView = inflater.inflate(R.layout.sold_list_item_evaluate, null);
                types = -2;
            } else if (order.getStatus() == 3) {
                convertView = inflater.inflate(R.layout.sold_list_item_order, null);
                types = 3;
            } else if (order.getStatus() == -3) {
                convertView = inflater.inflate(R.layout.sold_list_item_order, null);
                types = -3;
            } else if (order.getStatus() == 4) {
                convertView = inflater.inflate(R.layout.sold_list_item_pay, null);
                types = 4;
            } else if (order.getStatus() == 6) {
                convertView = inflater.inflate(R.layout.sold_list_item_pay, null);
                types = 6;
            } else if (order.getStatus() == 5) {
                convertView = inflater.inflate(R.layout.sold_list_item_pay, null);
                types = 5;
            } else if (order.getStatus() == -5) {
                convertView = inflater.inflate(R.layout.sold_list_item_pay, null);
                types = -5;
            } else if (order.getStatus() == 7) {
                convertView = inflater.inflate(R.layout.sold_list_item_evaluate, null);
                types = 7;
            } else if (order.getStatus() == 8) {
                convertView = inflater.inflate(R.layout.sold_list_item_evaluate, null);
                types = 8;
            } else if (order.getStatus() == -8) {
                convertView = inflater.inflate(R.layout.sold_list_item_evaluate, null);
                types = -8;
            } else if (order.getStatus() == 9) {
                convertView = inflater.inflate(R.layout.sold_list_item_pay, null);
                types = 9;
            } else if (order.getStatus() == 10) {
                convertView = inflater.inflate(R.layout.sold_list_item_evaluate, null);
                types = 10;
            } else if (order.getStatus() == 11) {
                convertView = inflater.inflate(R.layout.sold_list_item_refund, null);
                types = 11;
            } else if (order.getStatus() == -11) {
                convertView = inflater.inflate(R.layout.sold_list_item_evaluate, null);
                types = -11;
            } else if (order.getStatus() == 12) {
                convertView = inflater.inflate(R.layout.sold_list_item_evaluate, null);
                types = 12;
            } else if (order.getStatus() == 13) {
                convertView = inflater.inflate(R.layout.sold_list_item_evaluate, null);
                types = 13;
            } else {
                // An unlisted status, for example 99, still gets a row so the list can show it,
                // but types keeps its previous value.
                convertView = inflater.inflate(R.layout.sold_list_item_pay, null);
            }

        } else if (type == SOLD_ORDER_TYPE_PAY) {
            convertView = inflater.inflate(R.layout.sold_list_item_pay, null);
            types = 0;
        } else if (type == SOLD_ORDER_TYPE_ORDER) {
            convertView = inflater.inflate(R.layout.sold_list_item_order, null);
            types = 1;
        } else if (type == SOLD_ORDER_TYPE_EVALUATE) {
            convertView = inflater.inflate(R.layout.sold_list_item_evaluate, null);
            types = 10;
        } else if (type == SOLD_ORDER_TYPE_REFUND) {
            convertView = inflater.inflate(R.layout.sold_list_item_refund, null);
            types = 11;
        }


        // These ids are looked up in every layout, so each of the four row layouts has to define
        // them.
        CircleImageView iv_item_avator = (CircleImageView) convertView.findViewById(R.id.iv_item_avator);
        TextView tv_job_and_name = (TextView) convertView.findViewById(R.id.tv_job_and_name);
        tv_type = (TextView) convertView.findViewById(R.id.tv_type);

        TextView tv_year = (TextView) convertView.findViewById(R.id.tv_year);
        TextView tv_time = (TextView) convertView.findViewById(R.id.tv_time);
        TextView tv_price = (TextView) convertView.findViewById(R.id.tv_price);

        TextView tv_hour = (TextView) convertView.findViewById(R.id.tv_hour);
        TextView tv_totalPrice = (TextView) convertView.findViewById(R.id.tv_totalPrice);

        // Avatars of three characters or fewer count as absent. The cache file name is the text
        // after the last '/' with ".jpg" added. For example, ".../img/ab12" gives photoName "ab12"
        // and path "<cacheDir>/ab12.jpg". With no '/' at all, lastIndexOf returns -1 and the whole
        // value becomes the name.
        if (order.getAvator() != null && order.getAvator().length() > 3) {
            String photoName = order.getAvator().substring(order.getAvator().lastIndexOf("/")+1);
            String cachePath = mContext.getCacheDir()+"/"+photoName+".jpg";
            Log.i(TAG,"cachePath="+cachePath+"  ,photoName="+photoName);
            // A cache hit loads from the local file and skips both the network load and the
            // background fetch.
            boolean existsFile = isExistsFile(cachePath);
            if (existsFile){
                Log.i(TAG,"从cache文件中加载");
                Picasso.with(mContext)
                        .load(new File(cachePath))
                        .placeholder(R.drawable.my_login_img_default)
                        .error(R.drawable.my_login_img_default)
                        .into(iv_item_avator);
            }else{
                Log.i(TAG,"从网上中加载");
                // On a miss, the row shows the image from the URL right away, and the fetch below
                // fills the cache so a later bind of this avatar can take the file branch.
                Picasso.with(mContext)
                        .load(order.getAvator())
                        .placeholder(R.drawable.my_login_img_default)
                        .error(R.drawable.my_login_img_default)
                        .into(iv_item_avator);
                // The fetch runs off the UI thread. It uses photoName as the object key and
                // cachePath as the destination, and it does not affect what this row shows now.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        saveOOSImage(photoName,cachePath);
                    }
                }).start();
            }
        } else {
            // Absent avatars show a different default drawable from the placeholder and error
            // image used above.
            Picasso.with(mContext).load(R.drawable.my_personal_img_default).into(iv_item_avator);
        }
        // A tag longer than one character gives a title of the form "tag(nickname)", e.g. tag
        // "Tutor" and nickname "nick" become "Tutor(nick)". Otherwise a fixed string resource is
        // shown and the nickname is not displayed.
        if (order.getTag() != null && order.getTag().length() > 1) {
            String tag = order.getTag();
            SpannableString styledText = new SpannableString(tag + "(" + order.getNickName() + ")");
            tv_job_and_name.setText(styledText, TextView.BufferType.SPANNABLE);
        } else {
            String hello_everyone_mo = mContext.getResources().getString(R.string.personal_data_hello_everyone_mo);
            tv_job_and_name.setText(hello_everyone_mo);
        }

        /* 时间为 Order 中的更新时间 */
        long startTime = order.getUpdateTimeStamp();
        // The offset is added before the sign check. A zero or negative result skips the block,
        // and the date views keep the layout's text.
        startTime = startTime + mSystemTimeOffset;
        if (startTime > 0) {
            // In "yy/MM/dd HH:mm:ss", characters 0 to 7 are the date and index 8 is the space.
            // substring(9, 14) therefore keeps only hours and minutes and drops the seconds.
            SimpleDateFormat formatter = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
            String date = formatter.format(startTime);
            String years = date.substring(0, 8);//年月日
            String times = date.substring(9, 14);//时分
            Log.i(TAG, "startTime=" + "     ,years ：" + years + "     ,timess ：" + times);
            tv_year.setText(years);
            tv_time.setText(times);
        }

        // getStatustoString returns a label only for statuses 0, 1, 10 and 11 and null for the
        // rest. Most of the status branches below then set their own label.
        tv_type.setText(getStatustoString(order.getStatus()));//订单状态
        tv_price.setText("" + order.getPrice());
        tv_hour.setText("" + order.getHours());
        // The cast truncates the total toward zero, so 99.9 is shown as "99". Price and hours are
        // shown without rounding.
        tv_totalPrice.setText("" + (int) order.getTotalPrice());

        // Status 0 needs nothing beyond the common fields.
        if (order.getStatus() == 0) {
        } else if (order.getStatus() == 1) {
            // Status 1: the orders button opens chat with the buyer, passing the order id, buyer
            // id and tag. The reject button opens the reject screen with the order id.
            View orders = convertView.findViewById(R.id.orders);
            orders.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ChatActivity.class);
                    intent.putExtra("@#$Beloonging@#$", order.getId());
                    intent.putExtra(ChatActivity.EXTRA_USER_ID, order.getBuyerId());
                    intent.putExtra("ordertype", 10012);
                    intent.putExtra("orderjob", order.getTag());
                    mFragment.startActivityForResult(intent, 258);
                }
            });
            View reject = convertView.findViewById(R.id.reject);
            reject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    Intent intent = new Intent(context, RejectOrderActivity.class);
                    intent.putExtra("id", order.getId());
                    mFragment.startActivityForResult(intent, 258);
                }
            });
        } else if (order.getStatus() == -1) {
        } else if (order.getStatus() == 2) {
            // Status 2: the label and tv_paid content depend on isFull. Only the isFull case makes
            // tv_paid clickable.
            if (isFull) {
                tv_type.setText(mContext.getString(R.string.already_under_orders));
                TextView tv_paid = (TextView) convertView.findViewById(R.id.tv_paid);
                tv_paid.setText(mContext.getString(R.string.action));
                tv_paid.setTextColor(mContext.getResources().getColor(R.color.main_text_balck_color));
                tv_paid.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, ChatActivity.class);
                        intent.putExtra("@#$Beloonging@#$", order.getId());
                        intent.putExtra(ChatActivity.EXTRA_USER_ID, order.getBuyerId());
                        intent.putExtra("ordertype", 10012);
                        intent.putExtra("orderjob", order.getTag());
                        mFragment.startActivityForResult(intent, 258);
                    }
                });
            } else {
                tv_type.setText(mContext.getString(R.string.services_is_begin));
                TextView tv_paid = (TextView) convertView.findViewById(R.id.tv_paid);
                tv_paid.setText(mContext.getString(R.string.wait_help_success_what));
            }
        } else if (order.getStatus() == -2) {
            // Status -2 is display-only: the evaluate layout's text plus a completed label.
            TextView tv_evaluated = (TextView) convertView.findViewById(R.id.tv_evaluated);
            tv_evaluated.setText(mContext.getString(R.string.you_refuse_current_order));
            tv_type.setText(mContext.getString(R.string.order_is_completed));
        } else if (order.getStatus() == 3) {
            // Status 3 swaps the two buttons' texts. The orders button now reads "reject" and
            // saves status 4, and the reject button reads "agree" and saves -3, both after
            // confirmation in popCancelRefund.
            tv_type.setText(mContext.getString(R.string.already_under_orders));
            View orders = convertView.findViewById(R.id.orders);
            TextView tv_order = (TextView) convertView.findViewById(R.id.tv_order);
            tv_order.setText(mContext.getString(R.string.reject));
            // Captured so the click handlers can anchor the popup to this row's view.
            final View itemView = convertView;
            orders.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popCancelRefund(itemView, mContext.getString(R.string.buyer_apply_cancel_order_what_agree), order, 4);
                }
            });
            View reject = convertView.findViewById(R.id.reject);
            TextView tv_reject = (TextView) convertView.findViewById(R.id.tv_reject);
            tv_reject.setText(mContext.getString(R.string.agree));
            tv_reject.setTextColor(mContext.getResources().getColor(R.color.main_text_balck_color));
            reject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popCancelRefund(itemView, mContext.getString(R.string.buyer_apply_cancel_order_what_agree), order, -3);
                }
            });
        } else if (order.getStatus() == 4) {
            // Status 4 uses the same chat action as status 2 with isFull set.
            tv_type.setText(mContext.getString(R.string.already_under_orders));
            TextView tv_paid = (TextView) convertView.findViewById(R.id.tv_paid);
            tv_paid.setText(mContext.getString(R.string.action));
            tv_paid.setTextColor(mContext.getResources().getColor(R.color.main_text_balck_color));
            tv_paid.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ChatActivity.class);
                    intent.putExtra("@#$Beloonging@#$", order.getId());
                    intent.putExtra(ChatActivity.EXTRA_USER_ID, order.getBuyerId());
                    intent.putExtra("ordertype", 10012);
                    intent.putExtra("orderjob", order.getTag());
                    mFragment.startActivityForResult(intent, 258);
                }
            });
        } else if (order.getStatus() == 6) {
            // Status 6 first shows the cancel text. The profile callback below may later replace
            // it with "finish" or "action", so the label can change after the row is on screen.
            tv_type.setText(mContext.getString(R.string.services_is_begin));
            TextView tv_paid = (TextView) convertView.findViewById(R.id.tv_paid);
            tv_paid.setText(mContext.getString(R.string.myself_cancel));
            tv_paid.setTextColor(mContext.getResources().getColor(R.color.main_text_balck_color));
            tv_paid.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ChatActivity.class);
                    intent.putExtra("@#$Beloonging@#$", order.getId());
                    intent.putExtra(ChatActivity.EXTRA_USER_ID, order.getBuyerId());
                    intent.putExtra("ordertype", 10012);
                    intent.putExtra("orderjob", order.getTag());
                    mFragment.startActivityForResult(intent, 258);
                }
            });
            // The label depends on the current user's profile, which arrives through a callback. A
            // null profile leaves the initial text in place.
            PTProfile.getCurrentUserProfile(new PTProfile.GetProfileCallback() {
                @Override
                public void getProfileCallback(PTProfile myProfile) {
                    if (myProfile != null) {
                        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                        long start_ts = 0L;
                        long start_ts_revise = 0L;
                        // A start timestamp of 0 means no recorded start, and the button reads
                        // "action". Otherwise the start is shifted by the profile's own time
                        // offset.
                        if (order.getStartTimeStamp() != 0L) {
                            start_ts = order.getStartTimeStamp();
                            Log.i(TAG, "start_ts:" + formatter.format(start_ts));
                            if (myProfile != null) {
                                start_ts_revise = start_ts + myProfile.getSystemTimeOffset();
                                Log.i(TAG, "start_ts_revise:" + formatter.format(start_ts_revise));
                            }
                            long currentTime = System.currentTimeMillis();//当前时间戳
                            Log.i(TAG, "currentTime:" + formatter.format(currentTime));
                            /* 计算服务提供时间 */
                            if (start_ts_revise != 0) {
                                /* 返回秒数，达到 order.getHours() 小时后才可以点 finish */
                                String start = formatter.format(start_ts_revise);
                                String end = formatter.format(currentTime);
                                // Elapsed whole seconds since the shifted start are compared with
                                // the ordered hours. For example, with 2 hours the limit is 7200
                                // s, so 7300 s elapsed shows "finish" and 7100 s shows the cancel
                                // text.
                                long time = (currentTime - start_ts_revise) / 1000;
                                if (time >= order.getHours() * 3600) {
                                    tv_paid.setText(mContext.getString(R.string.finish));
                                } else {
                                    tv_paid.setText(mContext.getString(R.string.myself_cancel));
                                }
                            }
                        } else {
                            tv_paid.setText(mContext.getString(R.string.action));
                        }
                    }
                }
            });
        } else if (order.getStatus() == 5) {
            // Status 5: the orders button (labelled "reject") saves status 9, and the reject
            // button (labelled "agree") saves -8. Neither handler calls notifyDataSetChanged, so
            // the row keeps its current look until the list is bound again.
            tv_type.setText(mContext.getString(R.string.services_is_begin));
            View orders = convertView.findViewById(R.id.orders);
            TextView tv_order = (TextView) convertView.findViewById(R.id.tv_order);
            tv_order.setText(mContext.getString(R.string.reject));
            orders.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The status is changed on the in-memory order before save() returns, so this
                    // row's object holds the new value while saving, and it is set back on failure.
                    order.setStatus(9);
                    order.save(new PTOrders.SaveCallback() {
                        @Override
                        public void saveCallback(boolean r) {
                            if (r) {
                                ToastUtil.showSnackbar(mContext.getString(R.string.reject_cancel_current_order), v);
                            } else {
                                order.setStatus(5);
                                ToastUtil.showSnackbar(mContext.getString(R.string.order_again_operate), v);
                            }
                        }
                    });
                }
            });
            View reject = convertView.findViewById(R.id.reject);
            TextView tv_reject = (TextView) convertView.findViewById(R.id.tv_reject);
            tv_reject.setText(mContext.getString(R.string.agree));
            tv_reject.setTextColor(mContext.getResources().getColor(R.color.main_text_balck_color));
            reject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same optimistic pattern as the handler above, with -8 as the new status and
                    // 5 restored if saving fails.
                    order.setStatus(-8);
                    order.save(new PTOrders.SaveCallback() {

                        @Override
                        public void saveCallback(boolean r) {
                            if (r) {
                                ToastUtil.showSnackbar(mContext.getString(R.string.agree_cancel_current_order), v);
                            } else {
                                order.setStatus(5);
                                ToastUtil.showSnackbar(mContext.getString(R.string.order_again_operate), v);
                            }
                        }
                    });
                }
            });
        } else if (order.getStatus() == -5) {
            // Statuses -5, 7, 8, -8, 9, 10, -11 and 13 are display-only: each sets the
            // evaluate-area text and the status label, with no click handler.
            TextView tv_evaluated = (TextView) convertView.findViewById(R.id.tv_evaluated);
            tv_evaluated.setText(mContext.getString(R.string.agree_cancel_current_order));
            tv_type.setText(mContext.getString(R.string.services_is_begin));
        } else if (order.getStatus() == 7) {
            TextView tv_evaluated = (TextView) convertView.findViewById(R.id.tv_evaluated);
            tv_evaluated.setText(mContext.getString(R.string.reject_cancel_current_order));
            tv_type.setText(mContext.getString(R.string.services_is_begin));
        } else if (order.getStatus() == 8) {
            TextView tv_evaluated = (TextView) convertView.findViewById(R.id.tv_evaluated);
            tv_evaluated.setText(mContext.getString(R.string.please_request_current_order));
            tv_type.setText(mContext.getString(R.string.services_is_begin));

        } else if (order.getStatus() == -8) {
            TextView tv_evaluated = (TextView) convertView.findViewById(R.id.tv_evaluated);
            tv_evaluated.setText(mContext.getString(R.string.agree_cancel_current_order));
            tv_type.setText(mContext.getString(R.string.order_is_completed));
        } else if (order.getStatus() == 9) {
            TextView tv_evaluated = (TextView) convertView.findViewById(R.id.tv_evaluated);
            tv_evaluated.setText(mContext.getString(R.string.reject_cancel_current_order));
            tv_type.setText(mContext.getString(R.string.already_under_orders));
        } else if (order.getStatus() == 10) {
            //待评价
            TextView tv_evaluated = (TextView) convertView.findViewById(R.id.tv_evaluated);
            tv_evaluated.setText(mContext.getString(R.string.to_be_evaluated));
            tv_type.setText(mContext.getString(R.string.services_is_completed));
        } else if (order.getStatus() == 11) {
            //查看退款详情
            View go_details = convertView.findViewById(R.id.go_details);
            go_details.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    Intent intent = new Intent(context, PRefundTSActivity.class);
                    intent.putExtra("orderId", order.getId());
                    intent.putExtra("orderType", 10012);
                    intent.putExtra("type", order.getStatus());
                    mFragment.startActivityForResult(intent, 258);
                }
            });
            //申请仲裁
            View reject = convertView.findViewById(R.id.reject);
            reject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    Intent intent = new Intent(context, PApplyRefundActivity.class);
                    intent.putExtra("orderId", order.getId());
                    intent.putExtra("orderType", 10012);
                    mFragment.startActivityForResult(intent, 258);
                }
            });
        } else if (order.getStatus() == -11) {
            TextView tv_evaluated = (TextView) convertView.findViewById(R.id.tv_evaluated);
            tv_evaluated.setText(mContext.getString(R.string.already_agree_refund));
            tv_type.setText(mContext.getString(R.string.apply_refund));

        } else if (order.getStatus() == 12) {
            // Status 12 makes the evaluate text itself clickable, with a distinct colour, opening
            // the refund screen with type 12.
            tv_type.setText(mContext.getString(R.string.service_processing));
            TextView tv_evaluated = (TextView) convertView.findViewById(R.id.tv_evaluated);
            tv_evaluated.setTextColor(mContext.getResources().getColor(R.color.body_main_bg));
            tv_evaluated.setText(mContext.getString(R.string.already_reject_refund));
            tv_evaluated.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    Intent intent = new Intent(context, PRefundTSActivity.class);
                    intent.putExtra("orderId", order.getId());
                    intent.putExtra("orderType", 10012);
                    intent.putExtra("type", order.getStatus());
                    mFragment.startActivityForResult(intent, 258);
                }
            });
        } else if (order.getStatus() == 13) {
            TextView tv_evaluated = (TextView) convertView.findViewById(R.id.tv_evaluated);
            tv_type.setText(mContext.getString(R.string.services_is_completed));
            // These checks only log. The setText call below runs whatever they find.
            if (mContext == null) {
                Log.i(TAG, "mContext == null");
            }
            if (tv_evaluated == null) {
                Log.i(TAG, "tv_evaluated == null");
            }
            tv_evaluated.setText(mContext.getString(R.string.already_evaluated));
        }

        // Every row opens the details screen. Avatar, tag and nickname are added only when longer
        // than one character, so one-character values are left out and the details screen gets no
        // extra for them.
        View order_details = convertView.findViewById(R.id.order_details);
        order_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Intent intent = new Intent(context, SOrderDetailsActivity.class);
                intent.putExtra(ORDER_ID, order.getId());
                if (order.getAvator() != null && order.getAvator().length() > 1) {
                    intent.putExtra("purchaseavator", order.getAvator());
                }
                if (order.getTag() != null && order.getTag().length() > 1) {
                    intent.putExtra("purchasejob", order.getTag());
                }
                if (order.getNickName() != null && order.getNickName().length() > 1) {
                    intent.putExtra("purchasename", order.getNickName());
                }
                mFragment.startActivityForResult(intent, 258);
            }
        });
        return convertView;
    }
    /**
     * Returns false both when the file is missing and when the check throws, for example on a null
     * path, because the exception is swallowed.
     */
    public  boolean isExistsFile(String cachePath) {
        boolean bool = false;
        try {
            File f = new File(cachePath);
            if (f.exists()) {
                bool = true;
            }
        } catch (Exception localException) {
        }
        return bool;
    }
    /**
     * Called from the thread started in getView. It passes the object key and target path to
     * Utils.ossAsyncGetObject; both callbacks only log, and nothing here retries on failure.
     */
    public void saveOOSImage(String key, String filePath) {
        Utils.ossAsyncGetObject(mContext,key,filePath,new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest getObjectRequest1, GetObjectResult getObjectResult2) {
                Log.e("SoldAdapter","oos保存本地  onSuccess________getObjectRequest1="+getObjectRequest1.toString()+"    ,getObjectResult2="+getObjectResult2.toString());
            }

            @Override
            public void onFailure(GetObjectRequest getObjectRequest, ClientException e, ServiceException e1) {
                Log.e("SoldAdapter","oos保存本地 onFailure________getObjectRequest="+getObjectRequest.toString()+
                        "    ,e="+e+"    ,e1="+e1);
            }
        });
    }

    /**
     * Shows the same popup layout as popCancelRefund, centred over the given view. Both of its
     * buttons only dismiss it and stop the entry animation.
     */
    private void cancelRefund(View convertView) {
        final PopupWindow popQuit = new PopupWindow(mContext);
        View viewQuit = inflater.inflate(R.layout.sold_cancel_popupwindows, null);
        final LinearLayout time_ll_popup3 = (LinearLayout) viewQuit.findViewById(R.id.ll_popup);
        // The window fills the screen. Together with the empty background drawable and focus, this
        // lets it take key input. setOutsideTouchable(false) keeps it open on outside touches.
        popQuit.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);//这里是可以控制窗口的大小
        popQuit.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
        popQuit.setBackgroundDrawable(new BitmapDrawable());
        popQuit.setFocusable(true);
        popQuit.setOutsideTouchable(false);
        popQuit.setContentView(viewQuit);
        // The entry animation is started on the inner panel before the window is shown. Each
        // dismiss path clears it.
        time_ll_popup3.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.activity_translate_in));
        popQuit.showAtLocation(convertView, Gravity.CENTER, 0, 0);

        TextView tv_quit_cancel = (TextView) viewQuit.findViewById(R.id.tv_cancel);
        tv_quit_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popQuit.dismiss();
                time_ll_popup3.clearAnimation();
            }
        });
        TextView tv_quit_determine = (TextView) viewQuit.findViewById(R.id.tv_determine);
        tv_quit_determine.setOnClickListener(new View.OnClickListener() {//确定按钮
            @Override
            public void onClick(View v) {
                popQuit.dismiss();
                time_ll_popup3.clearAnimation();
            }
        });
    }

    /**
     * Statuses 0 and 1 share one label, and 10 and 11 each have their own. Any other status
     * returns null.
     */
    private String getStatustoString(int status) {
        if (status == 0) {
            return mContext.getString(R.string.already_under_orders);
        } else if (status == 1) {
            return mContext.getString(R.string.already_under_orders);
        } else if (status == 10) {//服务完成，待评价
            return mContext.getString(R.string.services_is_completed);
        } else if (status == 11) {//买家申请退款
            return mContext.getString(R.string.apply_refund_title);
        }
        return null;
    }

    /**
     * 计算两个时间（HH:mm:ss）的差，返回秒数
     */
    private long formatTimeDifference(String startTime, String endTime) {
        String hours = "";
        String mins = "";
        String secs = "";
        String houre = "";
        String mine = "";
        String sece = "";
        long sec = 0;
        long min = 0;
        long hour = 0;
        long restSec = 0;

        /* 开始时间与结束时间的 时分秒 */
        hours = startTime.substring(0, 2);
        mins = startTime.substring(3, 5);
        secs = startTime.substring(6, 8);
        houre = endTime.substring(0, 2);
        mine = endTime.substring(3, 5);
        sece = endTime.substring(6, 8);

        hour = Integer.parseInt(houre) - Integer.parseInt(hours);
        if (Integer.parseInt(mine) >= Integer.parseInt(mins)) {
            min = Integer.parseInt(mine) - Integer.parseInt(mins);
        } else {
            hour = hour - 1;
            min = Integer.parseInt(mine) + 60 - Integer.parseInt(mins);
        }
        if (Integer.parseInt(sece) >= Integer.parseInt(secs)) {
            sec = Integer.parseInt(sece) - Integer.parseInt(secs);
        } else {
            min = min - 1;
            sec = Integer.parseInt(sece) + 60 - Integer.parseInt(secs);
        }
        // The log line below appends sec again after restSec, so the logged total shows extra
        // digits. The returned value is unaffected.
        restSec = hour * 3600 + min * 60 + sec;
        Log.i(TAG, "formatTimeDifference=" + "     ,hours为：" + hour + "     ,mins为：" + min + "     ,sec为："
                + sec + "     ,restSec：" + restSec + sec);
        return restSec;
    }


    /**
     * Shows a confirm popup with the given title over the row. On confirm it saves setStatus to
     * the order; called from status-3 rows with 4 or -3.
     */
    private void popCancelRefund(final View convertView, String title, final PTOrders order, final int setStatus) {
        final PopupWindow popQuit = new PopupWindow(mContext);
        View viewQuit = inflater.inflate(R.layout.sold_cancel_popupwindows, null);
        TextView tv_title = (TextView) viewQuit.findViewById(R.id.tv_title);
        tv_title.setText(title);
        final LinearLayout time_ll_popup3 = (LinearLayout) viewQuit.findViewById(R.id.ll_popup);
        popQuit.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);//这里是可以控制窗口的大小
        popQuit.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
        popQuit.setBackgroundDrawable(new BitmapDrawable());
        popQuit.setFocusable(true);
        popQuit.setOutsideTouchable(false);
        popQuit.setContentView(viewQuit);
        time_ll_popup3.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.activity_translate_in));
        popQuit.showAtLocation(convertView, Gravity.CENTER, 0, 0);

        TextView tv_quit_cancel = (TextView) viewQuit.findViewById(R.id.tv_cancel);
        tv_quit_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popQuit.dismiss();
                time_ll_popup3.clearAnimation();
            }
        });
        TextView tv_quit_determine = (TextView) viewQuit.findViewById(R.id.tv_determine);
        tv_quit_determine.setOnClickListener(new View.OnClickListener() {//确定按钮，逻辑
            @Override
            public void onClick(View v) {
                // The prior status is captured before the optimistic change so a failed save can
                // restore exactly that value.
                final int oldStatus = order.getStatus();
                order.setStatus(setStatus);
                order.save(new PTOrders.SaveCallback() {
                    @Override
                    public void saveCallback(boolean r) {
                        if (r) {
                            // The case only picks the snackbar text for the two known target
                            // statuses. Any other value saves quietly.
                            switch (setStatus) {
                                case -3://同意取消订单
                                    ToastUtil.showSnackbar(mContext.getResources().getString(R.string.agree_cancel_current_order), convertView);
                                    notifyDataSetChanged();
                                    break;
                                case 4://拒绝取消订单
                                    notifyDataSetChanged();
                                    ToastUtil.showSnackbar(mContext.getResources().getString(R.string.reject_cancel_current_order), convertView);
                                    break;
                                default:
                                    break;
                            }
                            // Refreshing the adapter rebinds the row. On the all tab this can
                            // switch it to the layout for its new status, e.g. -3 moves to the
                            // order layout's display-only form.
                            notifyDataSetChanged();
                            popQuit.dismiss();
                            time_ll_popup3.clearAnimation();
                        } else {
                            // On failure the popup closes first, then the in-memory status is
                            // reverted, so the row still matches the saved order.
                            popQuit.dismiss();
                            time_ll_popup3.clearAnimation();
                            order.setStatus(oldStatus);
                            ToastUtil.showSnackbar(mContext.getResources().getString(R.string.order_again_operate), convertView);
                        }
                    }
                });
            }
        });
    }

    /**
     * Groups the views that getView looks up by id for each row.
     */
    class ViewHolder {
        CircleImageView iv_item_avator;
        TextView tv_hour;
        TextView tv_job_and_name;
        TextView tv_price;
        TextView tv_time;
        TextView tv_totalPrice;
        TextView tv_type;
        TextView tv_year;
    }
}

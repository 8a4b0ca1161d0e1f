/*
 * Shows a list of wallet receipts in a RecyclerView, with a trailing footer row once there are at
 * least seven receipts. Each receipt row gets an amount with two decimals, an icon and a title
 * chosen from the receipt's detail code, paid value and type, and a date and time relative to
 * today. The adapter keeps typeLabel, title and the day-boundary times in fields that every bind
 * overwrites, so binds must not depend on values left from an earlier row. Tapping a row opens
 * BillDetailActivity with the receipt passed under the static key strings.
 */
package com.cyridor.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.wallet.BillDetailActivity;
import com.cyridor.app.model.PTReceipt;
import com.cyridor.app.utils.SetImgUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * getItemCount and getItemViewType must agree on the footer rule. Both use the same threshold of
 * seven receipts, so changing one without the other leaves a footer with no holder or a row past
 * the end of the list.
 */
public class WalletAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    private LayoutInflater inflater;
    private static final int TYPE_ITEM = 0;  //普通Item View
    private static final int TYPE_FOOTER = 1;  //底部FootView
    /**
     * The caller's list is held as is, so later changes to it show up on the next notify without
     * any copy.
     */
    final List<PTReceipt> receipts;
    /**
     * Scratch values for the row being bound; they are reset inside onBindViewHolder so one row's
     * label cannot carry over to the next.
     */
    private String title ="";
    private String typeLabel ="";
    /**
     * Intent extra keys that the row click handler uses for the receipt, its avatar URL, detail
     * code and paid value.
     */
    public static String keyReceipt = "ptreceipt";
    public static String keyAvatar = "ptreceipturl";
    public static String keyDetail = "ptreceiptde";
    public static String keyPaid = "ptreceiptpaid";

    public WalletAdapter(Context context, List<PTReceipt> receipts) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.receipts = receipts;
    }

    /**
     * Upper bound of the DAY_OF_WEEK check in formatWeekday, matching the seven entries of
     * weekNames.
     */
    private static int dayCount = 7;// 默认周日是一周的第一天 0

    public static String[] weekNames = {"星期天", "星期一", "星期二",
            "星期三", "星期四", "星期五", "星期六"};

    /**
     * Calendar numbers days from 1 (Sunday) to 7 (Saturday), so day - 1 indexes weekNames; a
     * Tuesday gives 3 and weekNames[2]. Any value outside 1..dayCount returns null.
     */
    public static String formatWeekday(Date date) {
        String weekday = null;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        if (day >= 1 && day <= dayCount) {
            weekday = weekNames[day - 1];
        }
        return weekday;
    }
    /**
     * Filled on every bind: the row's time, the local midnight of today and of yesterday, and
     * their gap in milliseconds.
     */
    private long timestamp ;
    private long todayStart ;
    private long yesterdayStart ;
    private long dayMillis ;
    @Override
    public int getItemViewType(int position) {
        // With seven or more receipts the last adapter position is the footer; for example, 10
        // receipts give a count of 11 and position 10 is TYPE_FOOTER.
        if (receipts.size() >=7){
            if (position + 1 == getItemCount()) {
                return TYPE_FOOTER;
            } else {
                return TYPE_ITEM;
            }
        }else {
            return TYPE_ITEM;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only TYPE_ITEM and TYPE_FOOTER are produced by getItemViewType; any other value would
        // return null here.
        RecyclerView.ViewHolder holder = null;
        if (viewType == TYPE_ITEM) {
            View view = inflater.inflate(R.layout.wallet_item, parent, false);
            holder = new MyViewHolder(view);
        } else if (viewType == TYPE_FOOTER) {
            View footView = inflater.inflate(R.layout.item_foot, parent, false);
            holder = new FooterViewHolder(footView);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof MyViewHolder) {
            //item项的填充
            if (receipts != null){
                // "#0.00" always shows two decimals and no grouping, so 5 becomes 5.00 and 1234.5
                // becomes 1234.50.
                DecimalFormat df = new DecimalFormat("#0.00");
                ((MyViewHolder) holder).money.setText(df.format(receipts.get(position).getFee()) );
                // A non-empty avatar URL is loaded through SetImgUtil with default_img as
                // fallback; only without one is an icon picked from the detail code.
                if (receipts.get(position).getAvator() != null && !receipts.get(position).getAvator().isEmpty()){
                    SetImgUtil.loadImage(TimeApplication.getInstance().getApplicationContext(), receipts.get(position).getAvator(),((MyViewHolder) holder).avatar ,R.mipmap.default_img);
                }else {
                    if ("task".equals(receipts.get(position).getDetail()) || "taskBack".equals(receipts.get(position).getDetail()) || "taskOrderBack".equals(receipts.get(position).getDetail()) || "taskOrder".equals(receipts.get(position).getDetail()) || "taskTimeout".equals(receipts.get(position).getDetail())){
                        Glide.with(context).load(R.mipmap.icon_renwu_w).into( ((MyViewHolder) holder).avatar);
                    }else if ("redPacketSend".equals(receipts.get(position).getDetail()) || "redPackeTout".equals(receipts.get(position).getDetail()) || "redPackePart".equals(receipts.get(position).getDetail()) || "redPacketRece".equals(receipts.get(position).getDetail())){
                        Glide.with(context).load(R.mipmap.icon_jiluhongbao).into( ((MyViewHolder) holder).avatar);
                    }else if ("bonus".equals(receipts.get(position).getDetail()) || "reg_bonus".equals(receipts.get(position).getDetail())){
                        Glide.with(context).load(R.mipmap.icon_jiangli).into( ((MyViewHolder) holder).avatar);
                    }else if ((("out.start".equals(receipts.get(position).getDetail()) || "out.end".equals(receipts.get(position).getDetail()) || "bty".equals(receipts.get(position).getDetail())) && receipts.get(position).getPaid() != 2) || ("btyBack".equals(receipts.get(position).getDetail()) && receipts.get(position).getPaid() == 1) ){
                        Glide.with(context).load(R.mipmap.icon_zhifubaoy).into( ((MyViewHolder) holder).avatar);
                    }else if (("out.start".equals(receipts.get(position).getDetail()) || "out.end".equals(receipts.get(position).getDetail()) || "bty".equals(receipts.get(position).getDetail()) || ("btyBack".equals(receipts.get(position).getDetail()) && receipts.get(position).getPaid() == 2) )){
                        Glide.with(context).load(R.mipmap.icon_weixiny).into( ((MyViewHolder) holder).avatar);
                    }else if ("fee".equals(receipts.get(position).getDetail())){
                        Glide.with(context).load(R.mipmap.img_xiaofei).into( ((MyViewHolder) holder).avatar);
                    }else if ("call".equals(receipts.get(position).getDetail())){
                        Glide.with(context).load(R.mipmap.img_yuyin).into( ((MyViewHolder) holder).avatar);
                    }else if ("chatBack".equals(receipts.get(position).getDetail())){
                        Glide.with(context).load(R.mipmap.icon_xinyi).into( ((MyViewHolder) holder).avatar);
                    }else if ("in".equals(receipts.get(position).getDetail()) && receipts.get(position).getPaid() == 1){
                        Glide.with(context).load(R.mipmap.icon_zhifubaoy).into( ((MyViewHolder) holder).avatar);
                    }else if ("in".equals(receipts.get(position).getDetail()) && receipts.get(position).getPaid() == 2){
                        Glide.with(context).load(R.mipmap.icon_weixiny).into( ((MyViewHolder) holder).avatar);
                    }else {
                        Glide.with(context).load(R.mipmap.my_personal_img_default).into( ((MyViewHolder) holder).avatar);
                    }

                }
                // title starts empty, so a receipt missing type or detail shows only its tag or
                // nothing.
                title = "";
                if (receipts.get(position).getType() != null && receipts.get(position).getDetail() != null){
                    String type = receipts.get(position).getType();
                    if ("call".equals(receipts.get(position).getDetail())){
                        // type is a string flag; "1" and "0" pick labels where they differ, and
                        // other values leave typeLabel as reset after the previous bind.
                        if ("1".equals(type)){
                            typeLabel = context.getString(R.string.receipt_type_call);
                        }else if ("0".equals(type)){
                            typeLabel = context.getString(R.string.receipt_type_call) + context.getString(R.string.expenditure);
                        }
                    }else if ("chat".equals(receipts.get(position).getDetail())) {
                        if ("1".equals(type)){
                            typeLabel = context.getString(R.string.receipt_type_chat_2);
                        }else if ("0".equals(type)){
                            typeLabel = context.getString(R.string.receipt_type_chat_2);
                        }
                    }else if ("chatFee".equals(receipts.get(position).getDetail())) {
                        if ("1".equals(type)){
                            typeLabel = context.getString(R.string.receipt_type_chat_fee);
                        }else if ("0".equals(type)){
                            typeLabel = context.getString(R.string.receipt_type_chat_fee);
                        }
                    }else if ("chatFeeBack".equals(receipts.get(position).getDetail())){
                        typeLabel = context.getString(R.string.receipt_type_chat_fee_back);
                    }else if ("chatBack".equals(receipts.get(position).getDetail())){
                        typeLabel = context.getString(R.string.receipt_type_chat_back);
                    }else if ("fee".equals(receipts.get(position).getDetail())){
                        if ("1".equals(type)){
                            typeLabel = context.getString(R.string.receipt_type_fee);
                        }else if ("0".equals(type)){
                            typeLabel = context.getString(R.string.receipt_type_fee);
                        }
                    }else if ("task".equals(receipts.get(position).getDetail())) {
                        typeLabel = context.getString(R.string.receipt_type_service_out);
                    }else if ("redPacketSend".equals(receipts.get(position).getDetail())){
                        typeLabel = context.getString(R.string.rednum);
                    }else if ("redPackeTout".equals(receipts.get(position).getDetail())){
                        typeLabel = context.getString(R.string.rednumback);
                    }else if ("taskBack".equals(receipts.get(position).getDetail()) || "taskOrderBack".equals(receipts.get(position).getDetail()) || "taskTimeout".equals(receipts.get(position).getDetail())) {
                        typeLabel = context.getString(R.string.receipt_type_task_back);
                    }else if ("taskOrder".equals(receipts.get(position).getDetail())) {
                        if ("1".equals(type)){
                            typeLabel = context.getString(R.string.receipt_type_get_task_fee);
                        }else if ("0".equals(type)){
                            typeLabel = context.getString(R.string.receipt_type_pay_task_fee);
                        }
                    }else if ("in".equals(receipts.get(position).getDetail())){
                        typeLabel = context.getString(R.string.receipt_type_in);
                    }else if ("bty".equals(receipts.get(position).getDetail())){
                        typeLabel = context.getString(R.string.receipt_type_get_bty);
                    }else if ("btyBack".equals(receipts.get(position).getDetail())){
                        typeLabel = context.getString(R.string.receipt_type_get_bty_back);
                    }else if (("out.start".equals(receipts.get(position).getDetail()) && receipts.get(position).getPaid() != 2) || ("out.end".equals(receipts.get(position).getDetail()) && receipts.get(position).getPaid() == 1)){
                        typeLabel = context.getString(R.string.receipt_type_out);
                    }else if ("out.start".equals(receipts.get(position).getDetail()) || ("out.end".equals(receipts.get(position).getDetail()) && receipts.get(position).getPaid() == 2)){
                        typeLabel = context.getString(R.string.receipt_type_out_weixin);
                    }else if ("bonus".equals(receipts.get(position).getDetail())){
                        typeLabel = context.getString(R.string.receipt_type_bonus);
                    }else if ("reg_bonus".equals(receipts.get(position).getDetail())){
                        typeLabel = context.getString(R.string.receipt_type_reg_bonus);
                    }else if ("redPacketRece".equals(receipts.get(position).getDetail())){
                        typeLabel = context.getString(R.string.rednumorder);
                    }else if ("redPackePart".equals(receipts.get(position).getDetail())){
                        typeLabel = context.getString(R.string.redpart);
                    }

                    // A nickname gives "nick-label"; without one, "in" receipts use a recharge
                    // string by paid value and everything else uses the label alone.
                    if (receipts.get(position).getNickName() != null && !receipts.get(position).getNickName().isEmpty()){
                        title = receipts.get(position).getNickName() + "-" + typeLabel;
                    }else {
                        if ("in".equals(receipts.get(position).getDetail()) && receipts.get(position).getPaid() == 1){
                            title = context.getString(R.string.zhifubao_rech);
                        }else if ("in".equals(receipts.get(position).getDetail()) && receipts.get(position).getPaid() == 2){
                            title = context.getString(R.string.weixin_rech);
                        }else {
                            title = typeLabel;
                        }

                    }
                }
                // A tag is appended in parentheses unless it is empty, the literal text "null", or
                // the receipt is a fee; tags over six characters are cut, so "abcdefgh" shows as
                // "title (abcdef...)".
                if (receipts.get(position).getTag() != null && !receipts.get(position).getTag().isEmpty() && !receipts.get(position).getTag().equals("null") && !"fee".equals(receipts.get(position).getDetail())){
                    if (receipts.get(position).getTag().length() > 6){
                        ((MyViewHolder) holder).nickName.setText(title + " (" + receipts.get(position).getTag().substring(0,6)+ "...)"  );
                    }else {
                        ((MyViewHolder) holder).nickName.setText(title + " (" + receipts.get(position).getTag()+ ")"  );
                    }

                }else {
                    ((MyViewHolder) holder).nickName.setText(title);
                }
                // Cleared after use so a following row whose detail matches no branch gets an
                // empty label rather than this row's.
                typeLabel = "";
                ((MyViewHolder) holder).container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, BillDetailActivity.class);
                        // The context may not be an Activity, and starting an activity from such a
                        // context needs FLAG_ACTIVITY_NEW_TASK.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(WalletAdapter.keyAvatar,receipts.get(position).getAvator());
                        intent.putExtra(WalletAdapter.keyDetail,receipts.get(position).getDetail());
                        // The whole receipt is sent as a Serializable extra next to its avatar,
                        // detail and paid values, under the shared keys.
                        intent.putExtra(WalletAdapter.keyReceipt,(Serializable) receipts.get(position));
                        intent.putExtra(WalletAdapter.keyPaid,receipts.get(position).getPaid());
                        context.startActivity(intent);
                    }
                });
                timestamp = receipts.get(position).getTimestamp();

                Date date = new Date(timestamp);
                SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
                String f3 = sdf.format(date);

                SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                String f5 = sdf.format(date);
                // Local hour and minute of the receipt, used for the today and yesterday rows.
                int hou =  date.getHours();
                int min =  date.getMinutes();

                // Builds today's and yesterday's midnight as text and parses them back to
                // millisecond times in the default time zone.
                Time date1 = new Time();
                date1.setToNow();
                int year = date1.year;
                int month = date1.month + 1;
                int today = date1.monthDay;
                // On the first of a month this gives day 0, which the default lenient
                // SimpleDateFormat parse rolls back to the last day of the previous month.
                int yesterday = date1.monthDay - 1;
                String dat1 = year +"-"+ month +"-"+ today + " 0:0:0";
                String dat2 = year +"-"+ month +"-"+ yesterday + " 0:0:0";
                //利用现有pattern构造一个SimpleDateFormat实例
                SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // If parsing fails, todayStart, yesterdayStart and dayMillis keep the values from
                // the previous bind, or zero on the first one.
                try {
                    Date d1 = format1.parse(dat1);
                    Date d2 = format1.parse(dat2);
                    todayStart = d1.getTime();
                    yesterdayStart = d2.getTime();
                    // Usually 86,400,000 ms, but it follows the real length of yesterday, so a
                    // daylight-saving change shifts it by an hour.
                    dayMillis = todayStart - yesterdayStart;

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Only times strictly after midnight count as today; a timestamp exactly at
                // midnight has a difference of 0 and is shown as yesterday.
                if (timestamp > todayStart){
                    ((MyViewHolder) holder).date.setText("今天");
                    // Minutes are zero-padded but hours are not, so 9:05 shows as "9:05" and 14:30
                    // as "14:30".
                    if (min < 10){
                        ((MyViewHolder) holder).time.setText(hou + ":0" + min);
                    }else {
                        ((MyViewHolder) holder).time.setText(hou + ":" + min);
                    }

                }else if (todayStart - timestamp < dayMillis){
                    ((MyViewHolder) holder).date.setText("昨天");
                    if (min < 10){
                        ((MyViewHolder) holder).time.setText(hou + ":0" + min);
                    }else {
                        ((MyViewHolder) holder).time.setText(hou + ":" + min);
                    }

                }else {
                    ((MyViewHolder) holder).date.setText(formatWeekday(date   )    );
                    ((MyViewHolder) holder).time.setText(f3);
                }
            }
        }else if (holder instanceof FooterViewHolder) {

        }
    }

    @Override
    public int getItemCount() {
        // Below seven receipts there is no footer, so the count equals the list size; from seven
        // up it is one more.
        if (receipts.size() < 7){
            return receipts.size();
        }else {
            return receipts.size() + 1;
        }
    }
    /**
     * The footer has no bound data; onBindViewHolder leaves it as inflated from item_foot.
     */
    public class FooterViewHolder extends RecyclerView.ViewHolder {
        public TextView text;

        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }
    /**
     * Looks up the row's views once when the holder is created, so each bind only sets text,
     * images and the click listener.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        CircleImageView avatar;
        TextView money;
        TextView date;
        TextView time;
        TextView nickName;
        RelativeLayout container;

        public MyViewHolder(View view) {
            super(view);
            avatar = (CircleImageView) view.findViewById(R.id.ci_fra_avatar);
            money = (TextView) view.findViewById(R.id.tv_fra_money);
            date = (TextView) view.findViewById(R.id.tv_fra_data);
            time = (TextView) view.findViewById(R.id.tv_fra_time);
            nickName = (TextView) view.findViewById(R.id.tv_fra_nikename);
            container = (RelativeLayout) view.findViewById(R.id.rl_fra);
        }
    }
}

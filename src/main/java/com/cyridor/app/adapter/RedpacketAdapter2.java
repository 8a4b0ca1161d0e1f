/*
 * Binds one row per map in dataList, where each map supplies its own logo, uname, time and money.
 * A row whose max key is "1" also shows a separate bonus amount from the key pt. Most fields have
 * an else branch that resets the view, so a recycled row does not keep the previous row's time,
 * logo or amount. Each row view stores its position as a tag during binding. The click listener
 * set in onCreateViewHolder reads that tag back for the optional item listener.
 */
package com.cyridor.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.utils.LongToDateUtil;
import com.cyridor.app.utils.SetImgUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

public class RedpacketAdapter2 extends RecyclerView.Adapter<RedpacketAdapter2.MyViewHolder> {

    private ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
    private Context context;
    RedpacketAdapter2.OnRecyclerViewItemClickListener onItemClickListener;

    public RedpacketAdapter2(Context context, ArrayList<Map<String, String>> dataList){
        this.context = context;
        this.dataList = dataList;
    }


    @Override
    public RedpacketAdapter2.MyViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        final View inflate = LayoutInflater.from(context).inflate(R.layout.receive_redpacket_item2,
                parent, false);
        inflate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(view,
                            (int) view.getTag());
                }
            }
        });
        RedpacketAdapter2.MyViewHolder viewholder = new RedpacketAdapter2.MyViewHolder(inflate);

        return viewholder;
    }

    @Override
    public void onBindViewHolder(RedpacketAdapter2.MyViewHolder holder, final int position) {

        // The position is re-tagged on every bind because the click listener is attached only once
        // per view.
        holder.itemView.setTag(position);
        if (dataList.get(position).get("time") != null && !"".equals(dataList.get(position).get("time"))) {
            // The time is read as seconds, multiplied by 1000 into milliseconds, and shown with
            // the month-day pattern. An empty or missing value clears the text instead.
            holder.timeView.setText(LongToDateUtil.formatDate(Long.parseLong(dataList.get(position).get("time"))*1000, "MM-dd"));
        } else {
            holder.timeView.setText("");
        }

        if (dataList.get(position).get("logo") != null && !"".equals(dataList.get(position).get("logo"))) {
            SetImgUtil.loadImage(context, dataList.get(position).get("logo"), holder.logoView, R.mipmap.default_men_img);
        } else {
            // With no logo URL, the default image is set directly rather than going through the
            // image loader.
            holder.logoView.setImageResource(R.mipmap.default_men_img);
        }

        holder.nicknameView.setText(dataList.get(position).get("uname"));

        // Only the exact string "1" marks a flagged row. Any other value, including null, takes
        // the else branch and hides maxLayout.
        if ("1".equals(dataList.get(position).get("max"))){
            holder.maxLayout.setVisibility(View.VISIBLE);

            // A flagged row needs a numeric pt value, because it is parsed here without the empty
            // check applied to money.
            BigDecimal max = new BigDecimal(dataList.get(position).get("pt"));
            // doubleValue drops the two-place formatting, so 2.50 prints as "2.5" and 3.00 prints
            // as "3.0" after the label and before 元.
            holder.maxMoneyView.setText("手气最佳+"+max.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()+"元");

            if (dataList.get(position).get("money") != null && !"".equals(dataList.get(position).get("money"))) {
                BigDecimal bd=new BigDecimal(dataList.get(position).get("money"));
                // On a flagged row the total amount gets a suffix saying it includes the bonus
                // share, for example "4.25元(含手气最佳)".
                holder.moneyView.setText(bd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()+"元(含手气最佳)");
            } else {
                holder.moneyView.setText("");
            }
        }else {
            holder.maxLayout.setVisibility(View.GONE);

            if (dataList.get(position).get("money") != null && !"".equals(dataList.get(position).get("money"))) {
                BigDecimal bd=new BigDecimal(dataList.get(position).get("money"));
                // An unflagged row shows only the number, with no unit. For example "1.204" rounds
                // half-up to 1.20 and prints as "1.2".
                holder.moneyView.setText(bd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()+"");
            } else {
                holder.moneyView.setText("");
            }
        }


    }

    @Override
    public int getItemCount() {
        // There is one row per map, with no trailing slot.
        return dataList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView logoView;
        private TextView nicknameView;
        private TextView timeView;
        private TextView moneyView;
        private LinearLayout maxLayout;
        private TextView maxMoneyView;

        public MyViewHolder(View itemView) {
            super(itemView);
            logoView = (CircleImageView) itemView.findViewById(R.id.receive_redpacket_item_logo);
            nicknameView = (TextView)itemView.findViewById(R.id.receive_redpacket_item_nickname);
            timeView = (TextView)itemView.findViewById(R.id.receive_redpacket_item_time);
            moneyView = (TextView)itemView.findViewById(R.id.receive_redpacket_item_money);
            maxLayout = (LinearLayout)itemView.findViewById(R.id.receive_redpacket_item_max_ll);
            maxMoneyView = (TextView)itemView.findViewById(R.id.receive_redpacket_item_max_money_tv);

        }
    }

    /**
     * item点击事件
     */
    public void setOnItemClickListener(RedpacketAdapter2.OnRecyclerViewItemClickListener l) {
        this.onItemClickListener = l;
    }

    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View v, int position);
    }

}

/*
 * Binds one row per map in dataList, reading an amount from the key money and a timestamp from the
 * key time. The logo URL and nickname passed to the constructor are drawn the same on every row.
 * Each row view stores its position as a tag at bind time. The click listener attached once in
 * onCreateViewHolder reads that tag and forwards it to the optional item listener, which is
 * null-checked at click time.
 */
package com.cyridor.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.utils.LongToDateUtil;
import com.cyridor.app.utils.SetImgUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

public class RedpacketAdapter extends RecyclerView.Adapter<RedpacketAdapter.MyViewHolder> {

    /**
     * The constructor replaces this empty list with the caller's list, which it keeps by
     * reference.
     */
    private ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
    private Context context;
    RedpacketAdapter.OnRecyclerViewItemClickListener onItemClickListener;
    private String logoUrl;
    private String nickname;

    public RedpacketAdapter(Context context, ArrayList<Map<String, String>> dataList, String logoUrl, String nickname){
        this.context = context;
        this.dataList = dataList;
        this.logoUrl = logoUrl;
        this.nickname = nickname;
    }


    @Override
    public RedpacketAdapter.MyViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        final View inflate = LayoutInflater.from(context).inflate(R.layout.receive_redpacket_item,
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
        RedpacketAdapter.MyViewHolder viewholder = new RedpacketAdapter.MyViewHolder(inflate);

        return viewholder;
    }

    @Override
    public void onBindViewHolder(RedpacketAdapter.MyViewHolder holder, final int position) {

        // The position is re-tagged on every bind so a recycled view reports its current row when
        // clicked.
        holder.itemView.setTag(position);
        // A missing or empty amount skips the update. Otherwise the string is parsed as a
        // BigDecimal, rounded half-up to two places and printed without exponent notation, so
        // "3.145" shows as "3.15元" and "5" shows as "5.00元".
        if (dataList.get(position).get("money") != null && !"".equals(dataList.get(position).get("money"))) {
            BigDecimal bd=new BigDecimal(dataList.get(position).get("money"));
            holder.moneyView.setText(bd.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()+"元");
        }

        if (dataList.get(position).get("time") != null && !"".equals(dataList.get(position).get("time"))) {
            // The stored value is multiplied by 1000 before formatting, so it is read as seconds
            // and passed on as milliseconds, then formatted with the month-day pattern MM-dd.
            holder.timeView.setText(LongToDateUtil.formatDate(Long.parseLong(dataList.get(position).get("time"))*1000, "MM-dd"));
        }

        // The shared logo is loaded only when a non-empty URL was given to the constructor.
        if (logoUrl != null && !"".equals(logoUrl)) {
            SetImgUtil.loadImage(context, logoUrl, holder.logoView, R.mipmap.default_men_img);
        }

        holder.nicknameView.setText(nickname);

    }

    @Override
    public int getItemCount() {
        // There is one row per map and no extra slot.
        return dataList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView logoView;
        private TextView nicknameView;
        private TextView timeView;
        private TextView moneyView;

        public MyViewHolder(View itemView) {
            super(itemView);
            logoView = (CircleImageView) itemView.findViewById(R.id.receive_redpacket_item_logo);
            nicknameView = (TextView)itemView.findViewById(R.id.receive_redpacket_item_nickname);
            timeView = (TextView)itemView.findViewById(R.id.receive_redpacket_item_time);
            moneyView = (TextView)itemView.findViewById(R.id.receive_redpacket_item_money);

        }
    }

    /**
     * item点击事件
     */
    public void setOnItemClickListener(RedpacketAdapter.OnRecyclerViewItemClickListener l) {
        this.onItemClickListener = l;
    }

    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View v, int position);
    }

}

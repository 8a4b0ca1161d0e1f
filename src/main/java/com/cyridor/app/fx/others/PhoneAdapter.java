/*
 * Feeds a list of PhoneItem entries to a ListView-style widget, one item_phone row per entry
 * showing the name and times, plus a call-direction icon chosen from the row position alone. Rows
 * are recycled through a ViewHolder kept in the view's tag. The data list is held by reference, so
 * clear() and refresh() change what getCount and getView read before they ask the widget to
 * redraw.
 */
package com.cyridor.app.fx.others;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.widget.PhoneItem;

import java.util.List;

public class PhoneAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Held as passed in, not copied, so clear() also empties the caller's own list.
     */
    private List<PhoneItem> mDatas;

    public PhoneAdapter(Context context, List<PhoneItem> Datas) {
        this.mContext = context;
        this.mDatas = Datas;
    }

    public void clear() {
        mDatas.clear();
        notifyDataSetChanged();
    }
    public void refresh(List<PhoneItem> data) {
        mDatas = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Object getItem(int i) {
        return  mDatas == null ? 0 : mDatas.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_phone, null);
            holder = new ViewHolder(convertView);

            holder.iv_phone_portrait = (ImageView)convertView.findViewById(R.id.iv_phone_portrait);
            holder.iv_phone_telegram = (ImageView)convertView.findViewById(R.id.iv_phone_telegram);
            // Remembers the icon the layout was inflated with, so later bindings of this recycled
            // row can restore it.
            holder.iv_phone_telegram_default = holder.iv_phone_telegram.getDrawable();
            holder.tv_phone_title = (TextView)convertView.findViewById(R.id.tv_phone_title);
            holder.tv_phone_time = (TextView)convertView.findViewById(R.id.tv_phone_time);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Rows 0, 2 and 3 of every five show the icon the row was inflated with
        holder.iv_phone_telegram.setImageDrawable(holder.iv_phone_telegram_default);
        // Position 1 of each five (1, 6, 11…) switches to phone_out_enable and position 4 (4, 9,
        // 14…) to phone_out_disable. For example, position 7 gives 7 % 5 = 2 and keeps the default
        // restored just above. That restore must come first, or a recycled row would keep the icon
        // from its previous position.
        if (position % 5 != 0)
        {
            if (position % 5 == 1)
            {
                holder.iv_phone_telegram.setImageResource(R.drawable.phone_out_enable);
            }
            else if (position % 5 != 2 && position % 5 != 3)
            {
                holder.iv_phone_telegram.setImageResource(R.drawable.phone_out_disable);
            }
        }

        holder.tv_phone_title.setText(mDatas.get(position).getName());
        holder.tv_phone_time.setText(mDatas.get(position).getTimes());

        return convertView;
    }

    public final class ViewHolder {
        public ImageView iv_phone_portrait;
        public ImageView iv_phone_telegram;
        public Drawable iv_phone_telegram_default;
        public TextView tv_phone_title;
        public TextView tv_phone_time;

        View convertView;

        public ViewHolder(View convertView) {
            this.convertView = convertView;
            this.convertView.setTag(this);
        }
    }
}

package com.cyridor.app.fx.others;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.widget.NewsItem;

import java.util.List;

//新闻页面适配器
public class NewsAdapter extends BaseAdapter {
    private Context mContext;
    private List<NewsItem> mDatas;

    /**
     * Keeps the caller's list itself, so clear() empties the caller's list too.
     */
    public NewsAdapter(Context context, List<NewsItem> Datas) {
        mContext = context;
        mDatas = Datas;
    }

    public void clear() {
        mDatas.clear();
        notifyDataSetChanged();
    }

    /**
     * Replaces the reference. Later changes to the previous list are no longer shown.
     */
    public void refresh(List<NewsItem> data) {
        mDatas = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the number 0 instead of an item when no list is set.
        return mDatas == null ? 0 : mDatas.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_news, null);
            holder = new ViewHolder(convertView);
            holder.tv_news_title = (TextView) convertView.findViewById(R.id.tv_news_title);
            holder.tv_news_timenum = (TextView) convertView.findViewById(R.id.tv_news_timenum);
            holder.tv_news_message = (TextView) convertView.findViewById(R.id.tv_news_message);
            holder.tv_news_message_num = (TextView) convertView.findViewById(R.id.tv_news_message_num);
            holder.iv_news_portrait = (ImageView) convertView.findViewById(R.id.iv_news_portrait);
            /*******************此处处理未阅读、通知、聊天的未阅读数量设置****************************/
            if (mDatas.get(position).getMessageNumber() < 2) {
                mDatas.get(position).setIsVisibility(false);
                holder.tv_news_message_num.setVisibility(View.INVISIBLE);
                holder.tv_news_message_num.setText("" + mDatas.get(position).getMessageNumber());
            } else if (mDatas.get(position).getMessageNumber() > 2) {
                holder.tv_news_message_num.setVisibility(View.VISIBLE);
                mDatas.get(position).setIsVisibility(true);
                holder.tv_news_message_num.setText("" + mDatas.get(position).getMessageNumber());
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tv_news_title.setText(mDatas.get(position).getTitle());
        holder.tv_news_timenum.setText(mDatas.get(position).getTimenum());
        holder.tv_news_message.setText(mDatas.get(position).getMessage());
        /**************此处处理平台的未阅读的设置*********************************/
        if (!mDatas.get(position).isVisibility()) {
            mDatas.get(position).setIsVisibility(false);
            holder.tv_news_message_num.setVisibility(View.INVISIBLE);
            holder.tv_news_message_num.setText("" + mDatas.get(position).getMessageNumber());
        } else if (mDatas.get(position).isVisibility()) {
            holder.tv_news_message_num.setVisibility(View.VISIBLE);
            mDatas.get(position).setIsVisibility(true);
            holder.tv_news_message_num.setText("" + mDatas.get(position).getMessageNumber());
        }
        return convertView;
    }

    public final class ViewHolder {
        View convertView;
        public TextView tv_news_title;
        public TextView tv_news_timenum;
        public TextView tv_news_message;
        public TextView tv_news_message_num;
        public ImageView iv_news_portrait;

        /**
         * Registers itself as the view's tag; setTag at creation stores the same object again.
         */
        public ViewHolder(View convertView) {
            this.convertView = convertView;
            convertView.setTag(this);
        }
    }
}

/*
 * Fills one review row per PTReview and reuses inflated rows through a ViewHolder stored as the
 * view tag. A new row is inflated and its five views are looked up once. Later calls take the
 * holder back from the tag and only rebind the name, avatar, stars, content and time.
 */
package com.cyridor.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.model.PTReview;
import com.cyridor.app.utils.LongToDate;
import com.cyridor.app.utils.SetImgUtil;
import com.cyridor.app.widget.StarBar;

import java.util.List;

/**
 * 评价列表：评价人头像和昵称、星级、内容和时间。
 */
public class ReviewAdapter extends BaseAdapter {

    private final Context context;
    private final List<PTReview> reviews;

    public ReviewAdapter(Context context, List<PTReview> reviews) {
        this.context = context;
        this.reviews = reviews;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list never asks getItem or getView for it.
        return reviews == null ? 0 : reviews.size();
    }

    @Override
    public Object getItem(int position) {
        return reviews.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // First use of a row: inflate without attaching to the parent, look up the views once, and
        // keep them in the tag for later reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_review, parent, false);
            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.iv_review_avatar);
            holder.name = (TextView) convertView.findViewById(R.id.tv_review_name);
            holder.rating = (StarBar) convertView.findViewById(R.id.sb_review_rating);
            holder.content = (TextView) convertView.findViewById(R.id.tv_review_content);
            holder.time = (TextView) convertView.findViewById(R.id.tv_review_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        PTReview review = reviews.get(position);
        // Falls back to the buyer field when the name is null or empty; for example, name "" and
        // buyer "b1" shows "b1".
        holder.name.setText(TextUtils.isEmpty(review.getName()) ? review.getBuyer() : review.getName());
        // The else branch sets the default avatar explicitly, so a recycled row never keeps the
        // previous review's picture; the same default resource is also passed to the loader in the
        // remote case.
        if (!TextUtils.isEmpty(review.getAvator())) {
            SetImgUtil.loadImage(context, review.getAvator(), holder.avatar, R.mipmap.my_personal_img_default);
        } else {
            holder.avatar.setImageResource(R.mipmap.my_personal_img_default);
        }
        holder.rating.setStarMark(review.getCreditRating());
        holder.content.setText(review.getDescription());
        holder.time.setText(LongToDate.formatDate(review.getTimestamp()));
        return convertView;
    }

    static class ViewHolder {
        ImageView avatar;
        TextView name;
        StarBar rating;
        TextView content;
        TextView time;
    }
}

/*
 * Binds a list of PTTagReview entries into rows that show the reviewer's avatar, name, review
 * date, star rating and text. Tapping a row's avatar opens MyselfInfoActivity for that review's
 * buyer id. The adapter keeps no state beyond the context and the list given to its constructor.
 */
package com.cyridor.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.personinfo.MyselfInfoActivity;
import com.cyridor.app.model.PTTagReview;
import com.cyridor.app.utils.LongToDateUtil;
import com.cyridor.app.utils.SetImgUtil;
import com.cyridor.app.widget.StarBar;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class UserEvaluateAdapter extends RecyclerView.Adapter<UserEvaluateAdapter.MyViewHolder> {

    /**
     * The empty initial list is always replaced by the constructor argument, which is kept by
     * reference.
     */
    ArrayList<PTTagReview> tagReviews = new ArrayList<>();

    Context context;


    public UserEvaluateAdapter(Context context, ArrayList<PTTagReview> tagReviews) {
        this.context = context;
        this.tagReviews = tagReviews;
    }

    @Override
    public UserEvaluateAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.join_man_evaluate_item,parent,false);
        UserEvaluateAdapter.MyViewHolder myViewHolder = new UserEvaluateAdapter.MyViewHolder(view);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(final UserEvaluateAdapter.MyViewHolder holder, final int position) {

        // The avatar is loaded from a non-empty URL, otherwise the default is shown.
        if(tagReviews.get(position).getLogo_url() != null && !"".equals(tagReviews.get(position).getLogo_url())) {
            SetImgUtil.loadImage(context, tagReviews.get(position).getLogo_url(), holder.logo, R.mipmap.my_personal_img_default);
        }else{
            holder.logo.setImageResource(R.mipmap.my_personal_img_default);
        }
        // Without a nickname, the review's seller value is shown as the name.
        if(tagReviews.get(position).getNickname() != null && !"".equals(tagReviews.get(position).getNickname())) {
            holder.nickname.setText(tagReviews.get(position).getNickname());
        }else{
            holder.nickname.setText(tagReviews.get(position).getSeller());
        }

        // The review time is shown as month-day only; the year and the time of day are dropped.
        holder.timeText.setText(LongToDateUtil.formatDate(tagReviews.get(position).getTime(),"MM-dd"));
        holder.introduceText.setText(tagReviews.get(position).getIntroduce());

        // The rating_sorce value goes to the star bar unchanged.
        holder.ratingBar.setStarMark(tagReviews.get(position).getRating_sorce());

        // Captures the bind-time position; the profile opened uses the buyer field, while the name
        // fallback above uses the seller field.
        holder.logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(context,MyselfInfoActivity.class);
                intent.putExtra("userId",tagReviews.get(position).getBuyer());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return tagReviews.size();
    }


    /**
     * Looks up the row's views once per inflated layout so that binding only sets their content.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder{

        CircleImageView logo;
        TextView nickname;
        TextView timeText;
        StarBar ratingBar;
        TextView introduceText;

        public MyViewHolder(View itemView) {
            super(itemView);
            logo = (CircleImageView) itemView.findViewById(R.id.join_man_evaluate_item_logo);
            nickname = (TextView) itemView.findViewById(R.id.join_man_evaluate_item_nickname);
            timeText = (TextView) itemView.findViewById(R.id.join_man_evaluate_item_time);
            ratingBar = (StarBar) itemView.findViewById(R.id.join_man_evaluate_item_rb);
            introduceText = (TextView) itemView.findViewById(R.id.join_man_pj_item_msg);
        }
    }

}

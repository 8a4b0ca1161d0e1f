/*
 * Lists Contacter search results in a ListView, showing each contact's avatar, name, job and an
 * action whose look depends on the contact's relation value. getView reuses recycled rows and
 * refills every field from the list entry at the given position. It also attaches a click handler
 * to the action. For relation -1 or 2 the handler calls HubUser follow; on success it updates the
 * relation in memory and through ContacterDao, then refreshes the list. For relation 3 it opens
 * ChatActivity. The row whose user id matches the signed-in hub user's name hides the action.
 */
package com.cyridor.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.R;
import com.cyridor.app.activity.message.ChatActivity;
import com.cyridor.app.bean.Contacter;
import com.cyridor.app.db.ContacterDao;
import com.cyridor.app.utils.SetImgUtil;
import com.cyridor.app.utils.ToastUtil;

import java.util.List;

public class SearchAdapter extends BaseAdapter {
    Context mContext;
    /**
     * Backing list shared with the caller. getCount, getItem and getView read it by position, and
     * the follow callback changes its elements in place.
     */
    List<Contacter> friendBeen;
    /**
     * Text colors of the option label as inflated from the layout. They are captured once, from
     * the first newly inflated row, before any row recolors it. Rows recycled from the relation 1
     * state can then be reset to the layout color.
     */
    private ColorStateList defaultOptionColors;

    public SearchAdapter(Context context, List<Contacter> result) {
        mContext = context;
        friendBeen = result;
    }

    @Override
    public int getCount() {
        return friendBeen.size();
    }

    @Override
    public Object getItem(int position) {
        return friendBeen.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the adapter gives no per-item ids.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflate only when the ListView offers no recycled row. A recycled row still holds the
        // previous contact's state, so every view below is set again on each call.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.expendlist_item, parent, false);
            if (defaultOptionColors == null)
                defaultOptionColors = ((TextView) convertView
                        .findViewById(R.id.tv_contact_option)).getTextColors();
        }
        RoundedImageView iv_user_icon = (RoundedImageView) convertView
                .findViewById(R.id.iv_user_icon);
        TextView tv_contact_username = (TextView) convertView
                .findViewById(R.id.tv_contact_username);
        TextView tv_person_job = (TextView) convertView
                .findViewById(R.id.tv_person_job);
        ImageView iv_contact_relation = (ImageView) convertView
                .findViewById(R.id.iv_contact_relation);
        TextView tv_contact_option = (TextView) convertView
                .findViewById(R.id.tv_contact_option);
        LinearLayout ll_contact_option = (LinearLayout) convertView
                .findViewById(R.id.ll_contact_option);
        // Compares the current hub user's name with the contact's user id. INVISIBLE rather than
        // GONE keeps the row the same width and layout as the others.
        if (HubUser.current().getName().equals(friendBeen.get(position).getUserId()))
            ll_contact_option.setVisibility(View.INVISIBLE);
        else
            ll_contact_option.setVisibility(View.VISIBLE);
        tv_contact_username.setText(friendBeen.get(position).getUserName());
        tv_person_job.setText(friendBeen.get(position).getUserJob());
        final int relation = friendBeen.get(position).getRelation();
        String photo = friendBeen.get(position).getUserImg();
        int sex = friendBeen.get(position).getGender();
        // With no photo URL, a bundled default is chosen by gender: 0 selects the women image and
        // any other value the men image.
        if(photo == null || photo.isEmpty()) {
            if(sex == 0)
                iv_user_icon.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.default_women_img));
            else
                iv_user_icon.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.default_men_img));
        } else {
            SetImgUtil.displayImage(mContext, photo, iv_user_icon, R.mipmap.my_personal_img_default ); // 设置图片
        }
        // The relation picks icon, label and color: -1 or 2 offers follow, 1 shows already
        // followed in the sub-text color, and any other value offers contact. Each branch sets the
        // color explicitly because the TextView may come from a recycled row.
        if (relation == -1 || relation == 2) {
            iv_contact_relation.setImageDrawable(mContext.getResources()
                    .getDrawable(R.mipmap.icon_guanzhu));
            tv_contact_option.setText(mContext.getString(R.string.add_follow));
            tv_contact_option.setTextColor(defaultOptionColors);
        } else if (relation == 1) {
            iv_contact_relation.setImageDrawable(mContext.getResources()
                    .getDrawable(R.mipmap.icon_have_followed));
            tv_contact_option.setText(mContext.getString(R.string.have_followed));
            tv_contact_option.setTextColor(mContext.getResources().getColor(R.color.sub_text_color));
        } else {
            iv_contact_relation.setImageDrawable(mContext.getResources()
                    .getDrawable(R.mipmap.icon_lianxita));
            tv_contact_option.setText(mContext.getString(R.string.contact_user));
            tv_contact_option.setTextColor(defaultOptionColors);
        }
        // A new listener is set on every bind so it captures this call's position and relation.
        // Only -1, 2 and 3 lead to an action; relation 1 or any other value does nothing on click.
        ll_contact_option.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (relation == -1 || relation == 2) {
                    HubUser.withUserName(friendBeen.get(position).getUserId()).follow(
                            new HubHandler<HubUser>() {
                                @Override
                                public void handle(HubResult<HubUser> result) {
                                    // On success the same Contacter held in the list is updated:
                                    // -1 becomes 1 and 2 becomes 3. It is then saved through
                                    // ContacterDao, and the list is redrawn so the row shows its
                                    // new icon and action.
                                    if (result.isSuccess()) {
                                        Contacter contacter = friendBeen.get(position);
                                        if(relation == -1)
                                            contacter.setRelation(1);
                                        else contacter.setRelation(3);
                                        ContacterDao.getInstance(mContext).save(contacter);
                                        ToastUtil.show(mContext,"关注成功");
                                        notifyDataSetChanged();
                                    }else
                                        ToastUtil.show(mContext,"关注失败，请稍后重试");
                                }
                            });
                }
                // Relation is a captured final value, so it cannot change between the two checks
                // and at most one branch runs per click.
                if (relation == 3) {
                    Intent intent = new Intent(mContext, ChatActivity.class);
                    intent.putExtra("userId", friendBeen.get(position).getUserId());
                    intent.putExtra("username", friendBeen.get(position).getUserName());
                    intent.putExtra("useravator", friendBeen.get(position).getUserImg());
                    // NEW_TASK lets startActivity work when mContext is not an Activity context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            }

        });
        return convertView;
    }
}

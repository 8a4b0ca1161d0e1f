/*
 * Renders a list of image references as circular avatars, one per entry, and passes each non-empty
 * string to SetImgUtil with a default image.
 */
package com.cyridor.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyridor.app.R;
import com.cyridor.app.utils.SetImgUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * 描述:选择联系人
 * 类型:RecyclerViewAdapter
 */
public class AlertSelectContactsAdapter extends RecyclerView.Adapter {

    /**
     * The initial empty list is replaced in the constructor, so the adapter reads the caller's
     * list directly.
     */
    private ArrayList<String> items = new ArrayList<>();
    private Context context;

    public AlertSelectContactsAdapter(Context context, ArrayList<String> items) {
        this.context = context;
        this.items = items;
    }

    public MyViewHolder createHolder(ViewGroup viewGroup, int i) {
        // Inflated against the parent but not attached, so the RecyclerView adds it and the
        // parent's layout params apply.
        View view = LayoutInflater.from(context).inflate(R.layout.act_select_contacts_2_item, viewGroup, false);
        return new MyViewHolder(view);
    }

    public void bindHolder(MyViewHolder myViewHolder, int position) {
        // A null or empty entry loads nothing and shows the default image.
        // Items have no click handling.
        if (items.get(position) != null && !"".equals(items.get(position))) {
            SetImgUtil.loadImageWithDefault(context, items.get(position), myViewHolder.logoImage, R.mipmap.my_personal_img_default);
        } else {
            myViewHolder.logoImage.setImageResource(R.mipmap.my_personal_img_default);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindHolder((MyViewHolder) viewHolder, i);
    }

    @Override
    public int getItemCount() {
        // The count includes null or empty strings, and each of them still gets a row showing the
        // default image.
        return items.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView logoImage;

        public MyViewHolder(View itemView) {
            super(itemView);
            logoImage = (CircleImageView) itemView.findViewById(R.id.act_select_contacts_2_item_logo);
        }
    }
}

/*
 * Adapts a list of contact groups to a sliding list whose rows each pair a front view with a
 * right-hand back view holding stick and delete buttons. getView reuses row views through a
 * ViewHolder kept in the view's tag and rebuilds every field on each call. The row checkbox is
 * ticked only for the row whose position equals FragmentPubConditionFriend.selectedIndex. A group
 * with more than one contact shows up to four initial circles, and a group with one or no contacts
 * shows a single logo. Both kinds of row list the member names.
 */
package com.cyridor.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.fragment.FragmentPubConditionFriend;
import com.cyridor.app.model.PTContactsGroup;
import com.cyridor.app.utils.SetImgUtil;
import com.cyridor.app.widget.SlideBaseAdapter;
import com.cyridor.app.widget.SlideListView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * Row data is read directly from arr by position, so the caller's list and this adapter share the
 * same instance.
 */
public class GroupListAdapter extends SlideBaseAdapter {

    private Context context;
    private ArrayList<PTContactsGroup> arr;
    OnDelOrStickClickListener listener;

    public GroupListAdapter(Context context, ArrayList<PTContactsGroup> data) {
        super(context);
        this.context = context;
        this.arr = data;
    }

    @Override
    public SlideListView.SlideMode getSlideModeInPosition(int position) {
        // Every row slides the same way, so the right back view is the only hidden side any row
        // exposes.
        return SlideListView.SlideMode.RIGHT;
    }

    @Override
    public int getFrontViewId(int position) {
        return R.layout.condition_friend_item;
    }

    @Override
    public int getLeftBackViewId(int position) {
        // Returns 0 instead of a layout id, because the RIGHT slide mode never shows a left side.
        return 0;
    }

    @Override
    public int getRightBackViewId(int position) {
        return R.layout.row_right_back_view;
    }

    @Override
    public int getCount() {
        // arr must be non-null, and its size is the row count.
        return arr.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The row position also serves as its id.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // Child views are looked up only when a view is first created, and the holder is stored in
        // the tag so recycled views skip findViewById.
        if (view == null) {
            view = createConvertView(position);
            holder = new ViewHolder();
            holder.stickButton = (Button) view.findViewById(R.id.btn_stick);
            holder.deleteButton = (Button) view.findViewById(R.id.btn_delete);

            holder.contactsLayout = (LinearLayout) view.findViewById(R.id.condition_friend_item_4_ll);
            holder.text1 = (TextView) view.findViewById(R.id.condition_friend_item_t1);
            holder.text2 = (TextView) view.findViewById(R.id.condition_friend_item_t2);
            holder.text3 = (TextView) view.findViewById(R.id.condition_friend_item_t3);
            holder.text4 = (TextView) view.findViewById(R.id.condition_friend_item_t4);
            holder.logo = (CircleImageView) view.findViewById(R.id.condition_friend_item_logo);
            holder.name = (TextView) view.findViewById(R.id.condition_friend_item_name);
            holder.people = (TextView) view.findViewById(R.id.condition_friend_item_people);

            holder.checkBox = (CheckBox) view.findViewById(R.id.condition_friend_item_checkbox);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // findViewById returns null when the id is absent from the created view, so each button is
        // wired only if it was found.
        if (holder.stickButton != null) {
            holder.stickButton.setText("编辑");
            // A new listener is attached on every bind so the captured position matches the row
            // the recycled view now shows. The listener field must be set through
            // setOnDelOrStickClickListener before any tap.
            holder.stickButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onEditClick(v,position);
                }
            });
        }
        if (holder.deleteButton != null) {
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDeleteClick(v, position);
                }
            });
        }
        // Both branches set the checkbox state because a recycled view may still carry the
        // previous row's tick.
        if (position == FragmentPubConditionFriend.selectedIndex) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        String strName = "";
        // Groups with two or more contacts use the initials layout. One contact, or none, falls to
        // the logo branch below.
        if (arr.get(position).getContactsList().size() > 1) {
            holder.contactsLayout.setVisibility(View.VISIBLE);
            holder.logo.setVisibility(View.GONE);
            // recycled views may still hold the initials of another group
            holder.text1.setText("");
            holder.text2.setText("");
            holder.text3.setText("");
            holder.text4.setText("");
            if (arr.get(position).getContactsList() != null && arr.get(position).getContactsList().size() > 0) {
                // Each contact with a non-empty nickname puts its first character into the first
                // still-empty circle, and once all four are filled later initials are dropped. For
                // example, nicknames "Ann", empty, "Bob" give text1 "A" and text2 "B".
                for (int i = 0; i < arr.get(position).getContactsList().size(); i++) {
                    if (arr.get(position).getContactsList().get(i).get("nickname") != null && !"".equals(arr.get(position).getContactsList().get(i).get("nickname"))) {
                        if ("".equals(holder.text1.getText().toString())) {
                            holder.text1.setText(arr.get(position).getContactsList().get(i).get("nickname").charAt(0) + "");
                        } else if ("".equals(holder.text2.getText().toString())) {
                            holder.text2.setText(arr.get(position).getContactsList().get(i).get("nickname").charAt(0) + "");
                        } else if ("".equals(holder.text3.getText().toString())) {
                            holder.text3.setText(arr.get(position).getContactsList().get(i).get("nickname").charAt(0) + "");
                        } else if ("".equals(holder.text4.getText().toString())) {
                            holder.text4.setText(arr.get(position).getContactsList().get(i).get("nickname").charAt(0) + "");
                        }
                    }
                    // The people text uses the nickname when it is non-empty and the id otherwise.
                    // A "、" follows every entry except the last, so the example above yields
                    // "Ann、<second id>、Bob".
                    if (arr.get(position).getContactsList().get(i).get("nickname") != null && !"".equals(arr.get(position).getContactsList().get(i).get("nickname"))) {
                        if (i < arr.get(position).getContactsList().size() - 1 ) {
                            strName += arr.get(position).getContactsList().get(i).get("nickname") + "、";
                        } else {
                            strName += arr.get(position).getContactsList().get(i).get("nickname");
                        }
                    } else {
                        if (i < arr.get(position).getContactsList().size() - 1) {
                            strName += arr.get(position).getContactsList().get(i).get("id") + "、";
                        } else {
                            strName += arr.get(position).getContactsList().get(i).get("id");
                        }
                    }
                }
            }
        } else {
            holder.contactsLayout.setVisibility(View.GONE);
            holder.logo.setVisibility(View.VISIBLE);
            // The default image is set first so that a recycled view never keeps another group's
            // logo when this contact has none.
            holder.logo.setImageResource(R.mipmap.my_personal_img_default);
            // With an empty contact list, strName stays "" and the logo stays the default.
            if (arr.get(position).getContactsList() != null && arr.get(position).getContactsList().size() > 0) {
                if (arr.get(position).getContactsList().get(0).get("logo") != null && !"".equals(arr.get(position).getContactsList().get(0).get("logo"))) {
                    SetImgUtil.loadImage(context, arr.get(position).getContactsList().get(0).get("logo"), holder.logo, R.mipmap.my_personal_img_default);
                }
                if (arr.get(position).getContactsList().get(0).get("nickname") != null && !"".equals(arr.get(position).getContactsList().get(0).get("nickname"))) {
                    strName += arr.get(position).getContactsList().get(0).get("nickname");
                } else {
                    strName += arr.get(position).getContactsList().get(0).get("id");
                }
            }
        }

        // The group title comes from getTag_name, and the member list comes from strName built
        // above.
        holder.name.setText(arr.get(position).getTag_name());
        holder.people.setText(strName);
        return view;
    }

    class ViewHolder {
        private Button stickButton;//置顶
        private Button deleteButton;//删除
        private LinearLayout contactsLayout;//4个小圆圈的布局
        private TextView text1;//小圆圈1
        private TextView text2;//小圆圈2
        private TextView text3;//小圆圈3
        private TextView text4;//小圆圈4
        private CircleImageView logo;//logo
        private TextView name;//组名
        private TextView people;//包含的人员
        private CheckBox checkBox;
    }

    /**
     * The listener passed here receives the edit and delete callbacks. Replacing it affects rows
     * as they are next bound.
     */
    public void setOnDelOrStickClickListener(OnDelOrStickClickListener listener) {
        this.listener = listener;
    }

    /**
     * Both callbacks receive the tapped button and the position of the row it belongs to.
     */
    public interface OnDelOrStickClickListener {
        public void onEditClick(View view, int index);

        public void onDeleteClick(View view, int index);
    }

}

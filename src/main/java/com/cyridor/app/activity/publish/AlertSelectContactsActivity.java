/*
 * Lets the user pick contacts to add to an existing reminder group, or to save as a new labelled
 * group. onCreate reads the group from the intent and builds the views. loadContacts then asks
 * PTContactManager to refresh and, in its callback, merges friends, followers and followings into
 * contacts, drops anyone already in the group and attaches ContactsAdapter. Checked state lives in
 * the static selectedFlags array, indexed in step with contacts. Item clicks and the select-all
 * box both rewrite it and rebuild selectedNames for the horizontal strip. The confirm text
 * broadcasts the enlarged group back, while the save button asks for a label and stores the
 * selection as a new group.
 */
package com.cyridor.app.activity.publish;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.activity.personinfo.MyselfInfoActivity;
import com.cyridor.app.adapter.AlertSelectContactsAdapter;
import com.cyridor.app.bean.Contacter;
import com.cyridor.app.manager.PTContactManager;
import com.cyridor.app.model.PTContactsGroup;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.utils.SetImgUtil;
import com.cyridor.app.widget.PopWindowUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 添加提醒 选择联系人 (与用户相关的人) 选择到组 (多选)
 *
 */

public class AlertSelectContactsActivity extends BaseAcivity implements View.OnClickListener {
    String logTag = "SelectContactsActivity";

    TextView selectTip;         //选择联系人 (提示)

    TextView selectAllText;     //全选
    CheckBox selectAllBox;      //全选按钮

    RecyclerView contactsRecycler;
    RecyclerView selectedRecycler;   //已选的联系人

    private Button saveButton;       //保存
    private TextView titleText;      //界面标题
    private ImageView backButton;    //返回按钮
    private TextView rightText;      //右上角文字

    AlertSelectContactsAdapter selectedAdapter;

    /**
     * Singleton obtained in loadContacts; the refresh callback reads its friend, follower and
     * following maps after the refresh.
     */
    PTContactManager contactManager;

    List<Contacter> contacts = new ArrayList<Contacter>(); //联系人列表
    /**
     * Static, so every instance of this screen shares it. ContactsAdapter's constructor
     * reallocates it to the contact count, so index i refers to contacts.get(i) of the list the
     * adapter was built with. Value 1 means checked and 0 means unchecked.
     */
    static int[] selectedFlags;    //勾选标记

    /**
     * Guard read by the select-all listener. The item click sets it to 1 around setChecked(false),
     * so unticking the box from code keeps the individual flags, then resets it to 0. A user tap
     * on the box sees 0 and clears every flag.
     */
    int selectingAll = 0; // 为1时, 由列表项取消全选框, 不清除勾选标记

    ContactsAdapter contactsAdapter;

    /**
     * Group passed in under the "group" extra. Its contact maps filter out existing members, and
     * on confirm they receive the new selections.
     */
    PTContactsGroup contactsGroup; //传过来的组对象

    /**
     * Holds the avatar values (getUserImg) of the checked contacts, not their names. It is handed
     * to AlertSelectContactsAdapter once and afterwards only cleared and refilled before
     * notifyDataSetChanged.
     */
    ArrayList<String> selectedNames = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is chosen from the global push mode before setContentView so the inflated
        // layout uses it. Mode 1 uses the publish theme; any other value uses the red-packet
        // theme.
        if (TimeApplication.pushMode == 1) {
            setTheme(R.style.theme_publish_pt);
        } else {
            setTheme(R.style.theme_publish_redpacket);
        }

        setContentView(R.layout.act_select_contacts_2);

        // Requires the starting intent to carry extras with a serializable PTContactsGroup under
        // "group". Both loadContacts and the confirm handler dereference it.
        contactsGroup = (PTContactsGroup) getIntent().getExtras().getSerializable("group");

        // Views must exist before loadContacts, because its callback sets the adapter on
        // contactsRecycler.
        initViews();
        loadContacts();
    }

    private void initViews() {
        selectTip = (TextView) findViewById(R.id.act_select_contacts_2_select_tip);
        selectAllText = (TextView) findViewById(R.id.tv_all_select_act_select_contacts);
        selectAllBox = (CheckBox) findViewById(R.id.checkbox_all_act_select_contacts);
        backButton = (ImageView) findViewById(R.id.btn_back);
        titleText = (TextView) findViewById(R.id.title_text);
        rightText = (TextView) findViewById(R.id.publish_title_bar_right_text);

        rightText.setText("确定");
        rightText.setVisibility(View.VISIBLE);
        rightText.setOnClickListener(this);

        backButton.setOnClickListener(this);
        titleText.setText("选择联系人");
        contactsRecycler = (RecyclerView) findViewById(R.id.act_select_contacts_recyclerview);

        saveButton = (Button) findViewById(R.id.btn_act_select_contacts_save);
        saveButton.setOnClickListener(this);

        // The selected strip scrolls horizontally and the contact list scrolls vertically, each
        // with the default item animator.
        selectedRecycler = (RecyclerView) findViewById(R.id.act_select_contacts_2_recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        selectedRecycler.setLayoutManager(layoutManager);
        selectedRecycler.setItemAnimator(new DefaultItemAnimator());

        LinearLayoutManager layoutManager_2 = new LinearLayoutManager(this);
        layoutManager_2.setOrientation(LinearLayoutManager.VERTICAL);
        contactsRecycler.setLayoutManager(layoutManager_2);
        contactsRecycler.setItemAnimator(new DefaultItemAnimator());

        // Fires both for user taps and for setChecked calls from the item click handler. In both
        // cases selectedNames is emptied first and rebuilt from scratch.
        selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                selectedNames.clear();
                if (isChecked) {
                    //设置全选标记
                    for (int i = 0; i < selectedFlags.length; i++) {
                        // Ticking marks every slot of selectedFlags. Before the refresh callback
                        // runs, this is the zero-length array from loadContacts, so nothing is
                        // marked.
                        selectedFlags[i] = 1;
                    }

                    if (contactsAdapter != null) {
                        contactsAdapter.notifyDataSetChanged();
                    }

                    selectAllText.setText("取消全选");

                    // Every contact's avatar goes into the strip (three contacts give three
                    // entries), and the prompt text is swapped for the strip.
                    for (int i = 0; i < contacts.size(); i++) {
                        selectedNames.add(contacts.get(i).getUserImg());
                    }

                    selectTip.setVisibility(View.GONE);
                    selectedRecycler.setVisibility(View.VISIBLE);

                    // The strip adapter is created on first use by whichever of the three paths
                    // reaches it first, and is only notified afterwards.
                    if (selectedAdapter == null) {
                        selectedAdapter = new AlertSelectContactsAdapter(AlertSelectContactsActivity.this, selectedNames);
                        selectedRecycler.setAdapter(selectedAdapter);

                    } else {
                        selectedAdapter.notifyDataSetChanged();
                    }
                } else {
                    //取消全选

                    if (selectingAll == 0) {
                        //清除标记
                        for (int i = 0; i < selectedFlags.length; i++) {
                            // Reached only when selectingAll is 0, meaning the user unticked the
                            // box directly, so every individual tick is dropped too.
                            selectedFlags[i] = 0;
                        }
                        if (contactsAdapter != null) {
                            contactsAdapter.notifyDataSetChanged();
                        }

                        selectAllText.setText("全选");
                    }

                    // Whether or not flags were cleared, the strip is emptied and hidden here.
                    // When this runs from an item click, that handler recounts the flags
                    // afterwards and shows the strip again if anything is still checked.
                    if (selectedNames != null) {
                        selectedNames.clear();
                    }
                    if (selectedAdapter == null) {
                        selectedAdapter = new AlertSelectContactsAdapter(AlertSelectContactsActivity.this, selectedNames);
                        selectedRecycler.setAdapter(selectedAdapter);
                    } else {
                        selectedAdapter.notifyDataSetChanged();
                    }

                    selectTip.setVisibility(View.VISIBLE);
                    selectedRecycler.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Resets the selection state, then starts an asynchronous refresh. All list building and
     * adapter wiring happen inside the callback, so the list stays empty until it reports.
     */
    private void loadContacts() {
        //初始化勾选标记
        if (selectedFlags != null) {
            // Zeroing the old static array affects any earlier instance still holding it, before a
            // fresh array replaces it.
            for (int i = 0; i < selectedFlags.length; i++) {
                selectedFlags[i] = 0;
            }
        }
        if (contacts != null) {
            contacts.clear();
        }
        // contacts has just been cleared, so this allocates a zero-length array; ContactsAdapter's
        // constructor allocates the real one.
        selectedFlags = new int[contacts.size()];

        contactManager = PTContactManager.getInstance();
        contactManager.refreshContactList(new PTContactManager.ActionCallback() {
            @Override
            public void onResult(boolean allSuccess) {
                // Only a full success builds the list. Any failure shows a toast and leaves
                // contactsRecycler without an adapter.
                if (allSuccess) {
                    Map<String, HubUser> friends = contactManager.getFriends();
                    Log.i(logTag, "好友   " + friends);

                    // Friends are appended first, then followers, then followings; this call order
                    // fixes the order of positions in contacts. Friends are added without the null
                    // and size check used for the other two maps, and nothing here removes a
                    // person who appears in several maps.
                    contacts.addAll(friendContacts(friends));

                    Map<String, HubUser> followers = contactManager.getFollowers();      //关注我的人
                    Log.i(logTag, "关注我的人=" + followers);
                    if (followers != null && followers.size() > 0) {
                        contacts.addAll(followerContacts(followers));
                    }

                    Map<String, HubUser> followings = contactManager.getFollowings();     //我关注的人
                    Log.i(logTag, "我关注的人=" + followings);

                    if (followings != null && followings.size() > 0) {
                        contacts.addAll(followingContacts(followings));
                    }

                    List<Contacter> contacts_new = new ArrayList<Contacter>();
                    //过滤已经在组中的联系人
                    for (int i = 0; i < contacts.size(); i++) {
                        boolean flag = true;
                        for (int j = 0; j < contactsGroup.getContactsList().size(); j++) {
                            if (contacts.get(i).getUserId()
                                    .equals(contactsGroup.getContactsList().get(j).get("id"))) {
                                flag = false;
                                break;
                            }
                        }
                        if (flag) {
                            contacts_new.add(contacts.get(i));
                        }
                    }
                    // Refilling the same list object, instead of assigning a new one, keeps the
                    // field that the listeners below read.
                    contacts.clear();
                    contacts.addAll(contacts_new);

                    //适配器
                    contactsAdapter = new ContactsAdapter(AlertSelectContactsActivity.this, contacts);
                    contactsRecycler.setAdapter(contactsAdapter);

                    //列表项监听器
                    contactsAdapter.setOnItemClickListener(new ContactsAdapter.OnRecyclerViewItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            // A click toggles one flag, then rebuilds selectedNames from every
                            // flag rather than adding or removing a single entry.
                            selectedNames.clear();
                            if (selectedFlags[position] == 1) {
                                selectedFlags[position] = 0;
                            } else {
                                selectedFlags[position] = 1;
                            }
                            contactsAdapter.notifyDataSetChanged();

                            //appbar的全选状态和列表项的状态以及选择提示不同步
                            //列表项为非全部选中,但 appbar全选状态为已选中,取消选中
                            if (selectAllBox.isChecked()) {
                                selectingAll = 1;
                                selectAllBox.setChecked(false);
                                selectAllText.setText("全选");
                                selectingAll = 0;
                            }

                            // countSelected decides between the prompt text and the strip; zero
                            // ticks shows the prompt.
                            int countSelected = 0;
                            for (int i = 0; i < selectedFlags.length; i++) {
                                if (selectedFlags[i] == 1) {
                                    selectedNames.add(contacts.get(i).getUserImg());
                                    countSelected++;
                                }
                            }

                            if (countSelected > 0) {
                                selectTip.setVisibility(View.GONE);
                                selectedRecycler.setVisibility(View.VISIBLE);
                            } else {
                                selectTip.setVisibility(View.VISIBLE);
                                selectedRecycler.setVisibility(View.GONE);
                            }

                            if (selectedAdapter == null) {
                                selectedAdapter = new AlertSelectContactsAdapter(AlertSelectContactsActivity.this, selectedNames);
                                selectedRecycler.setAdapter(selectedAdapter);
                            } else {
                                selectedAdapter.notifyDataSetChanged();
                            }
                        }
                    });

                } else {
                    Toast.makeText(TimeApplication.getInstance().getApplicationContext(), "获取好友数据失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    //好友对应的Contacter列表, 资料获取后填入
    final List<Contacter> friendContacts(Map<String, HubUser> map) {

        // Builds one Contacter per non-null user, filled only inside each PTProfile callback. The
        // list is returned right after the loop and holds whichever profiles have been added to it
        // by then.
        final List<Contacter> list = new ArrayList<Contacter>();
        // Iterates a HashMap copy of the manager's map rather than the map itself.
        Map<String, HubUser> copy = new HashMap<String, HubUser>();
        copy.putAll(map);
        for (Iterator<Map.Entry<String, HubUser>> it = copy.entrySet().iterator(); it.hasNext(); ) {
            final Map.Entry<String, HubUser> entry = it.next();
            Log.i(logTag, "Key = " + entry.getKey() + ", Value = " + entry.getValue());
            // Null users are skipped, and a null profile adds nothing, so the result can be
            // shorter than the map.
            if (entry.getValue() != null) {
                PTProfile.getProfile(entry.getValue(), new PTProfile.GetProfileCallback() {

                    @Override
                    public void onProfile(PTProfile profile) {
                        if (profile != null) {
                            Log.i(logTag, "profile = " + profile.toString());
                            String avator = profile.getAvator();
                            String name = profile.getNickname();
                            String jobPos = MyselfInfoActivity.joinJobPositions(profile.getJobPosition());

                            Contacter person = new Contacter();
                            // The map key, not any profile field, becomes the user id that the
                            // filter compares with the group's "id" values.
                            person.setUserId(entry.getKey());
                            person.setUserName(name);
                            person.setUserJob(jobPos);
                            person.setUserImg(avator);
                            Log.i(logTag, "person = " + person.toString());
                            if (list != null) {
                                list.add(person);
                            }
                        }
                    }
                });
            }
        }
        return list;
    }

    //关注我的人对应的Contacter列表
    private List<Contacter> followerContacts(Map<String, HubUser> map) {
        // Same construction as friendContacts, but it iterates the given map directly and passes
        // every value to PTProfile.getProfile without a null check. The caller invokes it only for
        // a non-null, non-empty map.
        final List<Contacter> list = new ArrayList<Contacter>();
        for (Iterator<Map.Entry<String, HubUser>> it = map.entrySet().iterator(); it.hasNext(); ) {
            final Map.Entry<String, HubUser> entry = it.next();
            Log.i(logTag, "Key = " + entry.getKey() + ", Value = " + entry.getValue());
            PTProfile.getProfile(entry.getValue(), new PTProfile.GetProfileCallback() {

                @Override
                public void onProfile(PTProfile profile) {
                    if (profile != null) {
                        Log.i(logTag, "profile = " + profile.toString());
                        String avator = profile.getAvator();
                        String name = profile.getNickname();
                        String jobPos = MyselfInfoActivity.joinJobPositions(profile.getJobPosition());

                        Contacter person = new Contacter();
                        person.setUserId(entry.getKey());
                        person.setUserName(name);
                        person.setUserJob(jobPos);
                        person.setUserImg(avator);
                        Log.i(logTag, "person = " + person.toString());
                        if (list != null) {
                            list.add(person);
                        }
                    }
                }
            });
        }
        return list;
    }


    //我关注的人对应的Contacter列表
    final List<Contacter> followingContacts(final Map<String, HubUser> map) {

        // Mirrors followerContacts for the users this account follows; a profile that comes back
        // null is left out of the list.
        final List<Contacter> list = new ArrayList<Contacter>();
        for (Iterator<Map.Entry<String, HubUser>> it = map.entrySet().iterator(); it.hasNext(); ) {
            final Map.Entry<String, HubUser> entry = it.next();
            Log.i(logTag, "Key = " + entry.getKey() + ", Value = " + entry.getValue());
            PTProfile.getProfile(entry.getValue(), new PTProfile.GetProfileCallback() {

                @Override
                public void onProfile(PTProfile profile) {
                    if (profile != null) {
                        Log.i(logTag, "profile = " + profile.toString());
                        String avator = profile.getAvator();
                        String name = profile.getNickname();
                        String jobPos = MyselfInfoActivity.joinJobPositions(profile.getJobPosition());

                        Contacter person = new Contacter();
                        person.setUserId(entry.getKey());
                        person.setUserName(name);
                        person.setUserImg(avator);
                        person.setUserJob(jobPos);
                        Log.i(logTag, "person = " + person.toString());
                        if (list != null) {
                            list.add(person);
                        }
                    }
                }
            });
        }

        return list;
    }


    /**
     * Binds each contact to a row with avatar, name, job and a checkbox. The checkbox state comes
     * from the outer selectedFlags array rather than from the row itself.
     */
    static class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.MyViewHolder> {
        private Context context;
        private List<Contacter> contacts;

        public ContactsAdapter(Context context, List<Contacter> contacts) {
            super();
            this.contacts = contacts;
            this.context = context;
            // Reallocating the static flags here resets every selection to 0 and ties the array
            // length to this adapter's list size.
            selectedFlags = new int[contacts.size()];
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            bindItemView(holder, position);
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        public MyViewHolder createItemView(ViewGroup parent, final int viewType) {

            View view = LayoutInflater.from(context).inflate(R.layout.select_contacts_item, parent, false);

            // Clicks report the position stored in the view's tag. bindItemView refreshes that tag
            // on every bind because recycled views move between positions.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(view, (Integer) view.getTag());
                    }
                }
            });

            return new MyViewHolder(view);
        }

        public void bindItemView(final MyViewHolder holder, final int position) {
            // Positions at or beyond the list size are left untouched.
            if (position < contacts.size()) {
                // An avatar load is issued only when the value is non-null and non-empty, with the
                // default image as placeholder.
                if (contacts.get(position).getUserImg() != null && !"".equals(contacts.get(position).getUserImg())) {
                    SetImgUtil.loadImage(context, contacts.get(position).getUserImg(), holder.logoView, R.mipmap.my_personal_img_default);
                }
                holder.nameView.setText(contacts.get(position).getUserName());
                holder.positionView.setText(contacts.get(position).getUserJob());

                holder.itemView.setTag(position);
                // Checkbox state is set on both branches, so a recycled row never keeps a tick
                // from its previous position.
                if (selectedFlags[position] == 1) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
            }
        }

        @Override
        public int getItemCount() {
            return contacts.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            private CircleImageView logoView;
            private TextView nameView;
            private TextView positionView;
            private CheckBox checkBox;

            public MyViewHolder(View view) {
                super(view);
                logoView = (CircleImageView) view.findViewById(R.id.select_contacts_item_logo);
                nameView = (TextView) view.findViewById(R.id.select_contacts_item_name);
                positionView = (TextView) view.findViewById(R.id.select_contacts_item_position);
                checkBox = (CheckBox) view.findViewById(R.id.select_contacts_item_checkbox);
            }
        }

        /**
         * RecyclerView项的点击事件
         */
        public interface OnRecyclerViewItemClickListener {
            void onItemClick(View view, int pos);//项单击
        }

        /**
         * Null until setOnItemClickListener is called; clicks before then are ignored.
         */
        OnRecyclerViewItemClickListener itemClickListener;

        public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
            itemClickListener = listener;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.btn_back:
                finish();
                break;

            case R.id.btn_act_select_contacts_save:
                // 输入标签名后保存为新组, selectedFlags 值为1的就是选中的人
                PopWindowUtil.showCenterPop(getWindow().getDecorView().getRootView(), "标签名",
                        "输入标签名称2~16位", "取消",
                        "确定", 2, new PopWindowUtil.OnCenterClickListener() {
                            @Override
                            public void onOkClickText(String text) {
                                // Only the text callback acts: the entered label goes to
                                // saveGroup, which rejects an empty one. The plain OK and cancel
                                // callbacks do nothing.
                                saveGroup(text);
                            }

                            @Override
                            public void onOkClick() {

                            }

                            @Override
                            public void onCancelClick() {

                            }
                        }
                );

                break;
            case R.id.publish_title_bar_right_text:
                Intent intent = new Intent();
                intent.setAction("AlertGroupActivity_refresh");
                // Selected contacts are appended to the group's existing list under the keys id,
                // nickname and logo. For example, a group of two plus one ticked contact is sent
                // with three entries.
                ArrayList<Map<String, String>> _contactsList = contactsGroup.getContactsList();
                for (int i = 0; i < selectedFlags.length; i++) {
                    if (selectedFlags[i] == 1) {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("id", contacts.get(i).getUserId());
                        map.put("nickname", contacts.get(i).getUserName());
                        map.put("logo", contacts.get(i).getUserImg());

                        _contactsList.add(map);
                    }
                }
                contactsGroup.setContactsList(_contactsList);
                // The enlarged group travels in the broadcast under "group" before the screen
                // closes; nothing is saved here.
                intent.putExtra("group", contactsGroup);
                sendBroadcast(intent);
                finish();
                break;
            default:
                break;
        }
    }


    private void saveGroup(String text) {
        // An empty label stops here with a toast and keeps the screen open.
        if (text.isEmpty()) {
            Toast.makeText(getApplicationContext(), "请填写名称", Toast.LENGTH_SHORT).show();
        } else {
            PTContactsGroup group = new PTContactsGroup();
            group.setTag_name(text);
            // A new group is built from scratch with the keys id, name and logo, independent of
            // contactsGroup.
            ArrayList<Map<String, String>> contactsList = new ArrayList<>();
            for (int i = 0; i < selectedFlags.length; i++) {
                if (selectedFlags[i] == 1) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("id", contacts.get(i).getUserId());
                    map.put("name", contacts.get(i).getUserName());
                    map.put("logo", contacts.get(i).getUserImg());

                    contactsList.add(map);
                }
            }
            group.setContactsList(contactsList);
            group.save(new PTContactsGroup.SaveCallback() {
                @Override
                public void onResult(boolean allSuccess) {
                    // On success a refresh broadcast is sent and the screen closes. On failure
                    // only a toast is shown and the screen stays open.
                    if (allSuccess) {
                        Toast.makeText(getApplicationContext(), "保存成功", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.setAction("FragmentPubConditionFriend_action_refresh");
                        sendBroadcast(intent);
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
}

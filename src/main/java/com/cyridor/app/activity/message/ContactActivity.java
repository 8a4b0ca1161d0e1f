/*
 * Shows the user's contacts in three groups in a pinned-header expandable list. Tapping a contact
 * either opens that contact's profile or, in choose mode, returns the contact to the caller.
 * Contacts reload on every onResume and whenever an ACTION_CONTACT_UPDATE broadcast arrives.
 * loadContacts reads the groups from ContacterDao by relation 1, 2 and 3 when local contacts
 * exist; otherwise it fetches them through ContactListBean, saves each one, and hands the lists to
 * the adapter. The click handler resolves taps against groups, so groups must stay in the
 * adapter's order.
 */
package com.cyridor.app.activity.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.activity.personinfo.MyselfInfoActivity;
import com.cyridor.app.adapter.PinnedHeaderExpandableAdapter;
import com.cyridor.app.bean.Contacter;
import com.cyridor.app.db.ContacterDao;
import com.cyridor.app.model.ContactListBean;
import com.cyridor.app.widget.PinnedHeaderExpandableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人Activity
 */

public class ContactActivity extends BaseAcivity {
    /**
     * Boolean extra. When it is true, the search icon is hidden and a tapped contact is returned
     * to the caller instead of opening a profile.
     */
    public static final String EXTRA_CHOOSE_PERSON = "contactactivity_choose_person";
    /**
     * Broadcast action that makes an open instance reload its contacts.
     */
    public static final String ACTION_CONTACT_UPDATE = "CONTACT_ACTIVITY_UPDATE";

    private PinnedHeaderExpandableListView listView;
    /**
     * Group lists for relations 1, 2 and 3. loadContacts replaces them with DAO results.
     */
    List<Contacter> groupOne = new ArrayList<>();
    List<Contacter> groupTwo = new ArrayList<>();
    List<Contacter> groupThree = new ArrayList<>();

    PinnedHeaderExpandableAdapter adapter;
    List<List<Contacter>> groups;
    private UpdateBroadCast updateReceiver;
    /**
     * The launching intent, reused as the result intent in choose mode, so the caller's own extras
     * come back together with the chosen contact.
     */
    Intent intent;
    boolean chooseMode;
    private ImageView searchImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.theme_publish_pt);
        setContentView(R.layout.act_contact);
        initViews();
        // initList needs listView and searchImage, so it runs after initViews.
        initList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs after onCreate, so the first load happens here rather than in
        // initList.
        loadContacts();
    }

    private void initList() {
        intent = getIntent();
        chooseMode = intent.getBooleanExtra(EXTRA_CHOOSE_PERSON, false);
        if (chooseMode) {
            searchImage.setVisibility(View.INVISIBLE);
        }
        updateReceiver = new UpdateBroadCast();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CONTACT_UPDATE);
        // Registered here and unregistered in onDestroy, one of each per instance.
        this.registerReceiver(updateReceiver, filter);
        groups = new ArrayList<>();
        // 三个分组
        groups.add(0, groupOne);
        groups.add(1, groupTwo);
        groups.add(2, groupThree);
        listView.setHeaderView(getLayoutInflater().inflate(R.layout.expendlist_group_head, listView, false));
        adapter = new PinnedHeaderExpandableAdapter(groups, getApplicationContext(), listView, chooseMode);
        listView.setAdapter(adapter);
        //默认展开第三组
        listView.expandGroup(2);

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView arg0, View arg1, int clickGroupPos, int clickChildPos, long arg4) {
                String otherName = "";
                String useravator = "";
                String userId = "";
                if (groups != null) {
                    // The group and child positions index straight into groups, so they only match
                    // when groups holds what the adapter displays.
                    userId = groups.get(clickGroupPos).get(clickChildPos).getUserId();
                    otherName = groups.get(clickGroupPos).get(clickChildPos).getUserName();
                    useravator = groups.get(clickGroupPos).get(clickChildPos).getUserImg();


                }


                if (!chooseMode) {

                    Intent intent = new Intent(ContactActivity.this, MyselfInfoActivity.class);
                    intent.putExtra("userId", userId);
                    startActivity(intent);
                } else {
                    // Adds userId, useravator and username to the launching intent and returns it
                    // as the RESULT_OK result.
                    ContactActivity.this.intent.putExtra("userId", userId);
                    ContactActivity.this.intent.putExtra("useravator", useravator);
                    ContactActivity.this.intent.putExtra("username", otherName);
                    setResult(RESULT_OK, ContactActivity.this.intent);
                    ContactActivity.this.finish();
                }

                // Returning false leaves the click unconsumed.
                return false;
            }
        });
    }

    private void loadContacts() {
        // The remote load runs only while the local store has no contacts; once it has saved them,
        // later reloads read the DAO.
        if (!ContacterDao.getInstance(getApplicationContext()).hasContacts()) {
            ContactListBean.loadContacts(new ContactListBean.ContactListCallback() {
                @Override
                public void onContactsLoaded(List<List<Contacter>> contacts) {
                    ContacterDao dao = ContacterDao.getInstance(TimeApplication.getInstance().getApplicationContext());
                    for (int i = 0; i < contacts.size(); i++) {
                        int size = contacts.get(i).size();
                        for (int x = 0; x < size; x++) {
                            dao.save(contacts.get(i).get(x));
                        }
                    }
                    // groups now points to the loaded lists, so child clicks resolve against the
                    // same data the adapter was given.
                    groups = contacts;
                    if (adapter != null) {
                        adapter.setContacters(contacts);
                    }
                }
            });
        } else {
            ContacterDao dao = ContacterDao.getInstance(getApplicationContext());
            groupOne = dao.listByRelation(1);
            groupTwo = dao.listByRelation(2);
            groupThree = dao.listByRelation(3);

            // groups is cleared and refilled in place rather than replaced, so it holds exactly
            // three entries after every reload; the adapter is then asked to redraw.
            if (groups.size() > 0) {
                groups.clear();
            }
            groups.add(0, groupOne);
            groups.add(1, groupTwo);
            groups.add(2, groupThree);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    private void initViews() {
        // 标题
        ImageView backImg = (ImageView) findViewById(R.id.btn_back);
        searchImage = (ImageView) findViewById(R.id.publish_title_bar_right_img);
        searchImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.mipmap.icon_contact_search, null));
        searchImage.setVisibility(View.VISIBLE);
        TextView titleTextView = (TextView) findViewById(R.id.title_text);

        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleTextView.setText(getResources().getString(R.string.contact));

        listView = (PinnedHeaderExpandableListView) findViewById(R.id.explistview);
        searchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ContactActivity.this, SearchPersonActivity.class);
                startActivity(intent);
            }
        });
    }

    private class UpdateBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // Reloads with the same local-or-remote choice that onResume uses.
            loadContacts();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initList.
        unregisterReceiver(this.updateReceiver);
    }
}

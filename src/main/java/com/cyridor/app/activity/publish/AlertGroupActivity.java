/*
 * Edits one contact group received as a serialized extra: its name goes into an edit box and its
 * members' display names fill a list. Adding members starts another screen; this screen updates
 * only when a refresh broadcast delivers a new group object. The receiver is registered in
 * onCreate and unregistered in onDestroy. Saving checks the name, writes it onto the group and
 * calls its asynchronous save, closing only when the callback reports success.
 */
package com.cyridor.app.activity.publish;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.model.PTContactsGroup;
import com.cyridor.app.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Map;

/**
 * 修改联系人分组：组名、成员（经 AlertSelectContactsActivity 添加），保存后通知好友页刷新。
 */
public class AlertGroupActivity extends BaseAcivity implements View.OnClickListener {

    /**
     * Replaced wholesale by the copy in each refresh broadcast; save writes the edit-box name onto
     * whichever copy is held at that moment.
     */
    private PTContactsGroup group;
    private EditText nameEdit;
    private ArrayAdapter<String> memberAdapter;
    /**
     * Backing list of memberAdapter; showMembers clears and refills it in place so the adapter
     * keeps the same list reference.
     */
    private final ArrayList<String> memberNames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_alert_group);
        // The "group" extra must be present: without extras or with a null group, this line or the
        // next throws.
        group = (PTContactsGroup) getIntent().getExtras().getSerializable("group");
        ((TextView) findViewById(R.id.title_text)).setText(R.string.alert_group_title);
        ((ImageView) findViewById(R.id.btn_back)).setOnClickListener(this);
        nameEdit = (EditText) findViewById(R.id.et_alert_group_name);
        nameEdit.setText(group.getTag_name());
        memberAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, memberNames);
        ((ListView) findViewById(R.id.lv_alert_group_members)).setAdapter(memberAdapter);
        ((Button) findViewById(R.id.btn_alert_group_add)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_alert_group_save)).setOnClickListener(this);
        // Must run after memberAdapter is created, because showMembers notifies it.
        showMembers();
        // Listens for "AlertGroupActivity_refresh" intents carrying an updated "group" extra.
        registerReceiver(refreshReceiver, new IntentFilter("AlertGroupActivity_refresh"));
    }

    private void showMembers() {
        memberNames.clear();
        for (Map<String, String> member : group.getContactsList()) {
            // Prefers the "nickname" entry and falls back to "name", which may itself be null.
            memberNames.add(member.get("nickname") != null ? member.get("nickname") : member.get("name"));
        }
        memberAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_alert_group_add:
                // Started without expecting a result, so members change here only through the
                // refresh broadcast.
                Intent intent = new Intent(this, AlertSelectContactsActivity.class);
                intent.putExtra("group", group);
                startActivity(intent);
                break;
            case R.id.btn_alert_group_save:
                String name = nameEdit.getText().toString().trim();
                // The text is trimmed first, so a name of only spaces counts as empty and nothing
                // is saved.
                if (name.isEmpty()) {
                    ToastUtil.show(getApplicationContext(), "请填写名称");
                    return;
                }
                // The name is set before the save call, so this object keeps the new name even if
                // the save fails.
                group.setTag_name(name);
                group.save(new PTContactsGroup.SaveCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            // On success the friend list is asked to reload and the screen closes;
                            // on failure it stays open so the user can retry.
                            sendBroadcast(new Intent("FragmentPubConditionFriend_action_refresh"));
                            finish();
                        } else {
                            ToastUtil.show(getApplicationContext(), "保存失败");
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast's group replaces the current one entirely; text already typed in the
            // name box is left as is.
            group = (PTContactsGroup) intent.getSerializableExtra("group");
            showMembers();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(refreshReceiver);
    }
}

/*
 * Lists stored friend invitations and lets the user jump to friend search or to adding a friend.
 * Opening the screen also resets the unread count of the new-friends entry in the shared contact
 * list.
 */
package com.cyridor.app.fx;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.activity.BaseActivity;
import com.cyridor.app.activity.FriendSearchActivity;
import com.cyridor.app.activity.myself.AddFriendActivity;
import com.cyridor.app.db.InviteMessgeDao;
import com.cyridor.app.domain.InviteMessage;
import com.cyridor.app.domain.User;
import com.cyridor.app.fx.others.NewFriendsAdapter;

import java.util.List;

public class NewFriendsActivity extends BaseActivity {

	private ListView listView;
	NewFriendsAdapter adapter;
	InviteMessgeDao dao;
	List<InviteMessage> msgs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newfriendsmsg);
		listView = (ListView) findViewById(R.id.listview);
		TextView et_search = (TextView) findViewById(R.id.et_search);
		TextView tv_add = (TextView) findViewById(R.id.tv_add);
		et_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(NewFriendsActivity.this,FriendSearchActivity.class));
			}
		});
		tv_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(NewFriendsActivity.this,AddFriendActivity.class));
			}
		});
		dao = new InviteMessgeDao(this);
		//设置adapter
		msgs = dao.getMessagesList();
		adapter = new NewFriendsAdapter(this, msgs);
		listView.setAdapter(adapter);
				
		// 清空item响铃数目
		User user = (User) DemoApplication.getInstance().getContactList().get("item_new_friends");
		if (user != null) {
			if (user.getUnreadMsgCount() != 0)
				user.setUnreadMsgCount(0);
		}

	}

 

	/**
	 * 返回
	 */
	@Override
	public void back(View view) {
		finish();
	}

}

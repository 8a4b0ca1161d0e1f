/*
 * Lets the user pick recipients from their friends, followers and followed users, and then either
 * hand them back to the publish screen or save them as a named contact group. Once the contact
 * manager refreshes, each user's profile becomes a Contacter, and the three groups are appended in
 * that order to one list shown by ContactsAdapter. Selection lives in the static selectedFlags
 * array, which uses the same index as that list. The select-all box, row clicks, the adapter's
 * binding and both output paths all read or write this array. The confirm text broadcasts the
 * chosen ids and names and closes pending activities, while the save button asks for a tag name
 * and stores a PTContactsGroup.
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
import com.cyridor.app.bean.Contacter;
import com.cyridor.app.manager.PTContactManager;
import com.cyridor.app.model.PTContactsGroup;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.utils.DialogUtils;
import com.cyridor.app.utils.SetImgUtil;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.widget.PopWindowUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发布任务时 选择联系人 页面
 */
public class SelectContactsActivity extends BaseAcivity implements View.OnClickListener{
	String TAG="SelectContactsActivity";
	TextView selectAllText,selectedCountText;
	CheckBox selectAllCheckBox;
	private ImageView backButton;
	private TextView titleText,rightText;
	/**
	 * One entry per contact, at the same index as in contacters: 1 means selected and 0 means not.
	 * It is static so the static adapter can read it. The adapter constructor replaces it with a
	 * zeroed array sized to the list it is given, so the adapter must be created after contacters
	 * is filled.
	 */
	static int[] selectedFlags;
	RecyclerView recyclerView;
	private Button saveButton;
	ContactsAdapter adapter;
	PTContactManager contactManager;
	/**
	 * Holds friends, then followers, then followings, in the order loadContacts appends them. The
	 * adapter keeps this same list object, so positions in it are the indexes used for
	 * selectedFlags.
	 */
	List<Contacter> contacters=new ArrayList<Contacter>();
	
	// 单项点击取消全选时置为true，避免清空所有已选项
	boolean ignoreCheckChange=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme depends on the application-wide push mode: 1 picks the task-publish theme, and
		// any other value picks the red-packet theme.
		if (TimeApplication.pushMode == 1) {
			setTheme(R.style.theme_publish_pt);
		} else {
			setTheme(R.style.theme_publish_redpacket);
		}
		setContentView(R.layout.act_select_contacts);
		initViews();
		loadContacts();
	}
	
	private void initViews(){
		selectAllText=(TextView)findViewById(R.id.tv_all_select_act_select_contacts);
		selectAllCheckBox=(CheckBox)findViewById(R.id.checkbox_all_act_select_contacts);
		selectedCountText=(TextView)findViewById(R.id.tv_num_act_select_contacts);
		backButton=(ImageView)findViewById(R.id.btn_back);
		titleText=(TextView)findViewById(R.id.title_text);
		rightText =(TextView)findViewById(R.id.publish_title_bar_right_text);
		rightText.setText("确定");
		rightText.setVisibility(View.VISIBLE);
		rightText.setOnClickListener(this);
		backButton.setOnClickListener(this);
		titleText.setText("选择联系人");
		recyclerView=(RecyclerView)findViewById(R.id.act_select_contacts_recyclerview);
		saveButton=(Button)findViewById(R.id.btn_act_select_contacts_save);
		saveButton.setOnClickListener(this);
		LinearLayoutManager layoutManager=new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		// Checking marks every contact and shows the full count, e.g. 7 contacts gives "7人".
		// Unchecking clears every flag unless the uncheck came from a row click, which sets
		// ignoreCheckChange so the other selections survive. Nothing happens before selectedFlags
		// exists.
		selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(selectedFlags!=null){
					if(isChecked){
						for(int i=0;i<selectedFlags.length;i++){
							selectedFlags[i]=1;
						}
						if(adapter!=null){
							adapter.notifyDataSetChanged();
						}
						selectAllText.setText("取消全选");
						selectedCountText.setText(selectedFlags.length+"人");
					}else{
						if(!ignoreCheckChange){
							for(int i=0;i<selectedFlags.length;i++){
								selectedFlags[i]=0;
							}
							if(adapter!=null){
								adapter.notifyDataSetChanged();
							}
							selectAllText.setText("全选");
							selectedCountText.setText("0人");
						}
					}
				}
			}
		});
	}
	
	/**
	 * Resets the selection and the contact list, then asks PTContactManager to refresh and builds
	 * the list and adapter in its callback. On failure a toast is shown and no adapter is set, so
	 * the list stays empty.
	 */
	private void loadContacts(){
		if(selectedFlags!=null){
			for(int i=0;i<selectedFlags.length;i++){
				selectedFlags[i]=0;
			}
		}
		if(contacters!=null){
			contacters.clear();
		}else{
			contacters=new ArrayList<Contacter>();
		}
		// The list was just cleared, so this gives a zero-length array until the adapter
		// constructor resizes it.
		selectedFlags=new int[contacters.size()];
		contactManager=PTContactManager.getInstance();
			contactManager.refreshContactList(new PTContactManager.ActionCallback() {
				@Override
				public void onResult(boolean result) {
					if (result) {
						//好友
						Map<String, HubUser> friends=contactManager.getFriends();
						Log.i(TAG, "好友   "+friends);
						// A user found in more than one of the three maps is added once per map.
						contacters.addAll(buildFriendContacters(friends));
						//关注我的人
						Map<String, HubUser> followers=contactManager.getFollowers();
						Log.i(TAG, "关注我的人="+followers);
						if(followers!=null && followers.size()>0){
							contacters.addAll(buildFollowerContacters(followers));
						}
						//我关注的人
						Map<String, HubUser> followings = contactManager.getFollowings();
						Log.i(TAG, "我关注的人="+followings);
						if(followings!=null && followings.size()>0){
							contacters.addAll(buildFollowingContacters(followings));
						}
						// The adapter is created only after all three groups were appended,
						// because its constructor sizes selectedFlags from contacters.size() at
						// this point.
						adapter=new ContactsAdapter(SelectContactsActivity.this, contacters);
						recyclerView.setAdapter(adapter);
						adapter.setOnItemClickListener(new ContactsAdapter.OnRecyclerViewItemClickListener() {
							@Override
							public void onItemClick(View view, int position) {
								// Toggles the tapped row. Example: three contacts are all selected
								// via select-all, and tapping row 1 gives [1,0,1]. The select-all
								// box is then unchecked with ignoreCheckChange set, so its
								// listener leaves the flags alone, and the recount below shows
								// "2人".
								if(selectedFlags[position]==1){
									selectedFlags[position]=0;
								}else{
									selectedFlags[position]=1;
								}
								adapter.notifyDataSetChanged();
								if(selectAllCheckBox.isChecked()){
									// Must be set before setChecked(false), because that call runs
									// the checked-change listener immediately.
									ignoreCheckChange=true;
									selectAllCheckBox.setChecked(false);
									selectAllText.setText("全选");
									ignoreCheckChange=false;
								}
								int selectedCount=0;
								for(int i=0;i<selectedFlags.length;i++){
									if(selectedFlags[i]==1){
										selectedCount++;
									}
								}
								selectedCountText.setText(selectedCount+"人");
							}
						});
					} else {
						Toast.makeText(TimeApplication.getInstance().getApplicationContext(),"获取好友数据失败",Toast.LENGTH_SHORT).show();
					}
				}
			});
	}
	// 好友的联系人信息
	final List<Contacter> buildFriendContacters(Map<String, HubUser> friends) {
		// Builds one Contacter per friend whose HubUser is non-null. The map key becomes the user
		// id, and the profile supplies the nickname, the avatar and the job positions joined by
		// MyselfInfoActivity.joinJobPositions. Entries are added from inside the getProfile
		// callback and skipped when the profile is null, so the returned list holds only contacts
		// whose callback has run.
		final List<Contacter> list = new ArrayList<>();
		// The friends are first copied into a HashMap, so the order of this list follows HashMap
		// iteration rather than the order of the given map.
		Map<String, HubUser> map = new HashMap<String, HubUser>();
		map.putAll(friends);
		for (final Map.Entry<String, HubUser> entry : map.entrySet()) {
			Log.i(TAG, "Key = " + entry.getKey() + ", Value = " + entry.getValue());
			if(entry.getValue()!=null){
				// 获取用户资料
				PTProfile.getProfile(entry.getValue(), new PTProfile.GetProfileCallback() {
					@Override
					public void onProfile(PTProfile profile) {
						if (null != profile) {
							Log.i(TAG, "profile = " + profile.toString());
							String avator = profile.getAvator();
							String userName = profile.getNickname();
							List<String> positions = profile.getJobPosition();
							String position = MyselfInfoActivity.joinJobPositions(positions);
							// 再封装为自己的联系人
							Contacter person = new Contacter();
							person.setUserId(entry.getKey());
							person.setUserName(userName);
							person.setUserJob(position);
							person.setUserImg(avator);
							Log.i(TAG, "person = " + person.toString());
							if (null != list) {
								list.add(person);
							}
						}
					}
				});
			}
		}
		return list;
	}
	// 关注我的人的联系人信息
	private List<Contacter> buildFollowerContacters(Map<String, HubUser> followers) {
		// Same mapping as for friends, but it iterates the followers map directly, so that map's
		// iteration order is kept.
		final List<Contacter> list = new ArrayList<>();
		for (final Map.Entry<String, HubUser> entry : followers.entrySet()) {
			Log.i(TAG, "Key = " + entry.getKey() + ", Value = " + entry.getValue());
			if(entry.getValue()!=null) {
				// 获取用户资料
				PTProfile.getProfile(entry.getValue(), new PTProfile.GetProfileCallback() {
					@Override
					public void onProfile(PTProfile profile) {
						if (null != profile) {
							Log.i(TAG, "profile = " + profile.toString());
							String avator = profile.getAvator();
							String userName = profile.getNickname();
							List<String> positions = profile.getJobPosition();
							String position = MyselfInfoActivity.joinJobPositions(positions);
							// 再封装为自己的联系人
							Contacter person = new Contacter();
							person.setUserId(entry.getKey());
							person.setUserName(userName);
							person.setUserJob(position);
							person.setUserImg(avator);
							Log.i(TAG, "person = " + person.toString());
							if (null != list) {
								list.add(person);
							}
						}

					}
				});
			}
		}
		return list;
	}
	
	// 我关注的人的联系人信息
	final List<Contacter> buildFollowingContacters(Map<String, HubUser> followings) {
		// Same mapping again for the users the current user follows. The setters are called in a
		// different order, which gives the same result.
		final List<Contacter> list = new ArrayList<>();
		for (final Map.Entry<String, HubUser> entry : followings.entrySet()) {
			Log.i(TAG, "Key = " + entry.getKey() + ", Value = " + entry.getValue());
			if(entry.getValue()!=null) {
				// 获取用户资料
				PTProfile.getProfile(entry.getValue(), new PTProfile.GetProfileCallback() {
					@Override
					public void onProfile(PTProfile profile) {
						if (null != profile) {
							Log.i(TAG, "profile = " + profile.toString());
							String avator = profile.getAvator();
							String userName = profile.getNickname();
							List<String> positions = profile.getJobPosition();
							String position = MyselfInfoActivity.joinJobPositions(positions);
							// 再封装为自己的联系人
							Contacter person = new Contacter();
							person.setUserId(entry.getKey());
							person.setUserName(userName);
							person.setUserImg(avator);
							person.setUserJob(position);
							Log.i(TAG, "person = " + person.toString());
							if (null != list) {
								list.add(person);
							}
						}

					}
				});
			}
		}
		return list;
	}
	
	@Override
	public void onClick(View v) {
		// Back closes the page, the save button opens the tag-name dialog, and the title-bar text
		// returns the selection to the publish page.
		switch(v.getId()){
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_act_select_contacts_save:
					// Only onOkClickText acts, and it receives the typed tag name. Cancel and the
					// plain OK callback do nothing.
					PopWindowUtil.showCenterPop(getWindow().getDecorView().getRootView(), "标签名",
							"输入标签名称2~16位", "取消", "确定", 2,
							new PopWindowUtil.OnCenterClickListener() {
								@Override
								public void onCancelClick() {
								}

								@Override
								public void onOkClick() {
								}

								@Override
								public void onOkClickText(String text) {
									// 保存标签
									saveContactsGroup(text);
								}
							});
			break;
		case R.id.publish_title_bar_right_text:
			//进入发布页
			Intent intent_bundle = new Intent();
			// The receiver is matched by this action string, and flag 5 is sent along with it.
			intent_bundle.setAction("PublishTaskPosiActivity_action_tag");
			intent_bundle.putExtra("flag", 5);
			List<String> ids = new ArrayList<String>();
			List<String> names = new ArrayList<String>();
			// Collects the ids and names of flagged rows in list order. The null check covers a
			// click before any contacts have loaded.
			for (int i = 0; selectedFlags != null && i < selectedFlags.length; i++) {
				if (selectedFlags[i] == 1) {
					ids.add(contacters.get(i).getUserId());
					names.add(contacters.get(i).getUserName());
				}
			}
			// With nothing selected, the page stays open and no broadcast is sent.
			if (names.size() == 0) {
				ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(), "还没有选择好友");
				return;
			}
			// The cast holds because ids was created as an ArrayList.
			intent_bundle.putStringArrayListExtra("user", (ArrayList<String>) ids);
			// Joins the names with the Chinese enumeration comma, e.g. [A, B, C] becomes "A、B、C".
			// The last name gets no separator.
			String str = "";
			for (int i = 0; i < names.size(); i++) {
				if (i == names.size() - 1) {
					str = str + names.get(i);
				} else {
					str = str + names.get(i) + "、";
				}
			}
			intent_bundle.putExtra("name", str);

			sendBroadcast(intent_bundle);
			// After the broadcast, every activity in the application's pendingActivities list is
			// finished, then this one.
			for (int i = 0; i < TimeApplication.getInstance().pendingActivities.size(); i++) {
				TimeApplication.getInstance().pendingActivities.get(i).finish();
			}
			finish();
			break;
		}
	}
	
	/**
	 * Saves the flagged contacts as a named group. The loading dialog is shown first, so every
	 * exit path below dismisses it: the empty-name return and both branches of the save callback.
	 */
	private void saveContactsGroup(String text) {
		// 开始保存
		DialogUtils.showLoadingDialog(SelectContactsActivity.this, "保存标签中...");

		String tagName = text;
		if (tagName.isEmpty()) {
			Toast.makeText(getApplicationContext(), "请填写名称", Toast.LENGTH_SHORT).show();
			DialogUtils.dismissLoadingDialog();
			return;
		}
		PTContactsGroup contactsGroup = new PTContactsGroup();
		contactsGroup.setTag_name(tagName);
		List<Map<String, String>> contactsList = new ArrayList<>();
		// Each selected contact becomes a map with the keys id, name and logo, taken from the same
		// index of contacters.
		for (int i = 0; selectedFlags != null && i < selectedFlags.length; i++) {
			if (selectedFlags[i] == 1) {
				Map<String, String> map = new HashMap<>();
				map.put("id", contacters.get(i).getUserId());
				map.put("name", contacters.get(i).getUserName());
				map.put("logo", contacters.get(i).getUserImg());
				contactsList.add(map);
			}
		}
		contactsGroup.setContactsList(contactsList);
		// On success a broadcast with the refresh action is sent and the page closes. On failure
		// the page stays open so the user can try again.
		contactsGroup.save(new PTContactsGroup.SaveCallback() {
			@Override
			public void onResult(boolean result) {
				if (result) {
					// 完成保存
					Toast.makeText(getApplicationContext(), "保存成功", Toast.LENGTH_SHORT).show();
					DialogUtils.dismissLoadingDialog();
					Intent intent=new Intent();
					intent.setAction("FragmentPubConditionFriend_action_refresh");
					sendBroadcast(intent);
					finish();
				} else {
					// 保存失败
					Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
					// 停止弹框
					DialogUtils.dismissLoadingDialog();
				}
			}
		});
	}
	
	/**
	 * Shows one row per contact with avatar, name, job and a checkbox. Clicks are reported by
	 * position through itemClickListener, and the checkbox state is set from selectedFlags on
	 * every bind.
	 */
	static class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.MyViewHolder> {
		private List<Contacter> contacters;
		private Context context;
		
		public ContactsAdapter(Context context,List<Contacter> contacters){
			this.contacters=contacters;
			this.context=context;
			// Replaces the shared static array with a zeroed one, so creating an adapter discards
			// any earlier selection.
			SelectContactsActivity.selectedFlags=new int[contacters.size()];
		}

		
		@Override
		public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(context).inflate(R.layout.select_contacts_item, parent, false);
			// The listener is attached once per created view and reads the position from the
			// view's tag. onBindViewHolder sets that tag on each bind, so a recycled view reports
			// its current row.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (itemClickListener != null) {
						itemClickListener.onItemClick(v, (Integer) v.getTag());
					}
				}
			});
			MyViewHolder myViewHolder=new MyViewHolder(view);
			return myViewHolder;
		}

		
		@Override
		public void onBindViewHolder(MyViewHolder holder, int position) {
			// Positions at or beyond the list size are left unbound.
			if(position<contacters.size()){
				// An image is requested only for a non-null, non-empty URL, with the default
				// personal image as placeholder.
				if(contacters.get(position).getUserImg()!=null && !"".equals(contacters.get(position).getUserImg())){
					SetImgUtil.loadImage(context, contacters.get(position).getUserImg(), holder.logoImage,
							R.mipmap.my_personal_img_default);
				}
				holder.nameText.setText(contacters.get(position).getUserName());
				holder.positionText.setText(contacters.get(position).getUserJob());
				holder.itemView.setTag(Integer.valueOf(position));
				// Rebinding is how selection changes become visible: row clicks and select-all
				// call notifyDataSetChanged, which runs this again for the rows on screen.
				if(selectedFlags[position]==1){
					holder.checkBox.setChecked(true);
				}else{
					holder.checkBox.setChecked(false);
				}
			}
		}

		
		@Override
		public int getItemCount() {
			// Reads the live list shared with the activity, so later additions to contacters are
			// counted after the next notify.
			return contacters.size();
		}
		
		public class MyViewHolder extends RecyclerView.ViewHolder{
			private CircleImageView logoImage;
			private TextView nameText,positionText;
			private CheckBox checkBox;
						
			public MyViewHolder(View view) {
				super(view);
				logoImage=(CircleImageView)view.findViewById(R.id.select_contacts_item_logo);
				nameText=(TextView)view.findViewById(R.id.select_contacts_item_name);
				positionText=(TextView)view.findViewById(R.id.select_contacts_item_position);
				checkBox=(CheckBox)view.findViewById(R.id.select_contacts_item_checkbox);
			}
			
		}
		
		/**
		 * Set by the activity after the adapter is attached. The null check in the row listener
		 * ignores clicks that come before that.
		 */
		OnRecyclerViewItemClickListener itemClickListener;
	    
	    public void setOnItemClickListener(OnRecyclerViewItemClickListener itemClickListener) {  
	        this.itemClickListener = itemClickListener;  
	    }  
	    
	    /**
	     * Receives the clicked row view and the position bound to it.
	     */
	    public static interface OnRecyclerViewItemClickListener {  
	        void onItemClick(View view , int position);  
	    }
		
	}

}

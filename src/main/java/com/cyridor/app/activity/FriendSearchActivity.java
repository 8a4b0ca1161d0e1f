/*
 * Looks up other users by phone number and lists each match with its nickname, relation icon and
 * avatar, on top of a merged follower/following contact list built at start-up. init reads the
 * current user name, merges followers and followings into one map and turns each entry into a
 * FriendBean through PTProfile callbacks. A text watcher keeps accountNumber current. A search
 * click shows a waiting overlay, disables the button and queries users by phone, and each profile
 * callback writes into listarray and posts a message code to myHandler. The handler hides the
 * overlay, re-enables the button, and either refreshes the adapter (which shares listarray) or
 * shows a toast.
 */
package com.cyridor.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmeza.baas.android.HubException;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubQuery;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.squareup.picasso.Picasso;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.fx.PersonalDataActivity;
import com.cyridor.app.fx.others.FriendBean;
import com.cyridor.app.manager.PTContactManager;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.utils.pinyin.PinyinUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 朋友搜索
 * 
 */
public class FriendSearchActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "FriendSearchActivity";
	private View root_view;
	private Button btn_search;
	private EditText et_friend_search;
	private ListView listview;
	private SearchAdapter searchAdapter;
	/**
	 * The same list instance is handed to SearchAdapter, so anything written here shows up in the
	 * rows after notifyDataSetChanged.
	 */
	private List<FriendBean> listarray;
	private PTContactManager contactManager; 
	/**
	 * Filled inside PTProfile callbacks, so it holds only the contacts whose profile callbacks
	 * have run and returned a profile.
	 */
	private List<FriendBean> dataList;
	private String mUserName;
	/**
	 * Written per fetched user in the search loop and read back inside that user's profile
	 * callback when it runs.
	 */
	private int relationType =0;
	/**
	 * Trimmed text of the search box, refreshed on every edit and read when the search button is
	 * clicked.
	 */
	private String accountNumber;
	private RelativeLayout rl_listview;
	/**
	 * Overlay shown while a search runs; each handled message code hides it again.
	 */
	private RelativeLayout sip_init_waiting;

	/**
	 * Message codes switched on in myHandler; only their distinctness matters to the code here.
	 */
	protected static final int SEARCHACCOUNTNUMBERSUCCESS = 273;
	protected static final int SEARCHACCOUNTNUMBERISNULL = 274;
	protected static final int SEARCHACCOUNTNUMBERERROR = 275;
	/**
	 * Created on each search click and used only by the failed-query branch.
	 */
	private Message message;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_search);
		init();
	}
	
	/**
	 * Created in a field initializer while the activity is built on the main thread, so
	 * handleMessage runs on the UI thread and background callbacks can safely post view updates
	 * here. Each known code hides the overlay and re-enables the search button.
	 */
	private Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SEARCHACCOUNTNUMBERSUCCESS:
				sip_init_waiting.setVisibility(View.GONE);
				btn_search.setEnabled(true);
				// The adapter reads listarray directly, so this redraws the rows from its current
				// contents.
				searchAdapter.notifyDataSetChanged();
				break;
				
			case SEARCHACCOUNTNUMBERISNULL:
				sip_init_waiting.setVisibility(View.GONE);
				btn_search.setEnabled(true);
				DemoApplication.showToast(FriendSearchActivity.this,getResources().getString(R.string.search_account_number_isnull),true);
				break;
			
			case SEARCHACCOUNTNUMBERERROR:
				sip_init_waiting.setVisibility(View.GONE);
				btn_search.setEnabled(true);
				DemoApplication.showToast(FriendSearchActivity.this,getResources().getString(R.string.search_account_number_error),true);
				break;	
				
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Must run after setContentView because of the findViewById calls. Contacts are loaded before
	 * any view is looked up, since initContacts does not touch views.
	 */
	private void init(){
		HubUser mHubUser = HubUser.current();
		mUserName = mHubUser.getName();
		contactManager = PTContactManager.getInstance();
		initContacts();
		root_view = findViewById(R.id.root_view);
		Button btn_return = (Button) findViewById(R.id.btn_return);
		btn_return.setOnClickListener(this);

		btn_search = (Button) findViewById(R.id.btn_search);
		btn_search.setOnClickListener(this);
		rl_listview = (RelativeLayout) findViewById(R.id.rl_listview);
		sip_init_waiting = (RelativeLayout) findViewById(R.id.sip_init_waiting);
		listview = (ListView) findViewById(R.id.listview);
		listarray = new ArrayList<FriendBean>();
		// The adapter keeps this list reference rather than a copy, which is how later writes to
		// listarray reach the screen.
		searchAdapter = new SearchAdapter(this, listarray);
		listview.setAdapter(searchAdapter);
		
		et_friend_search = (EditText) findViewById(R.id.et_friend_search);
		et_friend_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				
				// Reads the EditText rather than s and trims it, so " 123 " becomes "123" and an
				// input of only spaces becomes empty, which the click handler treats as an error.
				accountNumber = et_friend_search.getText().toString().trim();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				Log.i(TAG, "beforeTextChanged   s:"+s+"   start: "+start+" count: "+count);
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
	}

	/**
	 * Rebuilds listarray from dataList with the entries whose name contains the text,
	 * case-sensitively. For example, "li" matches "lily" and "ali". A null or empty name leaves
	 * the list empty. The refresh is posted 100 ms later as a success message.
	 */
	private void Search(String name) {
		if(listarray != null && listarray.size()>0){
			listarray.clear();
		}
		if(name != null && name.length()>0){
			if(dataList.size()>0){
				for(int i =0; i < dataList.size(); i++){
					FriendBean people = dataList.get(i);
					if(people.getName().contains(name)){
						listarray.add(people);
					}
				}
			}
		}
		myHandler.sendEmptyMessageDelayed(SEARCHACCOUNTNUMBERSUCCESS, 100);
	}
	
	/**
	 * Followings are added to the map returned by getFollowers only for keys it lacks, so when a
	 * user is both follower and following, the follower entry wins. The merged map then feeds
	 * getFriendData.
	 */
	private void initContacts() {
		//获取粉丝和关注的人
		Map<String, HubUser> peoples =  contactManager.getFollowers();
		Map<String, HubUser> followings = contactManager.getFollowings();
		for (Map.Entry<String, HubUser> following : followings.entrySet()) {  
			if(!peoples.containsKey(following.getKey())){
				peoples.put(following.getKey(), following.getValue());
			}
		}
		
		dataList = getFriendData(peoples);	
	}
	
	
	
	/**
	 * Copies the map into a new HashMap, then requests a profile for each user. The list is
	 * returned straight away and is filled as the callbacks run. A null profile adds nothing for
	 * that user.
	 */
	private List<FriendBean> getFriendData(Map<String, HubUser> followerList) {
		List<FriendBean> listarray = new ArrayList<FriendBean>();
		Map<String, HubUser> followers = new HashMap<String, HubUser>();
		followers.putAll(followerList);
		/*** 遍历所有的用户*/
		for (Map.Entry<String, HubUser> following : followers.entrySet()) {
			Log.i(TAG, "Key = " + following.getKey() + ", Value = "
					+ following.getValue());
			PTProfile.getProfile(following.getValue(),  new PTProfile.GetProfileCallback() {
				@Override
				public void onProfile(PTProfile profile) {
					if (null != profile) {
						Log.i(TAG, "profile = " + profile.toString());
						String avatorUrl = profile.getAvator();
						String nickName = profile.getNickname();
						double distance = profile.getDistance();
						// 如果姓名的第一个为中文，系统转化成汉语拼音,并获取到第一个
						String pinyin = PinyinUtils.getPingYin(nickName);
						String Fpinyin;
						if (pinyin != null && pinyin.length() > 0) {
							// 获取拼音首字母并转成大写
							Fpinyin = pinyin.substring(0, 1).toUpperCase();
						} else {
							Fpinyin = getString(R.string.not_disturb_mode_not_set);
						}

						// 和我的关系
						int relationType = contactManager.RelationThisPerson(following.getKey());
						FriendBean person = new FriendBean();
						person.setUsername(following.getKey());
						person.setTimeProfle(profile);
						person.setName(nickName);
						person.setDistance(distance);
						person.setPinYin(pinyin);
						person.setRelationType(relationType);
						person.setAvator(avatorUrl);
						// 正则表达式，判断首字母是否是英文字母
						if (Fpinyin.matches("[A-Z]")) {
							person.setFirstPinYin(Fpinyin);
						} else {
							person.setFirstPinYin("#");
						}
						Log.i(TAG, "person = " + person.toString());
						listarray.add(person);
					}
				}

			});
		}
		return listarray;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;
			
		case R.id.btn_search:
			// The overlay goes up and the button is disabled before the request starts, so a
			// second click cannot fire until a handler branch re-enables it.
			sip_init_waiting.setVisibility(View.VISIBLE);
			btn_search.setEnabled(false);
			message = new Message();
			if(accountNumber!= null && accountNumber.length()>0){
				// The typed number is passed as a bound parameter to the phone = ? condition
				// rather than spliced into the text.
				HubQuery.Criteria filter = HubQuery.builder().where("phone = ?").whereParams(accountNumber).criteria();
				HubUser.fetchAll(filter, new HubHandler<List<HubUser>>() {
					@Override
					public void handle(HubResult<List<HubUser>> hubResult) {
						Log.i(TAG, "hubResult="+hubResult.toString());
						if (hubResult.isSuccess()) {
							try {
								// A successful query with a null body is reported like an empty
								// match.
								if(hubResult.get() == null){
									Message message2 = new Message();
									message2.what = SEARCHACCOUNTNUMBERISNULL;
									myHandler.sendMessage(message2);
								}else{
									List<HubUser> userList = hubResult.get();
									if(userList != null && userList.size()>0){
										Log.i(TAG, "userList="+userList.toString() );
										for (final HubUser user : userList) {
											Log.i(TAG, "username="+user.getName());
											//和我的关系
											relationType = contactManager.RelationThisPerson(user.getName());
											PTProfile.getProfile(user,new PTProfile.GetProfileCallback() {

												@Override
												public void onProfile(PTProfile profile) {
													// A missing profile still posts success, so the
													// overlay is hidden and the button re-enabled even
													// though no row is added.
													if (null == profile) {
														myHandler.sendEmptyMessage(SEARCHACCOUNTNUMBERSUCCESS);
														return;
													}
													Log.i(TAG, "profile = "	+ profile.toString());
													String avatorUrl = profile.getAvator();
													String nickName = profile.getNickname();
													
													FriendBean person = new FriendBean();
													person.setUsername(user.getName());
													person.setName(nickName);
													person.setAvator(avatorUrl);
													person.setRelationType(relationType);
													
													if(listarray!=null || listarray.size()>0){
														listarray.clear();
													}
													// The list is emptied before each add, so after
													// every callback the list holds a single person.
													listarray.add(person);
													
													Log.i(TAG, "listarray="+ listarray.toString());
													myHandler.sendEmptyMessage(SEARCHACCOUNTNUMBERSUCCESS);
												}
											});
										}
										
									}else{
										Message message2 = new Message();
										message2.what = SEARCHACCOUNTNUMBERISNULL;
										myHandler.sendMessage(message2);
									}
								}
								
							} catch (HubException e) {
								e.printStackTrace();
							}
						}else{
							// The error goes to the shared hub exception handler, and the user
							// sees the not-found toast.
							DemoApplication.handleHubException(hubResult.error());
							message.what = SEARCHACCOUNTNUMBERISNULL;
							myHandler.sendMessage(message);
						}
					}
				});
							
			}else{
				// Empty input never reaches the server; the error toast is posted straight away.
				myHandler.sendEmptyMessage(SEARCHACCOUNTNUMBERERROR);
			}
			
			
			break;
		}
	}

	/**
	 * 搜索好友的ListView Adapter
	 * 
	 */
	public class SearchAdapter extends BaseAdapter {
		/**
		 * Same list as the activity's listarray.
		 */
		private List<FriendBean> persons;
		private Context mContext;
		private LayoutInflater inflater;

		public SearchAdapter(Context context, List<FriendBean> persons) {
			mContext = context;
			this.persons = persons;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// A null list shows as zero rows rather than failing.
			return persons == null ? 0 : persons.size();
		}

		@Override
		public Object getItem(int position) {
			return persons.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final FriendBean person = persons.get(position);
			// A fresh row is inflated on every call, so the views found below belong only to this
			// person.
			convertView = inflater.inflate(R.layout.searchfriend_list_item,null);
			
			CircleImageView iv_lv_item_head = (CircleImageView) convertView.findViewById(R.id.iv_lv_item_head);
			final ImageView iv_concerned_type = (ImageView) convertView.findViewById(R.id.iv_concerned_type);
			
			TextView tv_first_name = (TextView) convertView.findViewById(R.id.tv_name);
			TextView tv_location = (TextView) convertView.findViewById(R.id.tv_location);
			final RelativeLayout rl_list_option = (RelativeLayout) convertView.findViewById(R.id.rl_list_option);
			
			String name = person.getName();
			//获取输入框的内容
			String search = et_friend_search.getText().toString().trim();    
			//如果搜索的词包含这个，高亮显示昵称
			if(person.getName().contains(search)){
				if (name == null) {
					tv_first_name.setText(null);
				} else if (name.length() > 0) {
					//返回子字符串第一次出现的位置
					int start = name.indexOf(search);
					//搜索的字符串的长度
					int end = search.length();
					SpannableString styledText = new SpannableString(name);
					
					if(start == 0){
						styledText.setSpan(new TextAppearanceSpan(mContext,R.style.stylefirst_name), start, end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						styledText.setSpan(new TextAppearanceSpan(mContext,R.style.stylelast_name), end,name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}else{
						styledText.setSpan(new TextAppearanceSpan(mContext,R.style.stylelast_name), 0,start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						styledText.setSpan(new TextAppearanceSpan(mContext,R.style.stylefirst_name), start,start + end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						styledText.setSpan(new TextAppearanceSpan(mContext,R.style.stylelast_name), start + end,name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					tv_first_name.setText(styledText, TextView.BufferType.SPANNABLE);
				} else {
					tv_first_name.setText("", TextView.BufferType.SPANNABLE);
				}
			}else{
				tv_first_name.setText(person.getName());
			}
			
			
			// Relation values outside the four cases leave the icon as the layout sets it.
			final int mType = person.getRelationType();
			switch (mType) {
			case 1000: //好友
				iv_concerned_type.setImageResource(R.drawable.contacts_mutual_fllow_icon);
				Log.i(TAG, " 和我的关系是：好友");
				break;
			case 1001: //关注的人
				iv_concerned_type.setImageResource(R.drawable.contacts_already_fllow_icon);
				Log.i(TAG, " 和我的关系是：我关注的人");
				break;
			case 1002: //关注我的人
				iv_concerned_type.setImageResource(R.drawable.contacts_add_fllow_icon);
				Log.i(TAG, " 和我的关系是：关注我的人");
				break;
			case 1003: //无关系
				// The current user's own row has no relation, so the icon is hidden instead of
				// offering to follow oneself.
				if(TextUtils.equals(mUserName, person.getUsername())){
					iv_concerned_type.setVisibility(View.GONE);
				}else{
					iv_concerned_type.setImageResource(R.drawable.contacts_add_fllow_icon);
				}
				Log.i(TAG, " 和我的关系是：无关系");
				break;
			}
			// 加载头像
			if (person.getAvator() != null
					&& person.getAvator().length() > 3) {
				Picasso.with(mContext)
						.load(person.getAvator())
						.placeholder(R.drawable.my_login_img_default)
						.error(R.drawable.my_login_img_default)
						.into(iv_lv_item_head);

			} else {
				Picasso.with(mContext)
						.load(R.drawable.my_personal_img_default)
						.into(iv_lv_item_head);
			}
			
			// Opens the current user's own detail screen or another user's detail screen. The
			// profile is passed through PersonalDataActivity's static setter before the activity
			// starts, and the name, nickname and relation go in as extras.
			rl_list_option.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Context context = v.getContext();
					Intent intent; //跳转本人信息细节
					if (mUserName.equals(person.getUsername())) {
						intent = new Intent(context,UserinfoDetails1Activity.class); 
					} else {
						intent = new Intent(context,UserInfoDetails2Activity.class);
					}
						PersonalDataActivity.setStaticProfile(person.getTimeProfle());
						intent.putExtra("user_name", person.getUsername());
						intent.putExtra("nick_name", person.getName());
						if (mType == 1000) {
							intent.putExtra("relation", 1000);	
						} else if (mType == 1001) {// 关注的人
								if (person.isfollow()){
									intent.putExtra("relation", 1000);	
								}else {
									intent.putExtra("relation", 1001);	
								}
									
						} else if (mType == 1002) { // 关注我的人
							if (person.isfollow()){
								intent.putExtra("relation", 1000);	
							}else{
								intent.putExtra("relation", 1002);	
							}
							
						} else {
							intent.putExtra("relation", 1003);
						}
						intent.putExtra("relation", person.getRelationType());
						context.startActivity(intent);
				}
			});
			
			return convertView;
		}

	}

}

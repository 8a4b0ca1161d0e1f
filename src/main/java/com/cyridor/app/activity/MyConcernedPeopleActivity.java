/*
 * Shows the people the user follows as a list sorted by pinyin, which can also run in picker mode.
 * On create, a worker thread reads the followings map from PTContactManager and turns each entry
 * into a FriendBean through a profile lookup. It then posts GUIUPDATEIDENTIFIER to myHandler,
 * which sorts data on the main thread and binds a new SortAdapter. A "CTtime.broadcast.notify"
 * broadcast runs the same load again after a short pause. The fields data and contactManager are
 * written by these worker threads and read by the handler, and the receiver registered in init is
 * unregistered in onDestroy.
 */
package com.cyridor.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.R;
import com.cyridor.app.adapter.SortAdapter;
import com.cyridor.app.fx.others.FriendBean;
import com.cyridor.app.fx.others.PinyinComparator;
import com.cyridor.app.manager.PTContactManager;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.utils.pinyin.PinyinUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MyConcernedPeopleActivity extends SwipeBackAppcompatActivity implements View.OnClickListener,
										 AdapterView.OnItemClickListener {
	
    /**
     * Intent extra key. When it is true, the adapter is put into picker mode with this activity
     * passed to setPickerEnabled.
     */
    public static final String KeyIsPicker = "KeyIsPicker";
    
    private static final String TAG = "MyConcernedPeopleActivity";
	private ListView listView;
	/**
	 * Usernames from the "friend" extra. Any following whose map key is in this list is marked as
	 * followed.
	 */
	private ArrayList<String> friendUserList;
	private SortAdapter sortadapter;
	private RelativeLayout waiting;
	private PTContactManager contactManager;

	//写一个handler处理数据
	protected static final int GUIUPDATEIDENTIFIER = 0x101;
	/**
	 * Shared by the loader threads and myHandler. Each load replaces the whole list, and the
	 * handler then sorts it in place on the main thread.
	 */
	private List<FriendBean> data;
    private boolean isPicker = false;

	/**
	 * Built with the no-argument constructor while the activity is constructed, so messages are
	 * handled on the main thread, where touching the views is allowed.
	 */
	private Handler myHandler = new Handler() {  
	     public void handleMessage(Message msg) {   
	          switch (msg.what) {  
	          case GUIUPDATEIDENTIFIER:  
					// Hides the spinner and builds a new adapter on every update instead of
					// refreshing the old one.
					waiting.setVisibility(View.GONE);
					//按拼音排序
					Collections.sort(data,new PinyinComparator());
					sortadapter = new SortAdapter(MyConcernedPeopleActivity.this,data,101,contactManager);
					sortadapter.setPickerEnabled(isPicker, MyConcernedPeopleActivity.this);
					listView.setAdapter(sortadapter);
					sortadapter.notifyDataSetChanged();
	               break;  
	          }  
	          super.handleMessage(msg);  
	     }  
	       
	};
	
	protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Loads off the main thread because getFollowings and the profile lookups run here. It
			// waits 300 ms before reading.
			new Thread(new Runnable() {
	    		
	    		@Override
	    		public void run() {
                    try {
                        Thread.sleep(300);
                    } catch (Exception e) {
                        // Restores the interrupt flag. The load still goes ahead.
                        Thread.currentThread().interrupt();
                    }
	    			contactManager = PTContactManager.getInstance();
		    		Map<String, HubUser> followings = contactManager.getFollowings();

		    		Log.i(TAG,"broadcastReceiver我关注的人="+followings);
		    		// When there are no followings, data keeps its previous value, so the check
		    		// below redraws the list from the last load.
		    		if(followings!=null && followings.size()>0){
		    			data = getFollowingsData(followings);			    				
		    		}
		    		// Unlike the first load in init, an empty but non-null list still triggers a
		    		// redraw here.
		    		if(data!=null){
						// 发送消息更新GUI界面   
						Message message = new Message();  
						message.what = GUIUPDATEIDENTIFIER;  
						myHandler.sendMessage(message); 
		    		}
	    		}
	    	}).start();
			
	    
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_concerned_people);

        // Read before init, so isPicker is set before any handler message can use it.
        isPicker = getIntent().getBooleanExtra(KeyIsPicker, false);
		init();
	}
	

	/**
	 * 初始化参数
	 */
	private void init(){
		friendUserList = (ArrayList<String>)getIntent().getStringArrayListExtra("friend");
		
				// Registered before the first load starts, so a broadcast that arrives during it
				// starts a second thread that also writes data.
				IntentFilter filter = new IntentFilter ("CTtime.broadcast.notify");
				
				registerReceiver(broadcastReceiver,filter);
		waiting = (RelativeLayout)findViewById(R.id.waiting);
		// Stays visible until the handler runs or the no-followings branch hides it.
		waiting.setVisibility(View.VISIBLE);
	   //返回
	    Button btn_return=(Button)this.findViewById(R.id.btn_return);
		btn_return.setOnClickListener(this);
		//搜索
		Button btn_search=(Button)this.findViewById(R.id.btn_search);
		btn_search.setOnClickListener(this);
		//listview
		listView=(ListView)findViewById(R.id.listview); 

		new Thread(new Runnable() {
    		
    		@Override
    		public void run() {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    Thread.currentThread().interrupt();
                }

    			contactManager = PTContactManager.getInstance();
	    		Map<String, HubUser> followings = contactManager.getFollowings();
	    		Log.i(TAG,"我关注的人="+followings);
	    		if(followings!=null && followings.size()>0){
	    			data = getFollowingsData(followings);			    				
	    		}else{
					// With no followings, only the spinner is hidden. On a first load data is
					// still null, so no update message follows.
					runOnUiThread(new Runnable() {
	    				@Override
	    				public void run() {
	    					waiting.setVisibility(View.GONE);
	    				}
	    			});
	    			
	    		}
	    		// The list is only bound when at least one FriendBean is present.
	    		if(data!=null && data.size()>0){

					// 发送消息更新GUI界面   
					Message message = new Message();  
					message.what = GUIUPDATEIDENTIFIER;  
					myHandler.sendMessage(message); 			    				
	    		}
    		}
    	}).start();

		//设置监听器listview的item事件
		listView.setOnItemClickListener(this);  
	}

	

	@Override
	public void onClick(View v) {
		int  id=v.getId();
		switch(id){
		case R.id.btn_return:
			finish();
			break;
		case R.id.btn_search:
            Intent intent = new Intent();
            intent.setClass(MyConcernedPeopleActivity.this, FriendSearchActivity.class);

            startActivity(intent);
			break;
		}
	}
	/**
	 * 把名称数组转换为带拼音首字母的列表
	 */  
	private List<FriendBean> getData(String[] data) {  
		List<FriendBean> listarray=new ArrayList<FriendBean>();   
		for (int i = 0; i < data.length; i++) {   
			String pinyin = PinyinUtils.getPingYin(data [i]);   
			String Fpinyin = pinyin.substring(0, 1).toUpperCase();   
			FriendBean person = new FriendBean(); 
			person.setName(data [i]);   
			person.setPinYin(pinyin);   
			if (Fpinyin.matches("[A-Z]")){   
				person.setFirstPinYin(Fpinyin.toUpperCase());   
			} else {   
				person.setFirstPinYin("#"); 
			}    
			
			
			listarray.add(person);  
			} 
		return listarray;  
		} 

	
	/**
	 * Each map entry (key is the username) starts a PTProfile.getProfile call. The FriendBean is
	 * built and appended inside the callback, so the returned list gains entries as the callbacks
	 * run.
	 */
	private List<FriendBean> getFollowingsData(Map<String, HubUser> followings) {
    	List<FriendBean> listarray=new ArrayList<FriendBean>(); 
    	for (Map.Entry<String, HubUser> following : followings.entrySet())
    	{
    		Log.i(TAG,"Key = " + following.getKey() + ", Value = " + following.getValue());
    		PTProfile.getProfile(following.getValue(),new PTProfile.GetProfileCallback() {
				
				@Override
				public void onProfile(PTProfile profile) {
					Log.i(TAG,"profile = " + profile.toString());

		    		String avatorUrl = profile.getAvator();
		    		String nickName = profile.getNickname();
		    		double distance = profile.getDistance();
		    		
		    		String pinyin = PinyinUtils.getPingYin(nickName);   
		    		// Null or empty pinyin leaves Fpinyin null, which falls through to the "#"
		    		// section below.
		    		String Fpinyin = null;  
		    		if(pinyin!= null && pinyin.length() > 0){
		    			Fpinyin = pinyin.substring(0, 1).toUpperCase();
		    		}
					FriendBean person = new FriendBean();
					person.setUsername(following.getKey());
					// isfollow is set to true only for usernames in friendUserList. Otherwise it
					// stays at FriendBean's default.
					if(friendUserList!= null && friendUserList.size() > 0){
						if(friendUserList.contains(following.getKey())){
							person.setIsfollow(true);
						}
					}
		    		person.setName(nickName);   
					person.setPinYin(pinyin);   
		    		person.setAvator(avatorUrl);   
		    		person.setDistance(distance);    
					if (Fpinyin != null && Fpinyin.matches("[A-Z]")){   
						person.setFirstPinYin(Fpinyin.toUpperCase());   
					} else {   
						person.setFirstPinYin("#"); 
					}    
					Log.i(TAG,"person = " + person.toString());
					listarray.add(person);  
				}
			});
    		
    	    
    	}
		return listarray;  
		} 

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.i(TAG,"onItemClick   :parent="+parent.toString()+" ,view="+view.getId()+" ,id"+id);

		if(view.equals("ImageView")){
			Toast.makeText(getApplicationContext(), "关注", Toast.LENGTH_SHORT).show();
			
		}
		if(view.equals("CircleImageView")){
			Toast.makeText(getApplicationContext(), "头像", Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	public void onDestroy(){
		// Pairs with the registerReceiver call in init.
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}
}

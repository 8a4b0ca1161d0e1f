/*
 * Lets the user pick up to ten second-level service tags from an expandable list grouped by
 * first-level tag, shows the picks in a horizontal strip, and saves each pick as a PTTimeService.
 * loadData fills groupList and childMap from PTServeTag, leaving out tags the caller passed in the
 * "tag" extra. addService moves an entry from childMap to the front of selectedTags, and a
 * confirmed deletion on a strip item moves it back. Views, adapters and lists are static so
 * addService can reach them without an instance, so each new screen overwrites or clears them.
 */
package com.cyridor.app.activity.myself;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.BaseAcivity;
import com.cyridor.app.adapter.AddServiceAdapter;
import com.cyridor.app.bean.SecondTag;
import com.cyridor.app.fragment.ExpandableListAdapter;
import com.cyridor.app.model.PTServeTag;
import com.cyridor.app.model.PTTimeService;
import com.cyridor.app.model.ServeTags;
import com.cyridor.app.utils.DialogUtils;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.widget.PopWindowUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AddServiceActivity extends BaseAcivity implements View.OnClickListener{

	 private ImageView backButton;
	 private TextView titleView;
	 TextView rightTextView;
	 private RelativeLayout numLayout;
	 
	 static ExpandableListAdapter expandableAdapter;
	 ExpandableListView expandableListView;
	 
	 static RecyclerView serviceRecyclerView;
	 static TextView countView;
	 static TextView emptyTipView;
	 
	 static AddServiceAdapter serviceAdapter;
	 
	 /**
	  * Group rows, each a map with "id" and "tag"; a row's position in this list is the head index
	  * stored on each SecondTag.
	  */
	 static ArrayList<Map<String, String>> groupList = new ArrayList<>();
     /**
      * Child rows per group, keyed by the group's tag name, holding the second-level tags not
      * currently picked; entries move between this map and selectedTags.
      */
     static Map<String, ArrayList<Map<String, String>>> childMap = new HashMap<>();
     /**
      * Current picks, newest first when added through addService, which caps them at ten.
      */
     static ArrayList<SecondTag> selectedTags = new ArrayList<>();
     
     public static int pendingCount = 0;
     /**
      * Broadcast action that closes an open instance through finishReceiver.
      */
     public static String finishAction = "AddServiceActivity_finish";
     
     
     public static ArrayList<String> tagNames = new ArrayList<>();
	 
	 @Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setTheme(R.style.theme_publish_pt);
		setContentView(R.layout.act_add_service);
		
		pendingCount = 0;
		
		// The "tag" extra carries tags already chosen, possibly with a saved _id; a missing value
		// becomes an empty list in initViews.
		selectedTags = (ArrayList<SecondTag>) getIntent().getExtras().getSerializable("tag");
		
		initViews();
		loadData();
		
	    registerReceiver(finishReceiver, new IntentFilter(finishAction));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(finishReceiver);
		// Clears the static references only if they still point at this instance's views, so a
		// newer instance created before this one is destroyed keeps its own.
		if (countView == findViewById(R.id.act_add_service_num_tv)) {
			expandableAdapter = null;
			serviceRecyclerView = null;
			countView = null;
			emptyTipView = null;
			serviceAdapter = null;
		}
		super.onDestroy();
	}
	 
	private void initViews() {
		emptyTipView = (TextView) findViewById(R.id.act_add_service_weiTJ_tip);
		
		backButton = (ImageView) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.title_text);
		titleView.setText("添加服务");
		rightTextView = (TextView) findViewById(R.id.publish_title_bar_right_text);
		rightTextView.setVisibility(View.VISIBLE);
		rightTextView.setText("完成");
		rightTextView.setOnClickListener(this);
		countView = (TextView) findViewById(R.id.act_add_service_num_tv);
		numLayout = (RelativeLayout) findViewById(R.id.act_add_service_num_rl);
		numLayout.setOnClickListener(this);
		
		serviceRecyclerView = (RecyclerView) findViewById(R.id.act_add_service_recyclerview);
		expandableListView = (ExpandableListView) findViewById(R.id.act_add_service_listview);
		expandableListView.setGroupIndicator(null);
		
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		serviceRecyclerView.setLayoutManager(layoutManager);
		serviceRecyclerView.setItemAnimator(new DefaultItemAnimator());
		if (selectedTags == null) {
			selectedTags = new ArrayList<>();
		}
		// Shows either the empty hint or the strip, depending on whether anything is picked;
		// addService and the delete handler repeat this check after each change.
		if (selectedTags.size() > 0) {
			emptyTipView.setVisibility(View.GONE);
			serviceRecyclerView.setVisibility(View.VISIBLE);
		} else {
			emptyTipView.setVisibility(View.VISIBLE);
			serviceRecyclerView.setVisibility(View.GONE);
		}
		serviceAdapter = new AddServiceAdapter(this, selectedTags);
		serviceRecyclerView.setAdapter(serviceAdapter);
	}
	
	
	private void loadData() {
		// Cleared first because the lists are static and would otherwise still hold the previous
		// screen's groups.
		childMap.clear();
		groupList.clear();

		// 二级标签
		PTServeTag.getSecondservename(new PTServeTag.GetCallback() {

			@Override
			public void onServeTags(ArrayList<PTServeTag> serveTags) {
				if (serveTags != null) {
					Log.i("AddServetagActivity", serveTags + "");
					for (int i = 0; i < serveTags.size(); i++) {
						Map<String, String> groupMap = new HashMap<>();
						groupMap.put("id", serveTags.get(i).getId());
						groupMap.put("tag", serveTags.get(i).getServename());
						groupList.add(groupMap);
						ArrayList<Map<String, String>> childList = new ArrayList<>();
						for (int j = 0; j < serveTags.get(i).getSecondservename().size(); j++) {
							tagNames.add(serveTags.get(i).getSecondservename().get(j).get("tag"));
							// Stays true for a tag that is not among the picks, so it goes into
							// the list; a match instead records its group and child position on
							// the pick, so deletion can return it to the same group.
							boolean isSelected = true;
							for(int k = 0; k < selectedTags.size(); k++) {
								if (serveTags.get(i).getSecondservename().get(j).get("id").equals(selectedTags.get(k).getId())) {
									selectedTags.get(k).setHead(i);
									selectedTags.get(k).setChild(j);
									isSelected = false;
									break;
								}
							}
							if(isSelected) {
								Map<String, String> childMap = new HashMap<>();
								childMap.put("id", serveTags.get(i).getSecondservename().get(j).get("id")); // 二级标签id
								childMap.put("tag", serveTags.get(i).getSecondservename().get(j).get("tag"));
								childList.add(childMap);
							}
						}
						// The last group alone gets an extra entry with a fixed id and the tag 其他.
						if (i == serveTags.size()-1) {
							Map<String, String> childMap = new HashMap<>();
							childMap.put("id", "xxxxxx"); // 二级标签id
							childMap.put("tag", "其他");
							childList.add(childMap);
						}
						// The childMap locals above live only inside their if blocks, so this
						// writes the static field, keyed by group name.
						childMap.put(serveTags.get(i).getServename(), childList);
					}
					expandableAdapter = new ExpandableListAdapter(AddServiceActivity.this, groupList, childMap);
					if(expandableListView != null) {
						expandableListView.setAdapter(expandableAdapter);
						// Opens the first group once the data arrives.
						expandableListView.expandGroup(0);
					}
				}
			}
		});
		
		// Rebinds the strip to a fresh adapter over the same list so the click listener below
		// attaches to the adapter in use.
		serviceAdapter = new AddServiceAdapter(this, selectedTags);
		serviceRecyclerView.setAdapter(serviceAdapter);
		serviceAdapter.setOnItemClickListener(new AddServiceAdapter.OnRecyclerViewItemClickListener() {
			
			@Override
			public void onItemClick(View view, final int position) {
				PopWindowUtil.showCenterPop(countView, "服务", "确认要删除该服务吗？", "取消", "确定", 1, new PopWindowUtil.OnCenterClickListener() {
					
					@Override
					public void onOkClick() {
						// Deletes the stored service by its _id before any local state changes.
						HubDocument.delete("service", selectedTags.get(position).get_id(), new HubHandler<Void>() {
							
							@Override
							public void handle(HubResult<Void> result) {
								// A pick with no _id was never saved, so it is dropped locally
								// whatever the server answers.
								if(result.isSuccess() || selectedTags.get(position).get_id() == null) {
									// Runs only after the groups have loaded, since the pick is
									// appended to the child list of the group at its head index; a
									// pick with head 2 returns to the end of the third group, not
									// to its former position.
									if (serviceAdapter != null && childMap != null && childMap.size() > 0 && groupList != null && groupList.size() > 0) {
										Map<String, String> mapData = new HashMap<String, String>();
										mapData.put("id", selectedTags.get(position).getId());   
										mapData.put("tag", selectedTags.get(position).getName()); 
										childMap.get(groupList.get(selectedTags.get(position).getHead()).get("tag")).add(mapData);
										selectedTags.remove(position);
										serviceAdapter.notifyDataSetChanged();
										expandableAdapter.notifyDataSetChanged();
										countView.setText(selectedTags.size() + "");
										if (selectedTags.size() > 0) {
											emptyTipView.setVisibility(View.GONE);
											serviceRecyclerView.setVisibility(View.VISIBLE);
										} else {
											emptyTipView.setVisibility(View.VISIBLE);
											serviceRecyclerView.setVisibility(View.GONE);
										}
									}
								} else {
									ToastUtil.showToast(AddServiceActivity.this, "删除失败，请重试");
								}
							
							}
						});
					}
					
					@Override
					public void onOkClickText(String Ok_text) {
						
					}
					
					@Override
					public void onCancelClick() {
						
					}
				});
			}
		});
		
		if(countView != null) {
			countView.setText(selectedTags.size() + "");
		}
				
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.publish_title_bar_right_text:
            // Disabled until the save finishes or fails, so repeated taps do not start parallel
            // saves.
            if(selectedTags.size() > 0) {
            	rightTextView.setClickable(false);
                saveServices();
            }else {
	           	ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(), "请选择服务");
	           }
			break;
		default:
			break;
		}
	}

	/**
	 * Lets other components close this screen by sending finishAction; registered in onCreate and
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

    /**
     * Saves one PTTimeService per chosen tag. Tags that arrived with an _id keep it, and each saved
     * tag keeps its new _id, so saving again after a failure updates it instead of adding another.
     */
    private void saveServices(){
       DialogUtils.showLoading(this, "服务保存中...");
       final ArrayList<ServeTags> servetagList = new ArrayList<ServeTags>();
       for(int i = 0; i < selectedTags.size(); i++) {
    	   ServeTags servetand = new ServeTags();
    	   servetand.setTagname(selectedTags.get(i).getName());
    	   servetand.setTag_id(selectedTags.get(i).getId());
    	   servetagList.add(servetand);
	   }
       
       /**
        * 将整个服务标签一起上传
        * 类名：PTTimeService
        */
       final int[] remaining = { servetagList.size() };
       for (int i = 0; i < servetagList.size(); i++) {
            final PTTimeService ptservice = new PTTimeService();
            if (selectedTags.get(i).get_id() != null) {
           	 ptservice.setId(selectedTags.get(i).get_id());
			}
       	    ptservice.setServetags(servetagList.get(i));
        
	    	// Copied into a final so the callback writes the new _id back to the matching pick.
	    	final int num = i;
	    	ptservice.save(new PTTimeService.SaveCallback()
	    	{
	    		@Override
	    		public void onSaved(boolean success)
	    		{
	    			if(success)
	    			{
	    				selectedTags.get(num).set_id(ptservice.getId());
	    				// Only the callback that completes the last outstanding save closes the
	    				// screen and asks MyServiceActivity to refresh, and only when none failed.
	    				if(--remaining[0] == 0)
	    				{
	    					DialogUtils.dismissLoading();
	    				    ToastUtil.showToast(AddServiceActivity.this, "保存成功");
	    					Intent intent = new Intent();
	    		            intent.setAction("MyServiceActivity_refresh");
	    		            sendBroadcast(intent);
	    		            
	    					finish();
	    				}
	    			}
	    			else
	    			{
	    				remaining[0] = -1;
	    				DialogUtils.dismissLoading();
	    				// 允许重复点击
	    				if(rightTextView != null) {
	    					rightTextView.setClickable(true);
	    				}
	    				ToastUtil.showToast(AddServiceActivity.this, "保存失败，请重试");
	    			}
	    		}
	    	});
       }
    }
    
    
    /**
     * Moves child childPos of group headPos to the front of the picks, recording both indexes so a
     * later deletion knows its group. With ten picks already held it only shows a toast. It uses
     * the static adapters and views, so it depends on an instance having run initViews and
     * loadData.
     */
    public static void addService(int headPos, int childPos) {
    	if(selectedTags.size() < 10) {
    		SecondTag secondTag = new SecondTag();                                                              //添加一个标签
    		secondTag.setId(childMap.get(groupList.get(headPos).get("tag")).get(childPos).get("id"));   //获取标签id
    		secondTag.setName(childMap.get(groupList.get(headPos).get("tag")).get(childPos).get("tag"));   //获取标签名
    		secondTag.setHead(headPos);
    		secondTag.setChild(childPos);
		
    		// Removed only after its id and name have been copied into the new SecondTag.
    		childMap.get(groupList.get(headPos).get("tag")).remove(childPos);                           //删除底部所选标签
		
    		selectedTags.add(0, secondTag);
    		expandableAdapter.notifyDataSetChanged();
    		serviceAdapter.notifyDataSetChanged();
		    countView.setText(selectedTags.size() + "");
		   
		    if (selectedTags.size() > 0) {
		    	if(emptyTipView != null && serviceRecyclerView != null) {
		    		emptyTipView.setVisibility(View.GONE);
		    		serviceRecyclerView.setVisibility(View.VISIBLE);
		    	}
			} else {
				if(emptyTipView != null && serviceRecyclerView != null) {
					emptyTipView.setVisibility(View.VISIBLE);
					serviceRecyclerView.setVisibility(View.GONE);
				}
			}
		   
    	} else {
    		ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(), "最多只能添加10个服务");
    	}
    }
  
}

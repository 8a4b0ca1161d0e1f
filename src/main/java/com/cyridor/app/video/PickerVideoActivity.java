/*
 * Shows the videos whose paths arrive in the "VideoPath" intent extra as a grid, lets the user
 * choose one, then preview it or upload it. A background thread loads the thumbnails and
 * durations, and message 1 on messageHandler then builds the adapter and the checkedStates array,
 * so grid clicks and getView rely on that message having run. The current choice lives in
 * selectedPath, previewBitmap, selectedLayout and selectedPosition, which the item click listener
 * updates together. Uploading starts a 30-second timeout on timeoutHandler. Success clears that
 * timeout, broadcasts "video_url" with the local path, public URL and thumbnail bytes, and closes
 * the activity.
 */
package com.cyridor.app.video;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.cyridor.app.R;
import com.cyridor.app.utils.AppUtils;
import com.cyridor.app.utils.GetNatviePic;
import com.cyridor.app.utils.LogUtil;
import com.cyridor.app.utils.LongToDate;
import com.cyridor.app.utils.OSSInitialize;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.utils.UpLoadUtil;

import java.util.ArrayList;
import java.util.List;

public class PickerVideoActivity extends Activity{
	/**
	 * Index-aligned with videoPaths and durations, because the loader thread appends to both lists
	 * in path order.
	 */
	List<Bitmap> thumbnails=new ArrayList<>();//存放缩略图
	/**
	 * One flag per path, created by message 1; the click listener keeps only the chosen position
	 * true, and getView reads it to show or hide the overlay.
	 */
	Boolean[] checkedStates;
	ArrayList<String> videoPaths;//视频路径集合
	List<Integer> durations=new ArrayList<>();
	GridView gridView;
	GridViewAdapter gridAdapter;
	AlertDialog loadingDialog;
	/**
	 * Set by uploadVideo and cancelled by its timeout runnable.
	 */
	OSSAsyncTask uploadTask;
	/**
	 * Listens for "video_url" from this app. This activity sends that action itself after a
	 * successful upload, so any such broadcast, its own included, closes it.
	 */
	private FinishBroad finishReceiver=null;
	String selectedPath;//所选择的视频路径
	/**
	 * Thumbnail of the chosen video, whose bytes are sent with the success broadcast.
	 */
	Bitmap previewBitmap;
	TextView progressText;
	/**
	 * Carries only the upload timeout runnable, so removeCallbacksAndMessages(null) on success
	 * drops just that timeout.
	 */
	MyHandler timeoutHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_picker_video);
		// Must run before loadThumbnails, which shows the loadingDialog created here.
		initViews();
		loadThumbnails();
		IntentFilter filter=new IntentFilter();
		filter.addAction("video_url");
		finishReceiver=new FinishBroad();
		AppUtils.registerAppReceiver(this, finishReceiver, filter);
	}
	private void loadThumbnails() {
		videoPaths=getIntent().getStringArrayListExtra("VideoPath");
		loadingDialog.show();
		//根据视频路径加载视频的缩略图
		new Thread(new Runnable() {
			@Override
			public void run() {
				for(String path:videoPaths){
					Bitmap bitmap=GetNatviePic.getVideoThumbnail(path);
					int duration=GetNatviePic.getVideoDuration(path);//拿到视频长度
					durations.add(duration);
					thumbnails.add(bitmap);
				}
				// Sent once after every path is processed; with an empty list the grid gets zero
				// items and the dialog still closes.
				messageHandler.sendEmptyMessage(1);//加载完成通知UI
			}
		}).start();
		
	}
	Handler messageHandler=new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1://适配数据
				gridAdapter=new GridViewAdapter();
				gridView.setAdapter(gridAdapter);
				// All flags start false, so no overlay shows until the first click.
				checkedStates = new Boolean[videoPaths.size()];
				for(int i=0;i<checkedStates.length;i++){
					checkedStates[i]=false;
				}
				loadingDialog.dismiss();
				break;

			default:
				break;
			}
		};
	};
	/**
	 * One loadingDialog serves both thumbnail loading and upload, and only progressText changes
	 * between the two.
	 */
	private void initViews() {
		timeoutHandler=new MyHandler();
		loadingDialog=new AlertDialog.Builder(this).create();
		View view=LayoutInflater.from(this).inflate(R.layout.dialog_logining, null);
		progressText=(TextView) view.findViewById(R.id.tv_proess);
		progressText.setText(getString(R.string.loading));
		loadingDialog.setView(view);
		ImageButton backButton=(ImageButton) findViewById(R.id.imgbt_pickervideo_back);
		TextView previewText=(TextView) findViewById(R.id.tv_pickervideo_preview);
		TextView finishText=(TextView) findViewById(R.id.tv_pickervideo_finish);
		gridView=(GridView) findViewById(R.id.gv_pickervideo);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PickerVideoActivity.this.finish();
			}
		});
		previewText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(selectedPath!=null){
					Intent intent=new Intent(PickerVideoActivity.this,VideoPreviewActivity.class);
					intent.putExtra("path", selectedPath);
					startActivity(intent);
				}else{
					ToastUtil.showToast(getApplicationContext(), getString(R.string.please_choose_video));
				}
			}
		});
		finishText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(selectedPath!=null){
					progressText.setText(getString(R.string.uploading));
					loadingDialog.show();
					// Takes the text after the last '/', e.g. "/sdcard/DCIM/a.mp4" gives "a.mp4";
					// with no slash, lastIndexOf is -1 and the whole path is kept. The result
					// becomes the upload key.
					String name=selectedPath.substring(selectedPath.lastIndexOf("/")+1,selectedPath.length());//获取文件名称
					LogUtil.d("~~~~~", name+"####");
					uploadVideo(name);
				}else{ 
					ToastUtil.showToast(getApplicationContext(), getString(R.string.please_choose_video));
				}
			}
		});
		
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				RelativeLayout layout=(RelativeLayout) view.findViewById(R.id.rl_item_choosed);
				// Clears the previous overlay and flag, so at most one position is checked.
				if(selectedLayout!=null&&selectedPosition!=-1){
					selectedLayout.setVisibility(View.GONE);
					checkedStates[selectedPosition]=false;
				}
				layout.setVisibility(View.VISIBLE);
				selectedLayout=layout;
				selectedPosition=position;
				checkedStates[position]=true;
				// Rebinds visible cells, so recycled views take their overlay from checkedStates
				// rather than keeping a stale one.
				gridAdapter.notifyDataSetChanged();
				selectedPath=videoPaths.get(position);
				previewBitmap=thumbnails.get(position);
			}
		});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(finishReceiver!=null) unregisterReceiver(finishReceiver);
	}
	private class FinishBroad extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			PickerVideoActivity.this.finish();
		}
	}
	//上传视频文件
	final void uploadVideo(final String key){
		// 1000*30 = 30000 ms; unless success removes it first, this toasts, cancels uploadTask and
		// dismisses the dialog.
		timeoutHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ToastUtil.showToast(getApplicationContext(), "网络环境差，上传视频失败！");
				uploadTask.cancel();
				loadingDialog.dismiss();
			}
		}, 1000*30);
		// Computed before the upload starts, so the success callback can send the bytes.
		final byte[] imageData=GetNatviePic.bitmapToBytes(previewBitmap);
		// Used only to build the public URL after a successful upload.
		final OSS ossClient =new OSSInitialize(PickerVideoActivity.this).createClient();
		LogUtil.d("~~~~~", "path="+selectedPath);
		uploadTask = UpLoadUtil.uploadToGiftBucket(PickerVideoActivity.this, key,selectedPath,
				new OSSProgressCallback<PutObjectRequest>() {
					@Override
					public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
						
					}
				} ,
				new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
					@Override
					public void onSuccess(PutObjectRequest request, PutObjectResult result) {
						String url=UpLoadUtil.getPublicUrl(ossClient, CONSTANTS.BUCKET_NAME, key);
						timeoutHandler.removeCallbacksAndMessages(null);
						Intent intent = new Intent();
						intent.setAction("video_url");
						// Limits delivery to this app, which includes this activity's own
						// FinishBroad.
						intent.setPackage(getPackageName());
						intent.putExtra("localUrl", selectedPath);
						intent.putExtra("ossUrl", url);
						intent.putExtra("bitmapByte", imageData);
						sendBroadcast(intent);
						// A second broadcast, "video_url2", carrying no extras.
						Intent intent2 = new Intent();
						intent2.setAction("video_url2");
						sendBroadcast(intent2);
						loadingDialog.dismiss();
						finish();
					}
					@Override
					public void onFailure(PutObjectRequest request,ClientException clientExcepion,ServiceException serviceException) {
						ToastUtil.showToast(getApplicationContext(), R.string.failed_to_save_doc_to_server);
					}
				});
	}
	class GridViewAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return videoPaths.size();
		}
		@Override
		public Object getItem(int position) {
			return videoPaths.get(position);
		}
		@Override
		public long getItemId(int position) {
			// Every item reports id 0, and the click listener works from position instead.
			return 0;
		}
		@TargetApi(16) @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHoder viewHoder;
			// Standard holder reuse: lookups run only when a cell is first inflated.
			if(convertView==null){
				viewHoder=new ViewHoder();
				convertView=LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_img, null);
				viewHoder.thumbnail=(ImageView) convertView.findViewById(R.id.iv_video);
				viewHoder.durationText=(TextView) convertView.findViewById(R.id.tv_time);
				viewHoder.checkedOverlay=(RelativeLayout) convertView.findViewById(R.id.rl_item_choosed);
				convertView.setTag(viewHoder);
			}else{
				viewHoder=(ViewHoder) convertView.getTag();
			}
			// Three columns: e.g. a 1080-pixel parent with spacing 6 gives (1080-18)/3 = 354.
			// Height splits into four rows: a 1600-pixel parent gives (1600-12)/4 = 397.
			int width=(parent.getWidth()-3*gridView.getHorizontalSpacing())/3;
			int height=(parent.getHeight()-2*gridView.getVerticalSpacing())/4;
			convertView.setLayoutParams(new GridView.LayoutParams(width, height));
			viewHoder.thumbnail.setImageBitmap(thumbnails.get(position));
			viewHoder.durationText.setText(LongToDate.formatTime(durations.get(position)));
			if(checkedStates[position]){
				viewHoder.checkedOverlay.setVisibility(View.VISIBLE);
			}else{
				viewHoder.checkedOverlay.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
	private class ViewHoder{
		private ImageView thumbnail;
		private TextView durationText;
		private RelativeLayout checkedOverlay;
	}
	/**
	 * A selectedPosition of -1 means nothing is chosen yet, and selectedPath is still null in that
	 * case.
	 */
	RelativeLayout selectedLayout=null;
	int selectedPosition=-1;
	
	/**
	 * Adds no message handling and is used only for postDelayed.
	 */
	public class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		};
	}
}

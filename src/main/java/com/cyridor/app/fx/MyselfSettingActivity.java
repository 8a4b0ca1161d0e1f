/*
 * Builds a settings screen whose rows open other screens, clear cached files, log out, or check
 * for and install a newer build of the app. Every tap goes through onClick, which briefly disables
 * the tapped row and then picks an action by view id. The update path runs checkAppUpdate, then
 * checkUpdateAppInternal, then downFile on a worker thread. That thread reports to handler by
 * message codes, and handler shows progress and, on success, calls installApk. The download state
 * shared across these steps is pd and apkName, each set before the thread or handler reads it.
 */
package com.cyridor.app.fx;

import com.cyridor.app.activity.AboutOurActivity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubQuery;
import com.zenmeza.baas.android.HubResult;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.activity.OfflineMapActivity;
import com.cyridor.app.activity.SwipeBackActivity;
import com.cyridor.app.utils.AppUtils;
import com.cyridor.app.utils.DataCleanManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 设置界面
 */
public class MyselfSettingActivity extends SwipeBackActivity implements View.OnClickListener {
	private View parentView;
	private TextView tv_myself_inupdate;
	private TextView tv_myself_cachenum;
	/**
	 * Created on the thread that builds the activity, so the re-enable callbacks posted in onClick
	 * run there.
	 */
	private Handler myHandler = new Handler();
	/**
	 * Intent action broadcast when logout is confirmed, so any receiver registered for this string
	 * is notified that the user quit.
	 */
	public static final String action = "CTtime.broadcast.quit";
	private static final String TAG = "MyselfSettingActivity";

	/**
	 * Progress dialog for a running download. It is created in the update dialog's OK handler,
	 * shown by downFile, and dropped by handler when the download ends.
	 */
	private ProgressDialog pd = null;
	private String UPDATE_SERVERAPK = "TimeApp.apk";
	/**
	 * Prefix of the downloaded file name; downFile appends the server version and .apk to it.
	 */
	private String APK_NAME = "TimeApp";
	/**
	 * Read buffer size in bytes, 4096; each read of up to this many bytes produces one progress
	 * message.
	 */
	final int perLength = 4 * 1024;
	/**
	 * Set by the download thread and read by handler on message 1, so both name the same file in
	 * getCacheDir().
	 */
	private String apkName;
	private File cacheDir;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The root view is kept because both popups are anchored to it with showAtLocation.
		parentView = getLayoutInflater().inflate(R.layout.activity_myself_setting, null);
		setContentView(parentView);
		init();
	}

	private void init() {
		RelativeLayout btn_myself_return = (RelativeLayout) findViewById(R.id.btn_myself_return);
		RelativeLayout rl_myself_message = (RelativeLayout) findViewById(R.id.rl_myself_message);
		RelativeLayout rl_myself_remind = (RelativeLayout) findViewById(R.id.rl_myself_remind);
		RelativeLayout rl_myself_disturbance = (RelativeLayout) findViewById(R.id.rl_myself_disturbance);
		RelativeLayout rl_myself_password = (RelativeLayout) findViewById(R.id.rl_myself_password);
		RelativeLayout rl_myself_cache = (RelativeLayout) findViewById(R.id.rl_myself_cache);
		RelativeLayout rl_myself_update = (RelativeLayout) findViewById(R.id.rl_myself_update);
		RelativeLayout rl_offline_map = (RelativeLayout) findViewById(R.id.rl_offline_map);
		RelativeLayout rl_myself_about = (RelativeLayout) findViewById(R.id.rl_myself_about);
		RelativeLayout rl_myself_quit = (RelativeLayout) findViewById(R.id.rl_myself_quit);

		tv_myself_inupdate = (TextView) findViewById(R.id.tv_myself_inupdate);
		// Shows the installed versionName with a V prefix, e.g. V2.1.
		tv_myself_inupdate.setText("V" + getVersionName(getApplicationContext()));
		tv_myself_cachenum = (TextView) findViewById(R.id.tv_myself_cachenum);

		btn_myself_return.setOnClickListener(this);
		rl_myself_message.setOnClickListener(this);
		rl_myself_remind.setOnClickListener(this);
		rl_myself_disturbance.setOnClickListener(this);
		rl_myself_password.setOnClickListener(this);
		rl_myself_cache.setOnClickListener(this);
		rl_myself_update.setOnClickListener(this);
		rl_myself_about.setOnClickListener(this);
		rl_myself_quit.setOnClickListener(this);
		rl_offline_map.setOnClickListener(this);
		
		// Runs after tv_myself_cachenum is found, because initCache writes into it.
		initCache();
	}

	/**
	 * 初始化清理缓存
	 */
	private void initCache() {
		try {
			// Measures the app's internal cache folder; any failure in measuring or logging leaves
			// the label as the layout set it.
			String size=DataCleanManager.getCacheSize(this.getApplicationContext().getCacheDir());
			Log.e(TAG, this.getApplicationContext().getCacheDir().getPath().toString()+"====前==="+size);
			
			tv_myself_cachenum.setText(size);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(final View view) {
		// The tapped view stays disabled for 1350 ms, so a quick second tap can't open a screen or
		// popup twice; the delayed runnable re-enables it.
		view.setEnabled(false);
		myHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.setEnabled(true);
			}
		}, 1350);
		switch (view.getId()) {
			case R.id.btn_myself_return:// 返回
				finish();
				break;

			case R.id.rl_myself_message:// 消息提醒
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), MessageNotificationActivity.class);
				startActivity(intent);
				break;

			case R.id.rl_myself_remind:// 约时提醒
				Intent intentRe = new Intent();
				intentRe.setClass(getApplicationContext(), OrderRemindActivity.class);
				startActivity(intentRe);
				break;

			case R.id.rl_myself_disturbance:// 免打扰模式
				Intent intentDis = new Intent();
				intentDis.setClass(getApplicationContext(), NotDisturbModeActivity.class);
				startActivity(intentDis);
				break;

			case R.id.rl_myself_password:// 修改密码
				Intent intentPass = new Intent();
				intentPass.setClass(getApplicationContext(), ChangePasswordActivity.class);
				startActivity(intentPass);
				break;

			case R.id.rl_myself_cache:// 清理缓存
				// Full-screen popup that is focusable, so it takes touches and keys, and is not
				// outside-touchable, so taps outside it do not reach the screen behind.
				final PopupWindow popCache = new PopupWindow(getApplicationContext());
				View viewCache = this.getLayoutInflater().inflate(R.layout.time_clean_cache_popupwindows, null);
				final LinearLayout time_ll_popup = (LinearLayout) viewCache.findViewById(R.id.ll_popup);

				popCache.setWidth(LayoutParams.MATCH_PARENT);
				popCache.setHeight(LayoutParams.MATCH_PARENT);
				popCache.setBackgroundDrawable(new BitmapDrawable());
				popCache.setFocusable(true);
				popCache.setOutsideTouchable(false);
				popCache.setContentView(viewCache);
				time_ll_popup.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.activity_translate_in));

				popCache.showAtLocation(parentView, Gravity.CENTER, 0, 0);
				TextView tv_cancel = (TextView) viewCache.findViewById(R.id.tv_cancel);
				tv_cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popCache.dismiss();
						time_ll_popup.clearAnimation();
					}
				});
				TextView tv_clean = (TextView) viewCache.findViewById(R.id.tv_clean);
				tv_clean.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Clears external and internal cache through DataCleanManager, then also
						// deletes the cache folder's direct children here.
						DataCleanManager.cleanExternalCache(MyselfSettingActivity.this.getApplicationContext());
						DataCleanManager.cleanInternalCache(MyselfSettingActivity.this.getApplicationContext());
					
						DataCleanManager.DeleteFile(MyselfSettingActivity.this.getApplicationContext().getCacheDir());
						deleteFilesByDirectory(getApplicationContext().getCacheDir()); 
								
						String size = null;
						try {
							size = DataCleanManager.getCacheSize(cacheDir);
						} catch (Exception e) {
							e.printStackTrace();
						}
						Log.e(TAG, "后===" + size);
						// The label is set to a fixed 0.00M; the size measured after cleaning is
						// only logged.
						tv_myself_cachenum.setText("0.00M");
						popCache.dismiss();
						time_ll_popup.clearAnimation();
					}
				});
				break;

			case R.id.rl_myself_update:// 版本更新
				checkAppUpdate();
				break;
				
			case R.id.rl_offline_map://离线地图
				Intent intentOfflineMap = new Intent();
				intentOfflineMap.setClass(getApplicationContext(), OfflineMapActivity.class);
				startActivity(intentOfflineMap);
				overridePendingTransition(R.anim.base_slide_right_in, R.anim.base_slide_remain);
				
				break;

			case R.id.rl_myself_about:// 关于时间
				Intent intentAbout = new Intent();
				intentAbout.setClass(getApplicationContext(), AboutOurActivity.class);
				startActivity(intentAbout);
				break;

			case R.id.rl_myself_quit:// 退出登录
				// Same popup setup as the cache popup, with its own layout and a confirm button.
				final PopupWindow popQuit = new PopupWindow(getApplicationContext());
				View viewQuit = this.getLayoutInflater().inflate(R.layout.time_quit_popupwindows, null);
				final LinearLayout time_ll_popup3 = (LinearLayout) viewQuit.findViewById(R.id.ll_popup);

				popQuit.setWidth(LayoutParams.MATCH_PARENT);
				popQuit.setHeight(LayoutParams.MATCH_PARENT);
				popQuit.setBackgroundDrawable(new BitmapDrawable());
				popQuit.setFocusable(true);
				popQuit.setOutsideTouchable(false);
				popQuit.setContentView(viewQuit);
				time_ll_popup3.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.activity_translate_in));

				popQuit.showAtLocation(parentView, Gravity.CENTER, 0, 0);
				TextView tv_quit_cancel = (TextView) viewQuit.findViewById(R.id.tv_cancel);
				tv_quit_cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popQuit.dismiss();
						time_ll_popup3.clearAnimation();
					}
				});
				TextView tv_quit_determine = (TextView) viewQuit.findViewById(R.id.tv_determine);
				tv_quit_determine.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						android.os.Process.myPid();
						// Confirming logout closes this screen and broadcasts action with a data
						// extra, for receivers elsewhere to act on.
						finish();
						Intent intent = new Intent(action);
						intent.putExtra("data", "yes i am data");
						sendBroadcast(intent);
						popQuit.dismiss();
						time_ll_popup3.clearAnimation();
					}
				});
				break;

			default:
				break;
		}
	}
	
	
	/** 
	 * [获得软件版本名称] 
	 */  
	public static String getVersionName(Context context) {  
	    return getPackageInfo(context).versionName;  
	}  
	     
	/** 
	 * [获得软件版本号] 
	 */  
	public static int getVersionCode(Context context) {  
	    return getPackageInfo(context).versionCode;  
	}  
	  
	private static PackageInfo getPackageInfo(Context context) {  
	    // Stays null, and is returned as null, if the package lookup throws.
	    PackageInfo pi = null;  
	      
	    try {   
	        PackageManager pm = context.getPackageManager();  
	        pi = pm.getPackageInfo(context.getPackageName(),   
	                PackageManager.GET_CONFIGURATIONS);  
	          
	        return pi;  
	    } catch (Exception e) {  
	        e.printStackTrace();  
	    }  
	  
	    return pi;  
	} 
	
	/**
	 * Deletes only the direct entries of directory; File.delete removes a subfolder only if it is
	 * empty, so nested files remain. Null, missing or non-folder input does nothing.
	 */
	private static void deleteFilesByDirectory(File directory){ 
		  if (directory != null && directory.exists() && directory.isDirectory()){ 
		  for (File item : directory.listFiles()){ 
		  item.delete(); 
		  } 
		  } 
		} 
	
	
	private void checkAppUpdate() {
		//检查app是否需要更新
				HubQuery.Criteria filter = HubQuery.builder().where(" s = '1' ").criteria();
				HubDocument.fetchAll("version", filter,new HubHandler<List<HubDocument>>() {
					@Override
					public void handle(HubResult<List<HubDocument>> res) {
						Log.d(TAG, "checkAppUpdate res.isSuccess=" +res.isSuccess());
						 if (res.isSuccess()) {
							 List<HubDocument> list = res.value();
							 // A null or empty list means nothing is published, and it shows the
							 // same no-new-version Snackbar as a matching version.
							 if(list!=null&&list.size()>0){
								 Log.d(TAG, "checkAppUpdate list.size=" +list.size());
								 for (HubDocument doc : list) {
				                        Log.d(TAG, "checkAppUpdate Doc: " + doc);
				                        
				                        try{
				                        	// Any exception from reading the fields or from
				                        	// checkUpdateAppInternal is logged and the check ends
				                        	// there.
				                        	String  version = doc.getString("version");
											String   url = doc.getString("url");
											
											checkUpdateAppInternal(version, url);
											
				                        } catch (Exception e) {
											e.printStackTrace();
											Log.e(TAG, e.toString());
											
										}
										
				                        
				                        //只取第一条记录
				                        break;
				                        
								 }
							 }else{
								 Log.d(TAG, "checkAppUpdate list = null" );
								 
								 Snackbar snackbar = Snackbar //
										    .make(findViewById(R.id.main_layout), R.string.no_new_app, Snackbar.LENGTH_SHORT);
								 View view = snackbar.getView();
								 TextView tv = (TextView)view.findViewById(R.id.snackbar_text);
								 tv.setTextColor(Color.WHITE);
								 snackbar.show();
							 }
							 
						 }else{
							 Log.e(TAG, "checkAppUpdate Error" ,res.error());
								// Query failures are logged and passed to
								// DemoApplication.handleHubException; no Snackbar is shown.
								DemoApplication.handleHubException(res.error());
						}
					}
				});
	}
	
	private void  checkUpdateAppInternal(String  server_version,String   serverUrl){
		// A blank or missing version or url ends the check silently, with no message to the user.
		if (server_version == null || server_version.length() == 0
				||  serverUrl == null || serverUrl.length() == 0) {
			return;
		}

		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				// A null installed versionName is compared as the text null.
				String versionName = pi.versionName == null ? "null" : pi.versionName;
				
				Log.i(TAG, "checkAppUpdate versionName=" + versionName);
				// Only exact string equality counts as up to date; any other server version, e.g.
				// 2.0 against an installed 2.1, opens the update dialog.
				if (server_version == null||server_version.equals(versionName)) {
					
					 Snackbar snackbar = Snackbar //
							    .make(findViewById(R.id.main_layout), R.string.no_new_app, Snackbar.LENGTH_SHORT);
					 View view = snackbar.getView();
					 TextView tv = (TextView)view.findViewById(R.id.snackbar_text);
					 tv.setTextColor(Color.WHITE);
					 snackbar.show();
					
					return;
				}
				
				 String str0= getString(R.string.found_updated_app_alert);
				 final String url = serverUrl;
				 final String ver = server_version;
				
				 // Fills the server version into the localized alert text.
				 String str = String.format(str0,server_version);
					new AlertDialog.Builder(this)
							.setTitle(getText(R.string.app_name))
							.setMessage(str)
							.setCancelable(true)
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									})
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {

											// pd must exist before downFile, which shows it at
											// once; its max of 10000 is replaced by the content
											// length when message 3 arrives.
											pd = new ProgressDialog(MyselfSettingActivity.this);
											pd.setTitle("正在下载");
											pd.setMessage("请稍后。。。");
											pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

											pd.setMax(10000);
										 downFile(url,ver);
										dialog.cancel();
										}
									}).create().show();
				
				
				
			}
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
	}
	
	
	public void downFile(final String url,final String ver) {

		// Shown on the UI thread before the worker starts; after that the thread talks to the UI
		// only through handler messages.
		pd.show();
		new Thread() {

			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				 HttpResponse response;
				InputStream is = null;
				FileOutputStream fileOutputStream = null;
				try {
					response = client.execute(get);

					HttpEntity entity = response.getEntity();
					// Sent first as message 3 so the progress bar's max is the total byte count;
					// HttpEntity reports -1 when the server gives no length.
					long length = entity.getContentLength();
					
					 //使用Message传递信息
			        Message msg = handler.obtainMessage();
			        msg.what = 3;
			        msg.obj = length;
			        handler.sendMessage(msg);
			        
					is = entity.getContent();
					// The file name joins the prefix and the server version, e.g. "TimeApp" and
					// "2.1" give "TimeApp2.1.apk" in this app's cache folder, where no other app can
					// replace it after the signature check. handler reads this field again when
					// message 1 arrives.
					apkName = APK_NAME+ver+".apk";
					if (is != null) {
						File file = new File(getCacheDir(),apkName);
						fileOutputStream = new FileOutputStream(file);
						byte[] buf = new byte[perLength];
						int ch = 0;
						long count = 0;
						// Each chunk sends message 2 with the running total; e.g. a
						// 10,000,000-byte file sends at least 2442 progress messages at 4096 bytes
						// per read.
						while ((ch = is.read(buf)) != -1) {

							fileOutputStream.write(buf, 0, ch);
							count += ch;
							
							 msg = handler.obtainMessage();
					        msg.what = 2;
					        msg.obj =count;
					        handler.sendMessage(msg);
						}

					}

					fileOutputStream.flush();
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					File apkFile = new File(getCacheDir(), apkName);
					// Only a file whose signature matches the installed app leads to message 1 and
					// installation; otherwise the file is deleted and message 0 shows the failure
					// dialog.
					if (hasSameSignature(apkFile)) {
						handler.sendEmptyMessage(1);
					} else {
						apkFile.delete();
						handler.sendEmptyMessage(0);
					}

				} catch (Exception e) {
					// Any network or file error reports message 0, which shows the failure dialog.
					e.printStackTrace();
					 handler.sendEmptyMessage(0);
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (fileOutputStream != null) {
						try {
							fileOutputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Releases the HttpClient's connections whether the download succeeded or
					// failed.
					client.getConnectionManager().shutdown();
				}

				

			}
		}.start();

	}

	 /**
	  * Created on the main thread with the activity, so its messages run there. Codes: 1 means
	  * done and verified, 2 carries bytes so far, 3 carries total length, both as a Long, and any
	  * other code is treated as failure.
	  */
	 Handler handler = new Handler() {
	        public void handleMessage(Message msg) {
	            super.handleMessage(msg);
	            if (msg.what == 1) {
	            	
	            	 if(pd!=null){
	 	        		pd.cancel();
	 	        		pd=null;
	 	        	}
	                //下载完成，在这里开启安装
	            	File file = new File(getCacheDir(), apkName);
	        		installApk(file);

	            }else if(msg.what==2){
	            	
	            	 if(pd!=null){
	            		 // The Long byte count is narrowed to int for the progress bar, matching
	            		 // the max set from message 3.
	            		 pd.setProgress(((Long) msg.obj).intValue());
	            	 }

	            }else if(msg.what==3){

	            	 if(pd!=null){
	            		 pd.setMax(((Long) msg.obj).intValue());
	            	 }
	            }else{
	            	
	            	 // Failure closes the progress dialog and shows the dl_failed message with a
	            	 // single OK button.
	            	 if(pd!=null){
		        		pd.cancel();
		        		pd=null;
		        	}
	            	
	            	new AlertDialog.Builder(MyselfSettingActivity.this)
					.setTitle(getText(R.string.app_name))
					.setMessage(R.string.dl_failed)
					.setCancelable(true)
					.setNegativeButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									
								}
							}).create().show();
	            	
	            }
	        }
	    };
	
		
		/**
		 * Returns true only when the archive can be parsed, has signatures, carries this app's
		 * package name, and its signature array equals the installed app's element by element in
		 * order. Any gap in either lookup returns false.
		 */
		private boolean hasSameSignature(File apk) {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			try {
				PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
				return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
	
		private void installApk(File file) {
			// The signature is checked again here, right before the file is handed to the
			// installer.
			if (!hasSameSignature(file)) {
				file.delete();
				return;
			}
			Intent intent = new Intent();
			// 执行动作
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			// 执行的数据类型
			AppUtils.setApkData(this, intent, file);
			getApplicationContext().startActivity(intent);
		}
}

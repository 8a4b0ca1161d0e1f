/*
 * Settings screen that routes taps to the password, notification, follow-order and about screens,
 * clears cached files, logs out, and checks for and installs app updates. An update check fetches
 * version documents, and the first one goes to showUpdateDialog, which compares it with the
 * installed versionName. On confirm, showUpdateDialog builds downloadDialog and then calls
 * downloadApk, which starts a background thread. That thread posts what-codes to downloadHandler
 * on the main thread: 3 sets the dialog maximum from the content length, 2 reports bytes written,
 * 1 means done and 0 means failure. On completion the handler installs the file only if
 * isSignedAsCurrentPackage accepts it, and otherwise deletes it. authStatus, loaded asynchronously
 * in onCreate, is forwarded to the password screen.
 */
package com.cyridor.app.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.network.ClientManager;
import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubQuery;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.pay.ModifyPsdActivity;
import com.cyridor.app.service.ChatMessageService;
import com.cyridor.app.utils.AppUtils;
import com.cyridor.app.utils.DataCleanManager;
import com.cyridor.app.utils.ImageFileCache;
import com.cyridor.app.utils.SharedPrefsUtil;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.widget.PopWindowUtil;
import com.cyridor.app.widget.PopWindowUtil.OnCenterClickListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 设置界面
 */
public class SettingActivity extends BaseAcivity implements OnClickListener {
	/**
	 * Intent extra key used when passing authStatus to ModifyPsdActivity.
	 */
	public static String payStatusKey = "paystaus";
	/**
	 * Bound to the main thread that created the activity, so the download thread only posts
	 * what-codes here and all dialog changes happen in this handler. Any code other than 1, 2 or 3
	 * is treated as failure, including the 0 sent by the thread and the 0 sent after a rejected
	 * signature.
	 */
	Handler downloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				if (downloadDialog != null) {
					downloadDialog.cancel();
					downloadDialog = null;
				}
				// Must resolve to the same path downloadApk writes to: this app's cache folder plus
				// apkFileName, which the download thread sets.
				File apkFile = new File(getCacheDir(), apkFileName);
				// The file goes to the installer only if it declares this package name and the
				// same signature set as the installed app; otherwise it is removed and the failure
				// branch runs through message 0.
				if (isSignedAsCurrentPackage(apkFile)) {
					installApk(apkFile);
				} else {
					apkFile.delete();
					sendEmptyMessage(0);
				}
			} else if (msg.what == 2) {
				if (downloadDialog != null) {
					// msg.obj is the running byte count boxed as a Long, cast to int to match the
					// maximum set by message 3.
					downloadDialog.setProgress((int) ((Long) msg.obj).longValue());
				}
			} else if (msg.what == 3) {
				// The content length in bytes replaces the placeholder maximum of 10000 set in
				// showUpdateDialog; HttpEntity reports a negative length when it is unknown.
				if (downloadDialog != null)
					downloadDialog.setMax((int) ((Long) msg.obj).longValue());
			} else {
				// Reached for what 0 from the download thread or after a rejected signature; the
				// progress dialog is cancelled first so that only the error alert stays up.
				if (downloadDialog != null) {
					downloadDialog.cancel();
					downloadDialog = null;
				}
				new AlertDialog.Builder(SettingActivity.this).setTitle(getText(R.string.app_name))
						.setMessage(R.string.dl_failed).setCancelable(true)
						.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}).create().show();
			}
		}
	};
	/**
	 * Created by the update confirm button and shown by downloadApk; set back to null when
	 * finished, so later progress messages are skipped by the null checks in the handler.
	 */
	ProgressDialog downloadDialog = null;
	TextView cacheSizeText;
	/**
	 * Payment authentication status taken from the s field of the first payment_auth document; it
	 * stays 0 until the loadPaymentAuth callback sets it.
	 */
	int authStatus;
	/**
	 * Set by the download thread before writing and read by the handler on message 1; both build
	 * the file from this same name.
	 */
	String apkFileName;
	String apkFilePrefix = "TimeApp";
	/**
	 * Size in bytes of each chunk read from the response stream.
	 */
	final int bufferSize = 4096;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.theme_publish_pt);
		setContentView(R.layout.act_setting);
		// initViews must run before showCacheSize, because showCacheSize writes into
		// cacheSizeText, which initViews looks up.
		initViews();
		showCacheSize();
		// Starts an asynchronous fetch, so a tap on the password row before it returns passes
		// authStatus 0.
		loadPaymentAuth();
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		ImageView btn_back = (ImageView) findViewById(R.id.btn_back);
		TextView setting_title = (TextView) findViewById(R.id.title_text);
		btn_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		setting_title.setText(getResources().getString(R.string.setting));

		// Each row is routed by its view id in onClick, not by these local names; for example,
		// rl_mywallet holds the password row.
		RelativeLayout rl_myincome = (RelativeLayout) findViewById(R.id.rl_myself_message);
		RelativeLayout rl_mywallet = (RelativeLayout) findViewById(R.id.rl_myself_password);
		RelativeLayout rl_mydiamond = (RelativeLayout) findViewById(R.id.rl_myself_cache);
		RelativeLayout rl_mycredits = (RelativeLayout) findViewById(R.id.rl_myself_update);
		RelativeLayout rl_update = (RelativeLayout) findViewById(R.id.rl_myself_about);
		RelativeLayout rl_follow_order_setting = (RelativeLayout) findViewById(R.id.follow_order_setting);
		Button rl_myself_quit = (Button) findViewById(R.id.rl_myself_quit);
		cacheSizeText = (TextView) findViewById(R.id.tv_clean_cache);
		TextView version = (TextView) findViewById(R.id.tv_version_num);
		// Shows the installed versionName with a V in front, so 2.1 becomes V2.1.
		version.setText(String.format("V%s", getVersionName(getApplicationContext())));

		rl_myincome.setOnClickListener(this);
		rl_mywallet.setOnClickListener(this);
		rl_mydiamond.setOnClickListener(this);
		rl_mycredits.setOnClickListener(this);
		rl_update.setOnClickListener(this);
		rl_follow_order_setting.setOnClickListener(this);
		rl_myself_quit.setOnClickListener(this);
	}

	private void showCacheSize() {
		try {
			String cacheSize;
			// The size shown covers the image cache folder only; on any exception the text view
			// keeps its layout value.
			cacheSize = DataCleanManager.getFolderSize(new File(ImageFileCache.getCacheDir2()));
			cacheSizeText.setText(cacheSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 处理点击事件
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rl_myself_password:
			Intent intent = new Intent(SettingActivity.this, ModifyPsdActivity.class);
			intent.putExtra(payStatusKey, authStatus);
			startActivity(intent);
			break;
		case R.id.rl_myself_cache:
			PopWindowUtil.showCenterPop(getWindow().getDecorView().getRootView(), "", "确定要清除全部缓存？", "取消", "清除", 1,
					new OnCenterClickListener() {
						@Override
						public void onOkClickText(String pay_psd) {
						}

						@Override
						public void onOkClick() {
							// Clears the app cache, the internal cache and the image cache folder,
							// then deletes the direct children of getCacheDir; the label is then
							// set to a fixed zero without measuring again.
							DataCleanManager.cleanAppCache(getApplicationContext());
							DataCleanManager.cleanInternalCache(getApplicationContext());
							DataCleanManager.cleanFolder(new File(ImageFileCache
									.getCacheDir2()));
							// 清除应用缓存目录中的文件
							File file = getApplicationContext()
									.getCacheDir();
							clearDirectory(file);
							cacheSizeText.setText("0.00M");
						}

						@Override
						public void onCancelClick() {
						}
					});
			break;
		case R.id.rl_myself_message:
			openActivity(MessageNotifyActivity.class);
			break;
		case R.id.follow_order_setting:
			openActivity(FollowSettingActivity.class);
			break;
		case R.id.rl_myself_update://检查更新
			checkUpdate();
			break;
		case R.id.rl_myself_about:
			openActivity(AboutOurActivity.class);
			break;
		case R.id.rl_myself_quit:
			PopWindowUtil.showCenterPop(getWindow().getDecorView().getRootView(), "", "退出当前账号?", "取消", "退出", 1,
					new OnCenterClickListener() {
						@Override
						public void onOkClickText(String pay_psd) {
						}

						@Override
						public void onOkClick() {
							// Resets the chat service status flag before logout stops the service.
							ChatMessageService.status = 0;
							logout();
						}

						@Override
						public void onCancelClick() {
						}
					});
			break;
		}
	}

	/**
	 * 退出登录
	 */
	final void logout() {
		// Order: the user name is saved as old_userID, the chat service is stopped, then the
		// server logout runs. Local cleanup happens only in its callback, so when there is no
		// current user, stopping the service is the only effect.
		HubUser user = HubUser.current();
		if (user != null) // 退出前先保存userId
			SharedPrefsUtil.putString(this, "old_userID", user.getName());
		// 停止chatService
		TimeApplication.getInstance().stopChatService();

		if (user != null) {
			try {
				user.logout(new HubHandler<Void>() {
					@Override
					public void handle(HubResult<Void> result) {

						// Runs whether or not the server logout succeeded, since result is not
						// checked. The u_info prefs, IM session, connections, login flag and login
						// info are cleared before the stacked activities are finished and the
						// login screen opens.
						getSharedPreferences("u_info", MODE_PRIVATE).edit().clear().commit();//清楚用户的本地数据
						// 退出im
						PTChatManager.getInstance(getApplicationContext()).logout();
						ClientManager clientManager = ClientManager.getInstance(TimeApplication.getInstance().getApplicationContext());
						clientManager.clearAllConnection();
						SharedPrefsUtil.putBoolean(SettingActivity.this, "isLogined", false);
						TimeApplication.getInstance().clearLoginInfo();
						if (TimeApplication.getInstance().activityStack != null
								&& TimeApplication.getInstance().activityStack.size() > 0) {
							for (int i = 0; i < TimeApplication.getInstance().activityStack.size(); i++) {
								TimeApplication.getInstance().activityStack.get(i).finish();
							}
						}
						openActivity(LoginActivity.class);
					}

				});

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Deletes only the direct entries of dir; File.delete fails on non-empty folders, so
	 * subfolders that still hold files remain.
	 */
	private void clearDirectory(File dir) {
		if (dir != null && dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();
			for (File f : files) {
				f.delete();
			}
		}
	}

	private void openActivity(Class<?> cls) {
		startActivity(new Intent(this, cls));
	}

	/**
	 * 版本名称
	 *
	 * @param context
	 *            上下文
	 * @return 当前应用的版本名称
	 */
	private String getVersionName(Context context) {
		return this.getPackageInfo2(context).versionName;
	}

	/**
	 *
	 * 获取版本信息
	 *
	 * @param context
	 *            上下文
	 */
	private PackageInfo getPackageInfo2(Context context) {

		// Returns null if the lookup throws; versionName is filled in whatever extra flag is
		// passed.
		PackageInfo pi = null;

		try {

			PackageManager pm = context.getPackageManager();

			pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pi;
	}

	// 检查更新
	private void checkUpdate() {
		// Fetches version documents whose s field equals '1'. Only the first document is used: the
		// break after the try ends the loop after one pass, even if reading it throws.
		HubQuery hubQuery = HubQuery.builder().where(" s = '1' ").criteria();
		HubDocument.fetchAll("version", hubQuery, new HubHandler<List<HubDocument>>() {

			@Override
			public void handle(HubResult<List<HubDocument>> result) {
				if (result.isSuccess()) {
					final List<HubDocument> docs = result.value();
					if (docs != null && docs.size() > 0) {
						for (final HubDocument doc : docs) {
							try {
								String version = doc.getString("version");
								String url = doc.getString("url");
								showUpdateDialog(version, url);
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						}
					} else {
						ToastUtil.showToast(getApplicationContext(), "当前已是最新版本");
					}
				} else {
					// Failed queries go to the application-wide error handler, and no toast is
					// shown here.
					TimeApplication.handleHubException(result.error());
				}
			}
		});
	}

	/**
	 * 展示发现新版本对话框
	 *
	 * @param version
	 *            新版本号
	 * @param url
	 *            新版本下载地址
	 */
	final void showUpdateDialog(final String version, final String url) {
		// Does nothing, without any message, when either field is null or empty.
		if ((version == null || version.length() == 0) || (url == null || url.length() == 0)) {
			return;
		}
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				// Any difference counts as an update, not just a higher number, so server 2.0
				// against installed 2.1 still prompts. A null installed versionName is compared as
				// the text null.
				String oldVersion = pi.versionName == null ? "null" : pi.versionName;
				if (!version.equals(oldVersion)) {
					String alert = String.format(getString(R.string.found_updated_app_alert), version);
					new AlertDialog.Builder(SettingActivity.this).setTitle(getText(R.string.app_name)).setMessage(alert)
							.setCancelable(true)
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							}).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									downloadDialog = new ProgressDialog(SettingActivity.this);
									downloadDialog.setTitle("正在下载");
									downloadDialog.setMessage("请稍后。。。");
									downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
									// Placeholder maximum until message 3 supplies the real
									// content length.
									downloadDialog.setMax(10000);
									downloadApk(url, version);
									dialog.cancel();
								}
							}).create().show();
				} else {
					ToastUtil.showToast(getApplicationContext(), "当前已是最新版本");
				}
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/** 下载apk */
	public void downloadApk(final String url, final String version) {
		// downloadDialog must already have been built by the confirm handler before this call.
		downloadDialog.show();
		// Network and file work run off the main thread, and every UI change goes through
		// downloadHandler.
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
					long length = entity.getContentLength();
					Message mMsg = downloadHandler.obtainMessage();
					mMsg.what = 3;
					mMsg.obj = length;
					downloadHandler.sendMessage(mMsg);
					is = entity.getContent();
					// For example, version "2.1" gives "TimeApp2.1.apk" in this app's cache folder,
					// where no other app can replace it after the signature check.
					apkFileName = apkFilePrefix + version + ".apk";
					if (is != null) {
						File filePath = new File(getCacheDir(), apkFileName);
						fileOutputStream = new FileOutputStream(filePath);
						byte[] buf = new byte[bufferSize];
						int ch = -1;
						long count = 0;
						// Each chunk posts a progress message with the total so far; for example,
						// after three full reads count is 12288.
						while ((ch = is.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, ch);
							count += ch;
							Message m = downloadHandler.obtainMessage();
							m.what = 2;
							m.obj = count;
							downloadHandler.sendMessage(m);
						}
					}
					fileOutputStream.flush();
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					// Sent only after the stream is closed, so the handler reads a complete file.
					downloadHandler.sendEmptyMessage(1);
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception, whether from HTTP or file writing, ends in the failure
					// dialog.
					downloadHandler.sendEmptyMessage(0);
				} finally {
					try {
						if (fileOutputStream != null) {
							fileOutputStream.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						if (is != null) {
							is.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Releases the client's connections whether or not the download succeeded.
					client.getConnectionManager().shutdown();
				}
			};
		}.start();
	}

	/**
	 * Accepts the archive only when it parses, declares this app's package name and carries
	 * exactly the same signatures as the installed package. Comparing them as sets ignores their
	 * order. An unreadable archive or a failed package lookup yields false.
	 */
	private boolean isSignedAsCurrentPackage(File apkFile) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return installed.signatures != null && new HashSet<Signature>(Arrays.asList(installed.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	/* 安装apk */
	private void installApk(File file) {
		// NEW_TASK is needed because the intent is started from the application context rather
		// than from this activity; AppUtils.setApkData fills in the file data for the intent.
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		AppUtils.setApkData(this, intent, file);
		getApplicationContext().startActivity(intent);
	}

	/**
	 * 读取支付认证状态
	 */
	private void loadPaymentAuth() {
		// Only the first document is read, and only if it has an s field; a failed fetch leaves
		// authStatus unchanged.
		HubDocument.fetchAll("payment_auth", new HubHandler<List<HubDocument>>() {
			@Override
			public void handle(HubResult<List<HubDocument>> result) {
				if (result.isSuccess()) {
					List<HubDocument> temp = result.value();
					if (temp != null && !temp.isEmpty()) {
						HubDocument doc = temp.get(0);
						if (doc.contains("s")) {
							authStatus = doc.getInt("s");
						}
					}

				}

			}
		});

	}

}

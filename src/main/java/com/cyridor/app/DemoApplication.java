/*
 * Central application object that starts location tracking, image loading, the Hub client, chat
 * and call managers and push-subject rules when the process starts, then serves them to the rest
 * of the app through the static instance. Location fixes flow from the AMap listener into
 * gpsLatLng, mAMapLocation and shared preferences, and are sent to the chat server while it is
 * connected; getters fall back to the saved coordinates. Static helpers run authenticated GET and
 * PUT requests on worker threads. getChatAfterLogin uses the GET helper to pull stored chat
 * history into the chat manager. onCreate must have run before getInstance, isNetworkConnected or
 * any helper that reads the instance.
 */
package com.cyridor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zenmeza.android.sdk.db.PTChatMessageDao;
import com.zenmeza.android.sdk.manager.PTCallManager;
import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.PTChat;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.android.sdk.model.message.PTMessage;
import com.zenmeza.android.sdk.model.message.PTMessageDeliveryCallback;
import com.zenmeza.android.sdk.model.msgbody.PTCommentMessageBody;
import com.zenmeza.android.sdk.model.msgbody.PTFavoriteMessageBody;
import com.zenmeza.android.sdk.model.msgbody.PTImageMessageBody;
import com.zenmeza.android.sdk.model.msgbody.PTLocationMessageBody;
import com.zenmeza.android.sdk.model.msgbody.PTNormalFileMessageBody;
import com.zenmeza.android.sdk.model.msgbody.PTPeopleMessageBody;
import com.zenmeza.android.sdk.model.msgbody.PTRedPacketMessageBody;
import com.zenmeza.android.sdk.model.msgbody.PTTextMessageBody;
import com.zenmeza.android.sdk.model.msgbody.PTVideoMessageBody;
import com.zenmeza.android.sdk.model.msgbody.PTVoiceMessageBody;
import com.zenmeza.android.sdk.network.ClientManager;
import com.zenmeza.baas.android.Hub;
import com.zenmeza.baas.android.HubException;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubInvalidSessionException;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.activity.message.PTCallActivity;
import com.cyridor.app.domain.User;
import com.cyridor.app.activity.message.ChatActivity;
import com.cyridor.app.activity.MainActivity;
import com.cyridor.app.bean.TopUser;
import com.cyridor.app.manager.PTWeChatManager;
import com.cyridor.app.model.PTWithdraw;
import com.cyridor.app.utils.ImageUtils;
import com.cyridor.app.utils.PathUtil;
import com.cyridor.app.utils.SharedPrefsUtil;
import com.cyridor.app.utils.VoiceRecorder;
import com.cyridor.app.widget.mapview.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

/**
 * 自定义Application
 *
 */
public class DemoApplication extends android.support.multidex.MultiDexApplication {
	public static final boolean isDemo = false;
	/**
	 * Passed to the Hub builder's setUseHttps in onCreate, so Hub traffic uses HTTPS.
	 */
	public static final boolean isHttps = true;
	private final static String TAG = "DemoApplication";
	/**
	 * Set in onCreate and read through getInstance; it is null until then, which is why
	 * isNetworkConnected checks it first.
	 */
	private static DemoApplication instance;
	public static String last_time="0";
	public static int page=0;

	public List<JSONObject> list = new ArrayList<JSONObject>();

	public static Context applicationContext;

	public static String currentUserNick = "";

	/**
	 * Created when the class loads but only initialised at the end of onCreate; the contact,
	 * top-user, user name and password accessors below all delegate to it.
	 */
	public static DemoHXSDKHelper hxSDKHelper = new DemoHXSDKHelper();

	public final String PREF_USERNAME = "username";

	/**
	 * Port and host handed to the Hub builder; the host is also passed to ClientManager.setServer.
	 * The system property cyridor.server, when present, replaces the host for the builder.
	 */
	public static final int DataHubPort = 443;
	public static final String DataHubServer = "hub.example";

	private static final String Http_Server = System.getProperty("cyridor.server") == null ? "https://hub.example:443" : "http://" + System.getProperty("cyridor.server");

	/**
	 * Shared-preferences key for the last located city, written by the location listener and read
	 * by getGpsCity.
	 */
	private static final String locationCity = "LocationCity";
    public static boolean isAndroid6 = false;
	private PTChatManager.OnChatMessageChangeListener msgReceivedListener;

	private AMapLocationClientOption mLocationOption = null;
	public AMapLocationClient mLocationClient = null;
	/**
	 * Most recent coordinates. The listener sets it on every non-null fix, setGpsLatLng can
	 * replace it, and getGpsLatLng may swap in the saved values.
	 */
	private LatLng gpsLatLng;
	public AMapLocation mAMapLocation = null;
    public static Map<String,Long> map;
	/**
	 * Set by a fix with error code 12. The following callback sends the broadcast and clears the
	 * flag, so each error-12 fix yields exactly one broadcast.
	 */
	private boolean isSetMapView = false;
	public  AMap mAMap;
	public static final String Action_Mqtt_Connection_Changed = "Action_Mqtt_Connection_Changed";
	/**
	 * When true, the next getChatAfterLogin call does its work and clears it, so the history fetch
	 * runs once per set.
	 */
	public static boolean isJustLogin = false;
	/**
	 * Keeps the error-12 toast to a single showing for the life of the process.
	 */
	private boolean isToast = false;
	/**
	 * Built while the application object is constructed on the main thread, so runnables posted
	 * here run on the main thread.
	 */
	private Handler mHandler = new Handler();
	private PTChatManager chatManager;
	private PTCallManager callManager;
	/**
	 * Handles each fix. It saves non-zero coordinates and the city, sends the position to the chat
	 * server when connected, and stores the fix in mAMapLocation. On error code 12 it switches the
	 * option to battery saving and shows one toast. On a null location it restores gpsLatLng from
	 * the saved coordinates.
	 */
	public AMapLocationListener mLocationListener = new AMapLocationListener() {
		@Override
		public void onLocationChanged(AMapLocation location) {
			if (null != location) {
				double geoLat = location.getLatitude();
				double geoLng = location.getLongitude();
				String city = location.getCity();
				gpsLatLng = new LatLng(geoLat, geoLng);
				// (0, 0) counts as no fix and is never saved; a fix such as (31.2, 0) still
				// passes, because only one coordinate needs to be non-zero.
				if (geoLat != 0 || geoLng != 0) {
					if (isSetMapView) {
					}
					SharedPrefsUtil.putValue(DemoApplication.this, "latitude", geoLat);
					SharedPrefsUtil.putValue(DemoApplication.this, "longitude", geoLng);
					SharedPrefsUtil.putValue(DemoApplication.this, locationCity, city);
					Log.i(TAG, "putValue  latitude:" + geoLat + "     putValue  longitude:" + geoLng + "    locationCity:" + city);
				}
				// This check runs before the error-12 branch below sets the flag, so the broadcast
				// goes out on the callback after the failing one.
				if (isSetMapView) {
					Intent intent = new Intent("CTtime.broadcast.notify");
					intent.putExtra("isSetMapView","isSetMapView");
					getApplicationContext().sendBroadcast(intent);
					isSetMapView = false;
				}
				// Sending also needs a connected chat manager; a disconnected manager simply skips
				// this fix, and the next fix after reconnection carries the position.
				boolean r = PTChatManager.getInstance(DemoApplication.this.getApplicationContext()).isConnected();
				if (r && (geoLat != 0 || geoLng != 0)) {
					Log.i(TAG, "PTChatManager  isConnected    geoLng= "+geoLng + " geoLat= " +geoLat);
					PTChatManager.getInstance(DemoApplication.this.getApplicationContext()).sendLocation(geoLng, geoLat, new PTMessageDeliveryCallback() {
						@Override
						public void onActionPerformed(boolean b,PTMessage.MessageStatus messageStatus) {
							if (b) {
								Log.d(TAG, "向服务器发送定位成功              geoLng= " + geoLng + " geoLat= " + geoLat +"       geoLat= "+messageStatus.toString());
							} else {
								Log.d(TAG, "向服务器发送定位失败  " + geoLng + " geoLat= " + geoLat +"       geoLat= "+messageStatus.toString());
							}
						}
					});
				}
				// Stored for every non-null location, including ones carrying an error code, so
				// getGpsCity and getChatAfterLogin read from it regardless of error state.
				mAMapLocation = location;
				String str = Utils.getLocationStr(location);
				Log.e(TAG, "定位=" + str);
				if (location.getErrorCode() == 12) {
					isSetMapView = true;
					if (mLocationOption != null) {
						// Only the stored option object changes here; initLocation passes this
						// same object to the client again on its next restart.
						mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
					}
					if (!isToast) {
						Toast.makeText(DemoApplication.this.getApplicationContext(),
								getApplicationContext().getResources().getString(R.string.location_getErrorInfo), Toast.LENGTH_LONG).show();
						isToast = true;
					}
				}
			} else {
				// location is null here, so no error code or info can be read from it
				String errText = "定位失败";
				Log.e(TAG, "AmapErr:   " +errText);
				if (mLocationOption != null) {
					mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
				}
				// The fallback only replaces gpsLatLng when something non-zero was saved earlier;
				// otherwise the previous value stays.
				double geoLat = SharedPrefsUtil.getValue(DemoApplication.this, "latitude", 0.0);
				double geoLng = SharedPrefsUtil.getValue(DemoApplication.this, "longitude", 0.0);
				if (geoLat != 0 || geoLng != 0) {
					gpsLatLng = new LatLng(geoLat, geoLng);
					Log.e(TAG, "定位失败   暂时使用上次保存坐标");
				}
			}
		}
	};

	public DemoApplication() {
	}

	@Override
	public void onCreate() {
		// instance and applicationContext are set before anything else, because the call-activity
		// callback, handlePushWalletWithdrawMessage and the static helpers all reach the
		// application through them.
		super.onCreate();

		//检测版本
		applicationContext = this;
		instance = this;
		int sdk = Build.VERSION.SDK_INT;
		// Records whether the device runs API level 23 or newer, for other code to read through
		// the static flag.
		if (sdk >= 23) {
			isAndroid6 = true;
		} else {
			isAndroid6 = false;
		}
		Log.i(TAG,"  sdk: "+sdk+ "   isAndroid6 "+ isAndroid6);

		// 1000*60*3 = 180000 ms, so a new fix is requested every three minutes.
		initLocation(1000*60*3);

		initImageLoader();

		// TimeApplication, the application that extends this one, sets up the Hub, calls, MQTT server and push subjects itself
		if (!(this instanceof TimeApplication))
		Hub.builder(this)
				.setAuthentication(Hub.Config.AuthType.SESSION_TOKEN)
				.setApiDomain(System.getProperty("cyridor.server", DataHubServer))
				.setPort(DataHubPort)
				.setUseHttps(isHttps)
				.setAppCode("1234567890")
				.setHttpConnectionTimeout(10000)
				.init();
		//chat and voip initialization
		PTChatManager.setRTCEnabled(true);
		// The outgoing asset is addressed by its raw numeric resource id inside this package.
		Uri outgoingAssetUri = Uri.parse("android.resource://" + getPackageName() + "/2131099651");
		PTChatManager.setOutgoingAssetUri(outgoingAssetUri);
		PTChatManager.setCallAlertStream(AudioManager.STREAM_NOTIFICATION);
		// Obtained for every application class; the wallet listener below is registered on this
		// instance and removed again in onTerminate.
		chatManager =
				PTChatManager.getInstance(this);
		// Calls are wired only when RTC is enabled and this is not a TimeApplication. Video is
		// turned off, and the callback opens PTCallActivity with the initiator flag.
		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
		// context, not from an activity.
		if (PTChatManager.isRTCEnabled() && !(this instanceof TimeApplication)) {
			callManager =
					PTCallManager.getInstance(this);
			callManager.setVideoEnabled(false);
			callManager.setStartCallingActivityCallback(new PTCallManager.StartCallingActivityCallback() {
				@Override
				public void startCallingActivity(boolean isInitiator) {
					Intent intent = new Intent(instance, PTCallActivity.class);
					intent.putExtra("KeyInitiator", isInitiator);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					DemoApplication.instance.startActivity(intent);
				}
			});
		}
		// Acts only on received messages from "$#wallet" whose "desc" attribute is "out.start" or
		// "out.end". With a "pid" attribute, the withdraw record is fetched first and its account
		// and creation time are copied into the message. Without a pid, or when the fetch returns
		// null, the message is handled as it is.
		msgReceivedListener =
				new PTChatManager.OnChatMessageChangeListener() {
					@Override
					public void OnChatMessageChanged(final PTChatMessage chatMessage0, boolean isReceived) {
						if (chatMessage0 == null) {
							return;
						}
						if (isReceived) { // received message
							if ("$#wallet".equals(chatMessage0.getFrom())) { // wallet message
								if (chatMessage0.hasExtendAttribute("desc")) { // has the description
									String desc = chatMessage0.getExtendStringAttribute("desc");
									if (("out.start".equals(desc) || "out.end".equals(desc))) { //the start and end of the withdraw process
										String withDrawID = chatMessage0.getExtendStringAttribute("pid");
										if (withDrawID == null) {
											handlePushWalletWithdrawMessage(chatMessage0);
										} else {
											PTWithdraw.getWithdrawByID(withDrawID, new PTWithdraw.GetCallback() {
												public void getCallback(PTWithdraw withDraw) {
													if (withDraw != null) {
														chatMessage0.addExtendAttribute("$#system_withdraw_account", withDraw.getAccount());
														chatMessage0.addExtendAttribute("$#system_withdraw_create_time", withDraw.getCreateTime());
													}
													handlePushWalletWithdrawMessage(chatMessage0);
												}
											});
										}
									}
								}
							}
						}
					}
				};
		chatManager.addChatMessageChangedListener(msgReceivedListener);

		// Server, client-id type and push subjects are configured here only for this class;
		// TimeApplication does its own setup.
		if (!(this instanceof TimeApplication)) {
		// if using zenmeza
		ClientManager.getInstance(this).setServer("zenmeza.cn");
		// if using your own DataHub server
		ClientManager.getInstance(this).setServer(DataHubServer);
		ClientManager.getInstance(this).setClientIDType(ClientManager.ClientIDType.ClientIDTypeOrigin);
		List<String> array;
		// push subjects
		array = new ArrayList<String>();
		// Every listed subject is treated as a push subject. "$#order" also keeps its origin,
		// while following, unfollow and wallet messages skip the database.
		array.add("$#order");
		array.add("$#system");
		array.add("$#following");
		array.add("$#unfollow");
		array.add("$#wallet");
		PTChatManager.setPushSubjects(array);
		// push subjects to keep origin
		array = new ArrayList<String>();
		array.add("$#order");
		PTChatManager.setPushSubjectsToKeepOrigin(array);
		// push subjects to skip DB
		array = new ArrayList<String>();
		array.add("$#following");
		array.add("$#unfollow");
		array.add("$#wallet");
		PTChatManager.setSkipDBPushSubjects(array);
		}

		// Runs last, after applicationContext is set, because the helper and PathUtil both receive
		// that context.
		hxSDKHelper.onInit(applicationContext);
		PathUtil.getInstance().initDirs(null, "files", applicationContext);

		weChatManager = PTWeChatManager.getInstance();
		weChatManager.initApi(this);
	}

	/**
	 * After a 1000 ms delay on the main-thread handler, the message is relabelled as a "$#system"
	 * message of type "$#wallet". It is then written to the database, added to the "$#system"
	 * chat, the unread count is refreshed, and the chat list and MainActivity, when present, are
	 * notified. setFrom must come before createChat, because the chat id is read back from
	 * getFrom.
	 */
	private void handlePushWalletWithdrawMessage(final PTChatMessage chatMessage0) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				chatMessage0.addExtendAttribute("$#system_type", "$#wallet");
				chatMessage0.setFrom("$#system");
				PTChatManager chatMgr = PTChatManager.getInstance(DemoApplication.getInstance());
				PTChat chat = chatMgr.createChat(chatMessage0.getFrom(), null);
				PTChatMessageDao dao = new PTChatMessageDao(DemoApplication.getInstance());
				dao.open();
				dao.addMessage(chatMessage0);
				dao.close();
				chat.addMessage(chatMessage0);
				chat.refreshUnreadMsgCount();
				chatMgr.OnChatListChanged();
				if (MainActivity.instance != null) {
					MainActivity.notifyNewMessage(chatMessage0, null);
				}
			}
		}, 1000);
	}

	/**
	 * 初始化图片加载配置
	 */
	private void initImageLoader() {
		// Images with an empty URI or a failed load show the launcher icon. Results are cached in
		// memory and on disk, with the disk cache capped at 50*1024*1024 = 52,428,800 bytes and
		// 100 files.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_launcher).showImageOnFail(R.drawable.ic_launcher)
				.cacheInMemory(true).cacheOnDisk(true).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.defaultDisplayImageOptions(defaultOptions).discCacheSize(50 * 1024 * 1024)
				.discCacheFileCount(100).writeDebugLogs().build();
		ImageLoader.getInstance().init(config);
	}

	/**
	 * The first call creates the client and an option with continuous updates, address lookup,
	 * forced Wi-Fi scans, mock locations off, the given interval and high accuracy. Later calls
	 * only stop the client and restart it with the existing option and listener. The time argument
	 * therefore applies only on the first call, and a battery-saving switch made by the listener
	 * stays in force.
	 */
	public void initLocation(long time) {
		if (mLocationClient == null) {
			// 初始化定位
			mLocationClient = new AMapLocationClient(this);
			// 初始化定位参数
			mLocationOption = new AMapLocationClientOption();
			//设置定位监听
			mLocationClient.setLocationListener(mLocationListener);
			//设置定位参数
			//设置是否返回地址信息
			mLocationOption.setNeedAddress(true);
			//设置是否只定位一次
			mLocationOption.setOnceLocation(false);
			//设置是否强制刷新WIFI
			mLocationOption.setWifiActiveScan(true);
			//设置是否允许模拟位置
			mLocationOption.setMockEnable(false);
			//设置定位间隔,单位毫秒
			mLocationOption.setInterval(time);

			mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

			//给定位客户端对象设置定位参数
			mLocationClient.setLocationOption(mLocationOption);
			//启动定位
			mLocationClient.startLocation();
		} else {
			mLocationClient.stopLocation();
			mLocationClient.setLocationOption(mLocationOption);
			mLocationClient.setLocationListener(mLocationListener);
			//启动定位
			mLocationClient.startLocation();
		}
	}

    /**
     * Falls back to saved preferences in two cases. A current fix with either coordinate exactly
     * zero is replaced by the saved pair, even when that pair is (0, 0). With no current fix, the
     * saved pair is used only if it is non-zero, so the result can be null. Example: a fix (31.2,
     * 0) with saved (31.2, 121.5) returns (31.2, 121.5).
     */
    public LatLng getGpsLatLng() {
        if (gpsLatLng != null) {
			Log.e(TAG, "gpsLatLng=" + gpsLatLng);
            Log.i(TAG, "gpsLatLng   longitude" + gpsLatLng.longitude+"   "+gpsLatLng.latitude);
            if (gpsLatLng.longitude == 0 || gpsLatLng.latitude == 0) {
                double latitude = SharedPrefsUtil.getValue(this, "latitude", 0.0);
                double longitude = SharedPrefsUtil.getValue(this, "longitude", 0.0);
                gpsLatLng= new LatLng(latitude, longitude);
                Log.i(TAG, "getValue  latitude:"+latitude+"     getValue  longitude:"+longitude);
				if (latitude != 0 || longitude != 0) {
					Log.i(TAG, "gpsLatLng= 0.0");
                    gpsLatLng= new LatLng(latitude, longitude);
                    return gpsLatLng;
                }
            }
        }else {
            Log.i(TAG, "gpsLatLng = null");
            double latitude = SharedPrefsUtil.getValue(this, "latitude", 0.0);
            double longitude = SharedPrefsUtil.getValue(this, "longitude", 0.0);
            if (latitude != 0 || longitude != 0) {
                gpsLatLng= new LatLng(latitude, longitude);
                return gpsLatLng;
            }
        }
        return gpsLatLng;
    }

	/**
	 * Prefers the city of the last fix. Before any fix it reads the saved city, and "000" when
	 * nothing has been saved.
	 */
	public String getGpsCity() {
		String city="";
		if (mAMapLocation != null) {
			city = mAMapLocation.getCity();
		} else {
			city = SharedPrefsUtil.getValue(this, locationCity, "000");
		}
		return city;
	}

	/**
	 * Restarts location updates through initLocation. Once the client exists, the 180000 ms
	 * argument does not change the interval.
	 */
	public void startLocation() {
		Log.e(TAG, "startLocation");
		initLocation(1000*60*3);
	}

	public void setGpsLatLng(LatLng gpsLatLng) {
		this.gpsLatLng = gpsLatLng;
	}
	public AMapLocation getaMapLocation() {
		Log.e(TAG, "mAMapLocation=" + mAMapLocation);

		return mAMapLocation;
	}

	private void getTime() {
	}

	private PTWeChatManager weChatManager;

	/**
	 * Returns null until onCreate has run.
	 */
	public static DemoApplication getInstance() {
		return instance;
	}


	/**
	 * 获取内存中好友user list
	 * 
	 * @return
	 */
	public Map<String, User> getContactList() {
		// These accessors keep no state of their own; the contact and top-user maps, user id and
		// password all live in hxSDKHelper.
		return hxSDKHelper.getContactList();
	}

	public Map<String, TopUser> getTopUserList() {
		return hxSDKHelper.getTopUserList();
	}

	/**
	 * 设置好友user list到内存中
	 * 
	 * @param contactList
	 */
	public void setContactList(Map<String, User> contactList) {
		hxSDKHelper.setContactList(contactList);
	}

	public void setTopUserList(Map<String, TopUser> contactList) {
		hxSDKHelper.setTopUserList(contactList);
	}

	/**
	 * 获取当前登陆用户名
	 * 
	 * @return
	 */
	public String getUserName() {
		return hxSDKHelper.getHXId();
	}

	/**
	 * 获取密码
	 * 
	 * @return
	 */
	public String getPassword() {
		return hxSDKHelper.getPassword();
	}

	/**
	 * 设置用户名
	 * 
	 * @param username
	 */
	public void setUserName(String username) {
		hxSDKHelper.setHXId(username);
	}

	/**
	 * 设置密码
	 * 
	 * @param pwd
	 */
	public void setPassword(String pwd) {
		hxSDKHelper.setPassword(pwd);
	}

	/**
	 * 退出登录
	 */
	public void logout() {
		Log.e(TAG, "logout");
		// The chat session is closed before the Hub user logs out; the Hub result is ignored.
		chatManager.logout();
		HubUser.current().logout(new HubHandler<Void>() {
			@Override
			public void handle(HubResult<Void> paramHubResult) {
			}
		});

	}

	@Override
	public void onTerminate() {
		// Unregisters the wallet listener and stops and destroys the location client.
		// mLocationClient is nulled, so a later initLocation would build a new client.
		if (chatManager != null) {
			chatManager.removeChatMessageChangedListener(msgReceivedListener);
			msgReceivedListener = null;
		}
		if (null != mLocationClient) {
			mLocationClient.stopLocation();
			mLocationClient.onDestroy();
		}
		mLocationClient = null;
		super.onTerminate();
	}

	/**
	 * Only the mobile and Wi-Fi network types are checked, and either one being connected is
	 * enough. It returns false when the application has not been created yet.
	 */
	public static boolean isNetworkConnected() {
		if (null == getInstance()) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo moInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return (null != moInfo && moInfo.isConnected()) || (null != wifiInfo && wifiInfo.isConnected());
	}

	/**
	 * Shows a Snackbar with white text on the view whose id is coordinatorLayout. Nothing is shown
	 * when the activity is null or has no such view.
	 */
	public static void showToast(Activity activity, int resId, boolean isShort) {
		if (activity != null) {
			CoordinatorLayout coordinatorLayout = (CoordinatorLayout) activity
					.findViewById(R.id.coordinatorLayout);
			if (coordinatorLayout != null) {
				Snackbar snackbar = Snackbar
						.make(coordinatorLayout,
								resId,
								isShort ? Snackbar.LENGTH_SHORT
										: Snackbar.LENGTH_LONG);
				TextView textView = (TextView) snackbar.getView()
						.findViewById(R.id.snackbar_text);
				textView.setTextColor(Color.WHITE);
				snackbar.show();
			}
		}
	}

	/**
	 * Same as the resource-id version, but takes the text directly.
	 */
	public static void showToast(Activity activity, String msg, boolean isShort) {
		if (activity != null) {
			CoordinatorLayout coordinatorLayout = (CoordinatorLayout) activity
					.findViewById(R.id.coordinatorLayout);
			if (coordinatorLayout != null) {
				Snackbar snackbar = Snackbar
						.make(coordinatorLayout,
								msg,
								isShort ? Snackbar.LENGTH_SHORT
										: Snackbar.LENGTH_LONG);
				TextView textView = (TextView) snackbar.getView()
						.findViewById(R.id.snackbar_text);
				textView.setTextColor(Color.WHITE);
				snackbar.show();
			}
		}
	}

	/**
	 * Searches for the coordinatorLayout view under the given view instead of in an activity, and
	 * shows nothing if it is missing.
	 */
	public static void showToast(View topView, int resId, boolean isShort) {
		if (topView != null) {
			CoordinatorLayout coordinatorLayout = (CoordinatorLayout) topView
					.findViewById(R.id.coordinatorLayout);
			if (coordinatorLayout != null) {
				Snackbar snackbar = Snackbar
						.make(coordinatorLayout,
								resId,
								isShort ? Snackbar.LENGTH_SHORT
										: Snackbar.LENGTH_LONG);
				TextView textView = (TextView) snackbar.getView()
						.findViewById(R.id.snackbar_text);
				textView.setTextColor(Color.WHITE);
				snackbar.show();
			}
		}
	}

	/**
	 * Same view-based lookup as above, with literal text.
	 */
	public static void showToast(View topView, String msg, boolean isShort) {
		if (topView != null) {
			CoordinatorLayout coordinatorLayout = (CoordinatorLayout) topView
					.findViewById(R.id.coordinatorLayout);
			if (coordinatorLayout != null) {
				Snackbar snackbar = Snackbar
						.make(coordinatorLayout,
								msg,
								isShort ? Snackbar.LENGTH_SHORT
										: Snackbar.LENGTH_LONG);
				TextView textView = (TextView) snackbar.getView()
						.findViewById(R.id.snackbar_text);
				textView.setTextColor(Color.WHITE);
				snackbar.show();
			}
		}
	}

	/**
	 * Receives the result of dataHubGet or dataHubPut. Apart from the early login failure, which
	 * is reported on the caller's thread, both methods run on the worker thread, so UI work must
	 * be posted back.
	 */
	public interface DateHubCallBack {
		public void onFinish(String response);

		public void onError(String errorMsg);
	}

	/**
	 * Checks for a logged-in user with a session token on the caller's thread and fails at once
	 * without one. Otherwise the request runs on a new thread for every call.
	 */
	public static void dataHubGet(final String endPoint, final DateHubCallBack callback) {
		final HubUser hubUser = HubUser.current();
		if (hubUser == null || hubUser.getToken() == null) {
			if (callback != null) {
				callback.onError("The user is invalid, please login first");
			}
			return;
		}
		new Thread() {
			@Override
			public void run() {
				super.run();
				DemoApplication.dataHubGetInternal(endPoint, callback);
			}
		}.start();
	}

	/**
	 * Sends Http_Server + endPoint with the session token in the X-HUB-SESSION header. A 200
	 * status hands the body to onFinish; any other status hands the body to onError. Read failures
	 * and request exceptions pass the exception text to onError. The user is looked up again
	 * because it may have changed since the thread started.
	 */
	private static void dataHubGetInternal(String endPoint, DateHubCallBack callback) {
		HubUser hubUser = HubUser.current();
		if (hubUser == null) {
			if (callback != null) {
				callback.onError("The user is invalid, please login first");
			}
			return;
		}
		HttpClient client = getHttpsClient();
		HttpGet get = new HttpGet(Http_Server + endPoint);
		Log.e(TAG, "dataHubGetInternal " + Http_Server + endPoint);
		try {
			get.setHeader("X-HUB-SESSION", hubUser.getToken());
			HttpResponse res = client.execute(get);

			if (res.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = res.getEntity();
				String body = null;
				try {
					body = EntityUtils.toString(entity);
					Log.d(TAG, "dataHubGetInternal " + "response=" + body);
					if (callback != null) {
						callback.onFinish(body);
					}
				} catch (IOException e) {
					e.printStackTrace();
					if (callback != null) {
						callback.onError(e.toString());
					}
					Log.d(TAG, "dataHubGetInternal " + "response=" + body);
				}
			} else {
				HttpEntity entity = res.getEntity();
				String body = null;
				try {
					body = EntityUtils.toString(entity);
					Log.d(TAG, "dataHubGetInternal " + "error response=" + body);
					if (callback != null) {
						callback.onError(body);
					}
				} catch (IOException e) {
					e.printStackTrace();
					if (callback != null) {
						callback.onError(e.toString());
					}
					Log.d(TAG, "dataHubGetInternal " + "error response=" + body);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "dataHubGet " + e.toString());
			if (callback != null) {
				callback.onError(e.toString());
			}
		}
	}

	/**
	 * Same login check and worker-thread hand-off as dataHubGet, carrying msg as the request body.
	 */
	public static void dataHubPut(final String endPoint, final String msg, final DateHubCallBack callback) {
		final HubUser hubUser = HubUser.current();
		if (hubUser == null || hubUser.getToken() == null) {
			if (callback != null) {
				callback.onError("The user is invalid, please login first");
			}
			return;
		}
		new Thread() {
			@Override
			public void run() {
				super.run();
				DemoApplication.dataHubPutInternal(endPoint, msg, callback);
			}
		}.start();
	}

	/**
	 * Sends msg as a UTF-8 JSON body with the session token header. The status handling matches
	 * dataHubGetInternal: the body goes to onFinish on 200, otherwise to onError.
	 */
	private static void dataHubPutInternal(String endPoint, String msg, DateHubCallBack callback) {
		HubUser hubUser = HubUser.current();
		if (hubUser == null) {
			if (callback != null) {
				callback.onError("The user is invalid, please login first");
			}
			return;
		}
		HttpClient client = getHttpsClient();
		HttpPut put = new HttpPut(Http_Server + endPoint);
		Log.e(TAG, "dataHubGetInternal " + Http_Server + endPoint);
		try {
			StringEntity s = new StringEntity(msg, "UTF-8");
			put.setEntity(s);
			put.setHeader("Content-type", "application/json");
			put.setHeader("X-HUB-SESSION", hubUser.getToken());
			HttpResponse res = client.execute(put);

			if (res.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = res.getEntity();
				String body = null;
				try {
					body = EntityUtils.toString(entity);
					Log.d(TAG, "dataHubGetInternal " + "response=" + body);
					if (callback != null) {
						callback.onFinish(body);
					}
				} catch (IOException e) {
					e.printStackTrace();
					if (callback != null) {
						callback.onError(e.toString());
					}
					Log.d(TAG, "dataHubGetInternal " + "response=" + body);
				}
			} else {
				HttpEntity entity = res.getEntity();
				String body = null;
				try {
					body = EntityUtils.toString(entity);
					Log.d(TAG, "dataHubGetInternal " + "error response=" + body);
					if (callback != null) {
						callback.onError(body);
					}
				} catch (IOException e) {
					e.printStackTrace();
					if (callback != null) {
						callback.onError(e.toString());
					}
					Log.d(TAG, "dataHubGetInternal " + "error response=" + body);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "dataHubGet " + e.toString());
			if (callback != null) {
				callback.onError(e.toString());
			}
		}
	}

	/**
	 * Builds a new client on every call, each with its own thread-safe connection manager, so
	 * connections are not shared between requests. Requests use HTTP/1.1, UTF-8 content and
	 * expect-continue; http maps to port 80 and https to 443 with the default SSL socket factory.
	 */
	public static HttpClient getHttpsClient() {
		BasicHttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpProtocolParams.setUseExpectContinue(params, true);

		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		ClientConnectionManager connMgr = new ThreadSafeClientConnManager(params, schReg);

		return new DefaultHttpClient(connMgr, params);
	}

    /**
     * Per-chat-id flags marking which chats have been refreshed from the server; getChatAfterLogin
     * clears all of them.
     */
    private Map<String, Boolean> isChatReFreshFromDataHubMap = new HashMap<>();
	/**
	 * 判断chat是否已刷新，保证chat不重复刷新
	 * @param chatID
	 * @return
	 */
	public boolean isChatCheck(String chatID){
		// Returns false for a null id and for any id that was never set.
		if (chatID != null && isChatReFreshFromDataHubMap.containsKey(chatID)) {
			return isChatReFreshFromDataHubMap.get(chatID);
		}
		return false;
	}
	public void setChatCheck(String chatID, boolean isCheck){
		// Null ids are ignored, so a null id can never read as checked.
		if (chatID != null) {
			isChatReFreshFromDataHubMap.put(chatID, isCheck);
		}
	}


	/**
	 * Does nothing unless isJustLogin is set, then clears it. It sends the last fix to the chat
	 * server, resets the refresh flags and fetches "/document/chat". The callback runs on the
	 * worker thread; the list refresh is posted to MainActivity's UI thread.
	 */
	public void getChatAfterLogin(){
		Log.e(TAG, "dataHubGet getChatAfterLogin isJustLogin=" + isJustLogin);
		if (!isJustLogin) {
			return;
		}
		isJustLogin = false;
		Log.e(TAG, "dataHubGet getChatAfterLogin isJustLogin=" + isJustLogin);

		if (mAMapLocation != null) {
			double geoLat = mAMapLocation.getLatitude();
			double geoLng = mAMapLocation.getLongitude();
			PTChatManager.getInstance(this.getApplicationContext()).sendLocation(geoLng, geoLat,
					new PTMessageDeliveryCallback() {
						@Override
						public void onActionPerformed(boolean r,PTMessage.MessageStatus status) {
							Log.d(TAG, "sendLocation r=" + r + " | status=" + status.toString());
						}
					});
		}
		isChatReFreshFromDataHubMap.clear();
		DemoApplication.dataHubGet("/document/chat", new DemoApplication.DateHubCallBack() {
			public void onError(String errorMsg) {
				Log.e(TAG, "dataHubGet error=" + errorMsg);
			}

			public void onFinish(String response) {
				Log.e(TAG, "dataHubGet response=" + response);
				// Expects an object with http_code 200 and a "data" array of strings. Each string
				// holds a client id, a JSON payload and a timestamp, split at its first and last
				// dot. Example: "u1_phone.{...}.123" gives client id "u1_phone", timestamp "123"
				// and the JSON between.
				JSONTokener jsonParser = new JSONTokener(response);
				try {
					org.json.JSONObject resp = (org.json.JSONObject) jsonParser.nextValue();
					if (resp.has("http_code")) {
						int httpCode = resp.getInt("http_code");
						if (httpCode == 200 && resp.has("data")) {
							JSONArray array = resp.getJSONArray("data");
							if (array == null || array.length() == 0 ) {
								return;
							}
							int len = array.length();
							String name = PTChatManager.getInstance(DemoApplication.getInstance()).getCurrentUserID();
							List<PTChatMessage> messageList = new ArrayList<PTChatMessage>();
							for (int i = 0; i < len; i++) {
								String payload = array.getString(i);
								Log.e(TAG, "dataHubGet payload=" + payload);
								String m0 = ".";
								String m1 = ".";
								int i0 = payload.indexOf(m0);
								int i1 = payload.lastIndexOf(m1);
								if (i0 < 0 || i1 < 0) {
									Log.e(TAG, "getChatAfterLogin Received Message is illegal ( no client id and timestamp" );
									continue;
								}
								String clientID = payload.substring(0, i0);
								String timestampStr = payload.substring(i1 + m1.length());
								payload = payload.substring(i0 + 1, i1);

								Log.e(TAG, "dataHubGet clientID=" + clientID);
								Log.e(TAG, "dataHubGet timestampStr=" + timestampStr);
								Log.e(TAG, "dataHubGet payload=" + payload);
								long timeStamp;
								try {
									// "000" is appended to turn seconds into milliseconds, e.g.
									// "123" becomes 123000. If the result does not fit in a long,
									// as with a 17-digit value growing to 20 digits, the string is
									// parsed as it stands. If that also fails, the entry is
									// skipped.
									timeStamp = Long.parseLong(timestampStr + "000");
								} catch (Exception e) {
									Log.e(TAG, e.toString());
									try {
										timeStamp = Long.parseLong(timestampStr);
									} catch (Exception ex) {
										Log.e(TAG, ex.toString());
										continue;
									}
								}
								try {
									// An entry is skipped when it has no "id", when "data" is
									// "push", when "type" is "sip", or when "to" is missing. A
									// missing "from" is taken from the client id up to its first
									// underscore, e.g. "u1_phone" gives "u1".
									org.json.JSONObject jsonMessageData = (org.json.JSONObject) new JSONTokener(payload).nextValue();
									String dataTag = null;
									if (jsonMessageData.has("data")) {
										dataTag = jsonMessageData.getString("data");
									}

									String messageID;
									if (jsonMessageData.has("id")) {
										messageID = jsonMessageData.getString("id");
									} else {
										Log.e(TAG, "getChatAfterLogin messageID is null" );
										continue;
									}
									if (dataTag != null && "push".equals(dataTag)) {
										Log.e(TAG, "getChatAfterLogin is push message ");
										continue;
									}
									String type = null;
									if (jsonMessageData.has("type")) {
										type = jsonMessageData.getString("type");
									}
									if (type != null && type.equals("sip")) {
										Log.e(TAG, "getChatAfterLogin is sip message ");
										continue;
									}

									String from = null;
									if (jsonMessageData.has("from")) {
										from = jsonMessageData.getString("from");
									}
									if (from == null) {
										int j = clientID.indexOf("_");
										if (j >= 0) {
											from = clientID.substring(0, j);
										} else {
											from = clientID;
										}
									}
									String to1;
									if (jsonMessageData.has("to")) {
										to1 = jsonMessageData.getString("to");
									} else {
										Log.e(TAG, "getChatAfterLogin to is null" );
										continue;
									}

									String subject = null;
									if (jsonMessageData.has("subject")) {
										subject = jsonMessageData.getString("subject");
									}

									Object messageBody = null;
									if (jsonMessageData.has("body")) {
										messageBody = jsonMessageData.get("body");
									}

									Object extAttr = null;
									if (jsonMessageData.has("ext")) {
										extAttr = jsonMessageData.get("ext");
									}

									PTChatMessage chatMessage = new PTChatMessage();
									chatMessage.setSubject(subject);
									chatMessage.parseMessageFromServer(messageID, from, messageBody, "chat", timeStamp, extAttr);
									chatMessage.setTo(to1);
									// Received means addressed to the current user. Every fetched
									// message is a one-to-one chat and is marked read.
									chatMessage.setReceived(to1.equals(name));
									chatMessage.setGroup(false);
									chatMessage.setRead(true);
									// Among push messages, only "$#order" survives. It is dropped
									// when sent by "SYS" or "$SYS", and otherwise its body is
									// replaced with empty text. Every other push subject is
									// dropped.
									if (chatManager.isPushMessage(chatMessage)) {
										if ("$#order".equals(chatMessage.getSubject())) {
											if ("SYS".equals(chatMessage.getFrom()) || "$SYS".equals(chatMessage.getFrom())) {
												continue;
											}
											PTTextMessageBody msgBody = new PTTextMessageBody("");
											chatMessage.setBody(msgBody);
											chatMessage.setBodyType(PTChatMessage.BodyType.TXT);
										} else {
											continue;
										}
									}
									messageList.add(chatMessage);
								} catch (org.json.JSONException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							Log.e(TAG, "dataHubGet list.size=" + messageList.size());

							if (messageList.size() > 0) {
								PTChatManager mgr = (PTChatManager) PTChatManager.getInstance(DemoApplication.instance);
								// The list goes to the chat manager first; the per-type steps
								// below then adjust the resulting messages and their stored
								// copies.
								mgr.handleMessageFromDataHub(messageList, false, true);
								PTChatMessage.BodyType bodyType;
								for (PTChatMessage chatMessage0 : messageList) {
									bodyType = chatMessage0.getBodyType();
									if (bodyType == PTChatMessage.BodyType.TXT) {
										PTTextMessageBody textMessageBody = (PTTextMessageBody) chatMessage0.getBody();
									} else if (bodyType == PTChatMessage.BodyType.IMAGE) {
										// Image messages get a local path in the image directory
										// and a thumbnail path, both built from the remote file
										// name. The message is saved in progress, then the file is
										// downloaded.
										chatMessage0.setStatus(PTMessage.MessageStatus.Inprogress);
										PTImageMessageBody msgBody = (PTImageMessageBody) chatMessage0.getBody();
										// localFileName keeps only the last path component, so
										// "a/b/c.jpg" gives "c.jpg". A null name, or one ending in
										// "." or "..", gives null and leaves the local URLs unset.
										String imageFileName = localFileName(msgBody.getFileName());
										if (imageFileName != null) {
											msgBody.setLocalUrl(new File(PathUtil.getInstance().getImagePath(), imageFileName).getAbsolutePath());

											msgBody.setThumbnailUrl(new File(ImageUtils.getThumbnailImagePath(imageFileName)).getAbsolutePath());
										}
										PTChatMessageDao dao = new PTChatMessageDao(DemoApplication.this.getApplicationContext());
										dao.open();
										dao.updateMessage(chatMessage0);
										dao.close();
										ChatActivity.downloadFile(DemoApplication.this.getApplicationContext(), msgBody.getRemoteUrl(), msgBody.getLocalUrl(),chatMessage0, true,null);
									} else if (bodyType == PTChatMessage.BodyType.VIDEO) {
										chatMessage0.setStatus(PTMessage.MessageStatus.Inprogress);
										PTVideoMessageBody videoMessageBody = (PTVideoMessageBody) chatMessage0.getBody();
									} else if (bodyType == PTChatMessage.BodyType.LOCATION) {
										PTLocationMessageBody locationMessageBody = (PTLocationMessageBody) chatMessage0.getBody();
									} else if (bodyType == PTChatMessage.BodyType.VOICE) {
										chatMessage0.setStatus(PTMessage.MessageStatus.Inprogress);
										PTVoiceMessageBody msgBody = (PTVoiceMessageBody) chatMessage0.getBody();
										String voiceFileName = localFileName(msgBody.getFileName());
										if (voiceFileName != null) {
											msgBody.setLocalUrl(VoiceRecorder.getVoiceFilePathByFileName(voiceFileName));
										}
										PTChatMessageDao dao = new PTChatMessageDao(DemoApplication.this.getApplicationContext());
										dao.open();
										// The stored copy is read before updateMessage, so a
										// listened flag set earlier is carried over instead of
										// being overwritten.
										PTChatMessage msgOld = dao.getMessageById(chatMessage0.getMessageID());
										if (msgOld != null && msgOld.isListened()) {
											chatMessage0.setListened(true);
										}
										dao.updateMessage(chatMessage0);
										dao.close();
										ChatActivity.downloadFile(DemoApplication.this.getApplicationContext(), msgBody.getRemoteUrl(), msgBody.getLocalUrl(),chatMessage0, true,null);
									} else if (bodyType == PTChatMessage.BodyType.FILE) {
										chatMessage0.setStatus(PTMessage.MessageStatus.Inprogress);
										PTNormalFileMessageBody normalFileMessageBody = (PTNormalFileMessageBody) chatMessage0.getBody();
									} else if (bodyType == PTChatMessage.BodyType.SIP_AUDIO || bodyType == PTChatMessage.BodyType.SIP_VIDEO) {
										// Call records are forced to read and saved again.
										chatMessage0.setRead(true);
										PTChatMessageDao dao = new PTChatMessageDao(DemoApplication.this.getApplicationContext());
										dao.open();
										dao.updateMessage(chatMessage0);
										dao.close();
									} else if (bodyType == PTChatMessage.BodyType.RedPacket) {
										PTRedPacketMessageBody redPacketMessageBody = (PTRedPacketMessageBody) chatMessage0.getBody();
									} else if (bodyType == PTChatMessage.BodyType.PEOPLE) {
										PTPeopleMessageBody peopleMessageBody = (PTPeopleMessageBody) chatMessage0.getBody();
									} else if (bodyType == PTChatMessage.BodyType.FAVORITE) {
										PTFavoriteMessageBody msgBody = (PTFavoriteMessageBody) chatMessage0.getBody();
									} else if (bodyType == PTChatMessage.BodyType.COMMENT) {
										PTCommentMessageBody msgBody = (PTCommentMessageBody) chatMessage0.getBody();
									}
								}
								// Refreshes the chat list once after all messages have been
								// handled.
								DemoApplication.this.onChatListChanged();
							}
						}
					}
				} catch (org.json.JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Returns the last path component of fileName, so "../x.jpg" gives "x.jpg". It returns null
	 * for null, empty, "." or "..".
	 */
	private static String localFileName(String fileName) {
		if (fileName == null) {
			return null;
		}
		String name = new File(fileName).getName();
		if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
			return null;
		}
		return name;
	}

	private void onChatListChanged() {
		// Skipped when MainActivity is gone or finishing; otherwise the chat manager is notified
		// on that activity's UI thread.
		MainActivity activity = MainActivity.instance;
		if (activity != null && !activity.isFinishing()) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					((PTChatManager) PTChatManager.getInstance(DemoApplication.getInstance())).OnChatListChanged();
				}
			});
		}
	}
	/**
	 * Shared by both alarm methods and stopAlram. While it is non-null, a start call does nothing,
	 * so two sounds never overlap.
	 */
	private MediaPlayer mMediaPlayer;


	/**
	 * Loads a packaged sound by its raw numeric resource id and plays it once on the notification
	 * stream. When that stream's volume is zero, the player is released and nothing plays. When
	 * playback completes, stopAlram releases the player. A failure to set the data source is only
	 * logged.
	 */
	public void startHangupAlarm() {
		Log.i(TAG,"startAlarm");
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
			Log.i(TAG,"startAlarm 111");

			try {
				Uri resUri = Uri.parse("android.resource://" + getPackageName() + "/2131099648");//设置铃声
				Log.i(TAG,"startAlarm uri="+resUri);
				mMediaPlayer.setDataSource(this, resUri);
				Log.i(TAG,"startAlarm 222");
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(TAG,"startAlarm 333");
			}
			AudioManager audioManager = (AudioManager) this
					.getSystemService(Context.AUDIO_SERVICE);
			Log.i(TAG,"startAlarm 444");
			if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
				Log.i(TAG, "startAlarm 555");
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
				mMediaPlayer.setLooping(false);
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						DemoApplication.this.stopAlram();
					}
				});
				try {
					mMediaPlayer.prepare();
					Log.i(TAG,"startAlarm 666");
				} catch (Exception e) {
					e.printStackTrace();
					Log.i(TAG,"startAlarm 777");
				}

				mMediaPlayer.start();
				Log.i(TAG,"startAlarm 888");
			} else {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
	}
	/**
	 * Plays the same resource, with the same volume check and release on completion, as
	 * startHangupAlarm.
	 */
	public void startSendVoiceAlarm() {
		Log.i(TAG,"startAlarm");
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
			Log.i(TAG,"startAlarm 111");

			try {
				Uri resUri = Uri.parse("android.resource://" + getPackageName() + "/2131099648");//设置铃声
				Log.i(TAG,"startAlarm uri="+resUri);
				mMediaPlayer.setDataSource(this, resUri);
				Log.i(TAG,"startAlarm 222");
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(TAG,"startAlarm 333");
			}
			AudioManager audioManager = (AudioManager) this
					.getSystemService(Context.AUDIO_SERVICE);
			Log.i(TAG,"startAlarm 444");
			if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
				Log.i(TAG, "startAlarm 555");
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
				mMediaPlayer.setLooping(false);
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						DemoApplication.this.stopAlram();
					}
				});
				try {
					mMediaPlayer.prepare();
					Log.i(TAG,"startAlarm 666");
				} catch (Exception e) {
					e.printStackTrace();
					Log.i(TAG,"startAlarm 777");
				}

				mMediaPlayer.start();
				Log.i(TAG,"startAlarm 888");
			} else {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
	}

	/**
	 * Stops playback if it is running, then releases the player and clears the field so the next
	 * start builds a new one.
	 */
	public void stopAlram() {
		Log.i(TAG,"stopAlram 111");
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
			Log.i(TAG,"stopAlram 222");
		}
	}
	/**
	 * Acts only on HubInvalidSessionException while a user is current. It logs that user in again;
	 * the outcome is only logged, and the caller is not told.
	 */
	public static void handleHubException(HubException ex) {
		if (ex == null || !(ex instanceof HubInvalidSessionException)) {
			return;
		}
		HubUser hubUser = HubUser.current();
		if (hubUser == null) {
			return;
		}
		hubUser.login(new HubHandler<HubUser>() {
			public void handle(HubResult<HubUser> hubResult) {
				if (hubResult.isSuccess()) {
					HubUser user = (HubUser) hubResult.value();
					Log.e(TAG, "handleHubException logged user=" + user.toString());
				} else {
					Log.e(TAG, "handleHubException logged error:" + hubResult.error());
				}
			}
		});
	}

}

/*
 * Runs the full-screen screen for one audio or video call, driven by the PTCallManager singleton.
 * Intent extras say whether this side placed the call, and can restore a call that is already
 * running: the record message, start time, speaker state and mute state. Call state changes reach
 * callStateListener and are forwarded on the UI thread, either to onCallConnected or to the end
 * path (disconnect2 or showCallError). Each end path that finishes the screen goes through
 * disconnect2, which settles endStatus and, for the caller, sends the call record message. A
 * proximity sensor listener holds a screen-off wake lock while the phone is near, and a
 * self-reposting handler task updates the duration text and hangs up once the allowed minutes run
 * out.
 */
package com.cyridor.app.activity.message;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.commit451.nativestackblur.NativeStackBlur;
import com.zenmeza.android.sdk.manager.PTCallManager;
import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.PTChat;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.android.sdk.model.message.PTChatMessage.BodyType;
import com.zenmeza.android.sdk.model.message.PTMessage;
import com.zenmeza.android.sdk.model.message.PTMessageDeliveryCallback;
import com.zenmeza.android.sdk.model.msgbody.PTSipAudioMessageBody;
import com.zenmeza.android.sdk.model.msgbody.PTSipVideoMessageBody;
import com.zenmeza.android.sdk.rtc.PercentFrameLayout;
import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.utils.AppUtils;
import com.cyridor.app.utils.ImageUtils;
import com.cyridor.app.utils.PTAsyncImageLoader;
import com.cyridor.app.utils.ToastUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Map;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class PTCallActivity extends Activity {
	/**
	 * Request code for the PendingIntent built in showCallNotification. With FLAG_UPDATE_CURRENT,
	 * a later build under the same code replaces the extras of the earlier one.
	 */
	private static final int NOTIFICATION_REQUEST_CODE = 100;
	/**
	 * Static, so it outlives a single activity instance. cancelCallNotification clears it, and
	 * updateDuration pushes the running time only while both this and notification are non-null.
	 */
	static RemoteViews notificationRemoteViews;
	private static Notification notification;
	public static final String LOG_TAG = "PTCallActivity";
	/**
	 * 60,000 ms; HOUR_MILLIS below is 3,600,000 ms. updateDuration splits the elapsed time with
	 * both.
	 */
	private static final long MINUTE_MILLIS = 60 * 1000;


	private static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;
	/**
	 * Intent extra keys. showCallNotification writes all of them and onCreate reads them back when
	 * the screen is relaunched.
	 */
	public static final String INITIATOR_KEY = "KeyInitiator";
	public static final String CHAT_MESSAGE_KEY = "KeyChatMessage";
	public static final String START_TIME_KEY = "KeyStartTime";
	public static final String CALL_START_TIME_KEY = "KeyCallStartTime";
	public static final String SPEAKER_ON_KEY = "KeyIsSpeakerOn";
	public static final String MUTE_KEY = "KeyIsMute";
	public static final String INIT_TIME_KEY = "KeyInitTime";
	/**
	 * Keys of the extended attributes that disconnect2 adds to the record message before sending
	 * it.
	 */
	public static final String END_STATUS_KEY = "end_status";
	public static final String END_NOT_ENOUGH_MONEY_KEY = "end_not_enough_money";
	/**
	 * Values for endStatus. It starts at ERROR, becomes CONNECTED in onCallConnected, is set to
	 * BUSY or ERROR by showCallError, and is set to a hang-up side by disconnect2 when no error
	 * occurred and the call never connected.
	 */
	public static final int END_STATUS_ERROR = 1;
	public static final int END_STATUS_CALLER_HANGUP = 2;
	public static final int END_STATUS_CALLEE_HANGUP = 3;
	public static final int END_STATUS_CONNECTED = 4;
	public static final int END_STATUS_BUSY = 5;

	/**
	 * Percent position and size passed to PercentFrameLayout.setPosition, so the remote video
	 * fills the whole layout.
	 */
	private static final int ZERO_POSITION_A = 0;
	private static final int ZERO_POSITION_B = 0;
	private static final int FULL_SIZE_A = 100;
	private static final int FULL_SIZE_B = 100;

	/**
	 * Percent inset for the local preview once connected. It starts 72% from the left and 65% from
	 * the top and spans 25% by 25%, so its right edge sits at 97% and its bottom edge at 90%.
	 */
	private static final int LOCAL_VIDEO_X = 72;
	private static final int LOCAL_VIDEO_Y = 65;
	private static final int LOCAL_VIDEO_WIDTH = 25;
	private static final int LOCAL_VIDEO_HEIGHT = 25;

	/**
	 * Full-screen placement for the local preview while the call is still ringing.
	 */
	private static final int ZERO_POSITION_C = 0;
	private static final int ZERO_POSITION_D = 0;
	private static final int FULL_SIZE_C = 100;

	private SurfaceViewRenderer localVideoView;
	private SurfaceViewRenderer remoteVideoView;
	private PercentFrameLayout localVideoLayout;
	private PercentFrameLayout remoteVideoLayout;

	/**
	 * Toggled by scaleRenderButton. It always applies to the remote view, and to the local view
	 * only before the call connects.
	 */
	RendererCommon.ScalingType scalingType;

	/**
	 * Set in onResume and cleared in onPause, onDestroy and finishWithResult. showCallError uses
	 * it to choose between a dialog and an immediate disconnect, and the delayed "not nearby" hint
	 * checks it.
	 */
	boolean isForeground;

	/**
	 * Set to null in onDestroy. The proximity listener fetches the manager again when it finds it
	 * null.
	 */
	PTCallManager callManager;

	private View incomingCallControlLayout;

	private View inCallLayout;

	private View endCallButton;

	private View switchCameraButton;

	private View scaleRenderButton;

	private View connectionStateInfoLayout;

	private TextView connectionStatusTitle;

	/**
	 * Read from the intent. It decides the initial controls, whether onCreate builds a record
	 * message, how disconnect2 maps a hang-up to an end status, and whether a record is sent.
	 */
	private boolean isInitiator;

	/**
	 * Call record. It comes from the intent, or is built in onCreate, and onCreate builds one only
	 * for the initiator. The body's duration field first holds the connect timestamp and is turned
	 * into the elapsed time in disconnect2.
	 */
	private PTChatMessage chatMessage;

	/**
	 * Current microphone and speaker state. Both are reapplied to the manager and carried through
	 * the notification intent.
	 */
	boolean isMuted;

	boolean isSpeakerOn;



	Bitmap avatarBitmap;

	/**
	 * Taken in onCreate and fetched again if still null in onCallConnected and disconnect2. It is
	 * written into the record body.
	 */
	private String currentSipId;
	private SensorManager sensorManager;

	private View permissionPopup;

	private View rootPopup;

	/**
	 * Wall-clock millis at which the call connected; 0 means it has not connected yet. It can be
	 * restored from the intent or from an already-connected message body.
	 */
	private long startTime;

	/**
	 * When the call attempt began, taken from the intent or else the launch time. showCallError
	 * compares it against 30 s to tell "busy" from "not nearby".
	 */
	private long initTime;

	private boolean controlsVisible = true;

	/**
	 * Set by hangUp before ending the call. disconnect2 uses it to decide which side ended an
	 * unanswered call, and to skip the "terminated" toast.
	 */
	private boolean localHangUp = false;

	/**
	 * Set by showCallError. It keeps the endStatus chosen there and suppresses the "terminated"
	 * toast in disconnect2.
	 */
	private boolean errorOccurred = false;
	boolean callConnected = false;

	private int endStatus = END_STATUS_ERROR;
	/**
	 * Maximum call minutes; -1 means no limit. It is set from the KeyCallRestTime SIP attribute,
	 * and updateDuration only checks values above 0.
	 */
	private long maxCallMinutes = -1;
	private PowerManager powerManager = null;
	/**
	 * Created in onCreate inside a try block. The sensor listener and onDestroy only touch it
	 * inside try/catch.
	 */
	PowerManager.WakeLock  proximityWakeLock = null;

	/**
	 * Set when the minute limit is reached. disconnect2 then adds END_NOT_ENOUGH_MONEY_KEY to the
	 * record.
	 */
	private boolean notEnoughMoney = false;

	/**
	 * Guard shared by the end and reject buttons and the back key, so user actions start hangUp
	 * once. updateDuration calls hangUp directly, without this guard.
	 */
	boolean hangUpInProgress = false;
	/**
	 * Elapsed time from the most recent timer tick. disconnect2 stores it as the duration of a
	 * video call.
	 */
	private long callDurationMillis = 0;

	/**
	 * Most recently posted tick. updateDuration removes it from the handler once the timer is
	 * stopped.
	 */
	private Runnable durationUpdater = null;

	/**
	 * A near reading acquires the proximity wake lock, which lets the system turn the screen off.
	 * A far reading reapplies the speaker state; while the lock is still held, the state is
	 * reapplied again on the UI handler.
	 */
	private SensorEventListener proximitySensorListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			// Uses the application context from the app singleton, so the manager can be fetched
			// again even after onDestroy has set callManager to null.
			final Context applicationContext = TimeApplication.getInstance().getApplicationContext();
			try {
				if(callManager==null){
					callManager = PTCallManager.getInstance(applicationContext);
				}
				float[] its = event.values;
				if (its != null && event.sensor.getType() == Sensor.TYPE_PROXIMITY)
				{
					Log.e(LOG_TAG,"onSensorChanged  its[0]="+its[0]);
					// Only a reading of exactly 0.0 counts as near; any other distance counts as
					// far.
					if (its[0] == 0.0)
					{// 贴近手机
						Log.e(LOG_TAG,"onSensorChanged  hands up");
						Log.d(LOG_TAG, "hands up in calling activity");
						// The isHeld check means repeated near readings acquire the lock once.
						// acquire() is called without a timeout.
						if (!proximityWakeLock.isHeld())
						{
							proximityWakeLock.acquire(); 
							if(callManager!=null){
								callManager.setSpeakerOn(isSpeakerOn);
							}
						}

					} else
					{
						Log.e(LOG_TAG,"onSensorChanged  hands moved");
						if(callManager!=null){
							callManager.setSpeakerOn(isSpeakerOn);
						}
						if (proximityWakeLock.isHeld())
						{

							Log.e(LOG_TAG,"onSensorChanged  hands moved localWakeLock.isHeld()");
							// Speaker routing is reapplied right away and again after 100 ms and
							// 500 ms. Each run fetches the manager again if it has been nulled
							// meanwhile.
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									if(callManager==null){
										callManager = PTCallManager.getInstance(applicationContext);
									}
									if(callManager!=null){
										callManager.setSpeakerOn(isSpeakerOn);
									}
								}
							});
							uiHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if(callManager==null){
										callManager = PTCallManager.getInstance(applicationContext);
									}
									if(callManager!=null){
										callManager.setSpeakerOn(isSpeakerOn);
									}
								}
							},100);
							uiHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if(callManager==null){
										callManager = PTCallManager.getInstance(applicationContext);
									}
									if(callManager!=null){
										callManager.setSpeakerOn(isSpeakerOn);
									}
								}
							},500);
						} else
						{
							// A non-reference-counted lock is fully released by a single
							// release(), however many times it was acquired.
							proximityWakeLock.setReferenceCounted(false);
							proximityWakeLock.release();
							Log.e(LOG_TAG,"onSensorChanged  hands moved setSpeakerOn="+isSpeakerOn);
						}
					}

				}
			}catch (Exception e){
				// Any exception in the handler is logged and dropped, for example one thrown when
				// the wake lock was never created.
				Log.e(LOG_TAG,e.toString());
			}
		}
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};

	private PTCallManager.OnStateChangeListener callStateListener = new PTCallManager.OnStateChangeListener() {

		// The manager may call this off the UI thread, so both handled states are posted to the UI
		// thread. For state 15, a null extra is a normal end; otherwise extra is cast to a String
		// error message. Other states are ignored.
		@Override
		public void onCallStateChanged(int callState, final Object extra) {
			// 14: call connected, 15: call ended
			if(callState==14){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onCallConnected();
					}
				});

				return;
			}else if(callState==15){

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(extra==null){
							disconnect2();
						}else{
							showCallError((String)extra);
						}
					}
				});

				return;
			}
		}
	};
	private boolean durationRunning = false;

	Handler uiHandler = new Handler();

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Builds an android.resource URI from the package name and a fixed numeric resource id.
		// The SDK uses it as the outgoing ring sound, played on the notification stream.
		Uri ringtoneUri = Uri.parse("android.resource://" + getApplication().getPackageName() + "/2131099656");
		PTChatManager.setOutgoingAssetUri(ringtoneUri);
		PTChatManager.setCallAlertStream(AudioManager.STREAM_NOTIFICATION);

		// These window flags keep the call screen on, wake it, and show it over the lock screen;
		// the system UI flags hide the status and navigation bars.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(LayoutParams.FLAG_FULLSCREEN //
				| LayoutParams.FLAG_KEEP_SCREEN_ON//
				| LayoutParams.FLAG_DISMISS_KEYGUARD//
				| LayoutParams.FLAG_SHOW_WHEN_LOCKED//
				| LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().getDecorView().setSystemUiVisibility(  
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY   
						| View.SYSTEM_UI_FLAG_FULLSCREEN   
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		setContentView(R.layout.act_call);

		scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;

		// Removes any ongoing-call notification left by an earlier instance, such as when the
		// screen is reopened from that notification.
		cancelCallNotification();

		final Intent intent = getIntent();
		isInitiator = intent.getBooleanExtra(INITIATOR_KEY, false);
		chatMessage = (PTChatMessage)intent.getSerializableExtra(CHAT_MESSAGE_KEY);
		startTime = intent.getLongExtra(START_TIME_KEY, 0);
		initTime = intent.getLongExtra(INIT_TIME_KEY, System.currentTimeMillis());
		Log.e(LOG_TAG,"chatMessage="+chatMessage);
		callManager = PTCallManager.getInstance(getApplicationContext());
		// Without a passed-in message, only the initiator builds one, as video or audio according
		// to the manager's mode. The callee keeps null.
		if(chatMessage==null){
			if(callManager.isVideoEnabled()){
				if(isInitiator)
					chatMessage = PTChatMessage.createSipVideoMessage(callManager.getUserID(),callManager.getCalledID(),false, System.currentTimeMillis(),null);
			}else{
				if(isInitiator)
					chatMessage = PTChatMessage.createSipAudioMessage(callManager.getUserID(),callManager.getCalledID(),false, System.currentTimeMillis(),null);
			}
			if(chatMessage!=null){
				chatMessage.setReceived(!isInitiator);
				chatMessage.setRead(true);
				chatMessage.setGroup(false);
				// From the SIP extended attributes, copies the belonging value and the initiator
				// into the message. KeyCallRestTime is parsed as the minute limit; a non-numeric
				// value is logged and leaves the limit at -1.
				Map sipExtendAttributes = callManager.getSipExtendAttributes();
				Log.e(LOG_TAG,"sipExtendAttributes="+sipExtendAttributes);
				if(sipExtendAttributes!=null){
					String belonging = (String) sipExtendAttributes.get("@#$Beloonging@#$");
					Log.e(LOG_TAG,"belonging="+belonging);
					if(belonging!=null)
						chatMessage.setBelonging(belonging);
					String initiator = (String) sipExtendAttributes.get("initiator");
					if(initiator!=null)
						chatMessage.addExtendAttribute("initiator",initiator);
					String callRestTime = (String) sipExtendAttributes.get("KeyCallRestTime");
					if(callRestTime!=null){
						try{
							maxCallMinutes = Long.parseLong(callRestTime);
						}catch (Exception e){
							e.printStackTrace();
							Log.e(LOG_TAG,e.toString());
						}
					}


				}
			}
		}
		currentSipId = callManager.getCurrentSipID();
		// A true CALL_START_TIME_KEY marks a relaunch from the notification, so mute and speaker
		// are restored from the extras. A fresh launch takes mute from the manager and turns the
		// speaker on.
		if(intent.getBooleanExtra(CALL_START_TIME_KEY, false)){
			isMuted = intent.getBooleanExtra(MUTE_KEY, callManager.isMicrophoneMute());
			isSpeakerOn = intent.getBooleanExtra(SPEAKER_ON_KEY, true);
		}else{
			isMuted = callManager.isMicrophoneMute();
			isSpeakerOn = true;
		}
		Log.e(LOG_TAG,"chatMessage="+chatMessage);

		connectionStateInfoLayout = findViewById(R.id.connection_state_info_layout);
		connectionStatusTitle = (TextView) findViewById(R.id.connection_status_title);
		if(isInitiator){
			connectionStatusTitle.setText(R.string.sip_status_Calling);
		}else{
			connectionStatusTitle.setText(R.string.sip_status_incoming_call);
		}
		localVideoView = (SurfaceViewRenderer) findViewById(R.id.local_video_view);
		remoteVideoView = (SurfaceViewRenderer) findViewById(R.id.remote_video_view);
		localVideoLayout = (PercentFrameLayout) findViewById(R.id.local_video_layout);
		remoteVideoLayout = (PercentFrameLayout) findViewById(R.id.remote_video_layout);
		incomingCallControlLayout = findViewById(R.id.incoming_call_control_layout);
		endCallButton = findViewById(R.id.btn_call_end);
		inCallLayout = findViewById(R.id.in_call_layout);
		switchCameraButton = findViewById(R.id.btn_switch_camera);
		scaleRenderButton = findViewById(R.id.btn_scale_render);

		// The profile arrives through an asynchronous callback. It sets the name, loads the
		// avatar, puts a blurred copy (radius 70) in the background, and puts a thumbnail into the
		// notification views when they exist.
		PTProfile.getUserProfile(callManager.getCalledID(), new PTProfile.GetProfileCallback() {
			@Override
			public void onProfile(PTProfile profile) {
				if(profile!=null){
					((TextView) findViewById(R.id.name)).setText(profile.getNickname());
					String avatarUrl = profile.getAvator();
					if(avatarUrl!=null&&avatarUrl.length()>0){
						new PTAsyncImageLoader().loadImage(avatarUrl, new PTAsyncImageLoader.ImageCallback() {
							@Override
							public void imageLoaded(Bitmap bitmap, String string, String string2) {
								if(bitmap!=null){
									CircleImageView avatar = (CircleImageView) findViewById(R.id.avatar);
									avatar.setImageBitmap(bitmap);
									avatarBitmap = bitmap;
									int imageHeight = (avatarBitmap.getWidth()+avatarBitmap.getHeight())/4;
									if(notificationRemoteViews!=null){
										notificationRemoteViews.setImageViewBitmap(R.id.avatar,toAvatarThumbnail(avatarBitmap));

									}
									Bitmap blurred = NativeStackBlur.process(avatarBitmap, 70);
									ImageView initMainBg = (ImageView) PTCallActivity.this.findViewById(R.id.init_main_bg);
									initMainBg.setImageBitmap(blurred);
								}
							}
						}, null);
					}

				}
			}
		});
		final TextView statusTitle = ((TextView) findViewById(R.id.status_title));
		// The caller gets the in-call controls and the waiting text that animateWaitingText
		// animates. The callee gets the accept and reject buttons instead.
		if(isInitiator){
			incomingCallControlLayout.setVisibility(View.GONE);
			inCallLayout.setVisibility(View.VISIBLE);
			statusTitle.setText(R.string.waiting_answer);
		}else{
			statusTitle.setText(R.string.incomingc_call);
			incomingCallControlLayout.setVisibility(View.VISIBLE);
			inCallLayout.setVisibility(View.GONE);
			View btnAccept = findViewById(R.id.btn_accept);
			View btnReject = findViewById(R.id.btn_reject);
			final View bgAccept = findViewById(R.id.bg_btn_accept);
			final View bgReject = findViewById(R.id.bg_btn_reject);
			// Accept hides the button backgrounds and asks the manager to accept. The switch to
			// in-call controls happens later, in onCallConnected.
			btnAccept.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					statusTitle.setText(R.string.call_connecting);
					bgAccept.setVisibility(View.INVISIBLE);
					bgReject.setVisibility(View.INVISIBLE);
					callManager.acceptCall();
				}
			});
			btnReject.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!hangUpInProgress){
						hangUpInProgress = true;
						hangUp();
					}
				}
			});
		}

		endCallButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!hangUpInProgress){
					hangUpInProgress = true;
					hangUp();
				}
			}
		});

		switchCameraButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switchCamera();
			}
		});

		scaleRenderButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Swaps between aspect fill and aspect fit, changes the button icon, then lays the
				// views out again.
				if(scalingType == RendererCommon.ScalingType.SCALE_ASPECT_FILL){
					v.setBackgroundResource(R.mipmap.ic_action_full_screen);
					scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
				}else{
					v.setBackgroundResource(R.mipmap.ic_action_return_from_full_screen);
					scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
				}
				onScalingChanged();
			}
		});

		// Registered before the state check below. The check covers a call that is already
		// connected when the screen opens; the listener covers changes after that.
		callManager.addCallStateChangeListener(callStateListener);

		if(callManager.isCallConnected()){
			onCallConnected();
		}else{
			// An idle manager means no call is in progress, so the error is shown and onCreate
			// returns early. Render views, the sensor and permissions are then never set up, and
			// sensorManager stays null for onDestroy.
			if(callManager.isIdleState()){
				showCallError("Failed to establish the connection, please try it again later.");
				return;
			}
		}
		if(callManager.isVideoEnabled()){
			callManager.setRenderViews(localVideoView, remoteVideoView);
		}
		updateVideoViews();

		try{
			sensorManager = (SensorManager) getSystemService(this.SENSOR_SERVICE);
			powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// PROXIMITY_SCREEN_OFF_WAKE_LOCK turns the screen off while held and the sensor
			// reports near. If any step here fails, the error is logged and the sensor is left
			// unregistered.
			proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MyPower");
			sensorManager.registerListener(proximitySensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
		}catch (Exception e){
			Log.e(LOG_TAG,e.toString());
		}

		rootPopup = findViewById(R.id.ry_pop);
		permissionPopup = findViewById(R.id.pop_permoission);
		// On Marshmallow and later, requests all three permissions if either audio or storage
		// access is missing. The result comes back under code 102.
		if(TimeApplication.isMarshmallowOrLater){
			if ((!AppUtils.canRecordAudio() || !AppUtils
					.canWriteStorage(getApplicationContext()))) {
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
						Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS}, 102);

			}

		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first two results, storage and audio, are checked, and only when more than one
		// result came back. A denial shows the popup, whose confirm button finishes the screen and
		// opens the permission settings.
		if(requestCode==102){
			if(grantResults.length > 1 && (grantResults[0]!=PackageManager.PERMISSION_GRANTED||grantResults[1]!=PackageManager.PERMISSION_GRANTED)) {
				permissionPopup.setVisibility(View.VISIBLE);
				TextView ok = (TextView) findViewById(R.id.tv_determine);
				ok.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						finish();
						Toast.makeText(PTCallActivity.this, "请打开录音和读写手机权限和短信权限", Toast.LENGTH_SHORT).show();
						AppUtils.openPermissionSettings(PTCallActivity.this);//发起打开权限的设置页面

					}
				});
				// This empty click handler consumes taps on the popup background, so they don't
				// reach the controls underneath.
				rootPopup.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				});

			}
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Counts padding and dots by the length difference from the bare text. The bare text (c=0)
	 * becomes " W." (c=2), then "   W..." (c=6), which falls to the else branch and resets. The
	 * loop reposts every 600 ms until the text no longer contains the waiting string, for example
	 * once the duration replaces it.
	 */
	final void animateWaitingText(){
		TextView statusTitle = ((TextView) findViewById(R.id.status_title));
		String t = statusTitle.getText().toString();
		String waiting_answer = getString(R.string.waiting_answer);
		if(t!=null && t.contains(waiting_answer)){
			int c = t.length() - waiting_answer.length();
			if(c==0){
				statusTitle.setText(" "+waiting_answer+".");
			}else if(c==1){
				statusTitle.setText("  "+waiting_answer+"..");
			}else if(c==2){
				statusTitle.setText("   "+waiting_answer+"...");
			}else{
				statusTitle.setText(waiting_answer);
			}
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					animateWaitingText();
				}
			}, 600);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		Log.i("CALL","电话来了");
		isForeground = false;

		// Stops the camera source while the screen is hidden; onResume starts it again.
		callManager.stopVideoSource();

		if (!isFinishing() ) {

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		isForeground = true;
		callManager.startVideoSource();

		if(isInitiator){
			// For the caller, after 31 s shows the "not nearby" hint, but only if the screen is
			// still in front, not finishing and not connected.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if(isForeground&&!isFinishing()&&!callConnected){
						((TextView) findViewById(R.id.network_status)).setText(R.string.sip_target_is_not_nearby);
						ToastUtil.show(PTCallActivity.this,R.string.sip_target_is_not_nearby);
					}
				}
			}, 31000);
		}

		animateWaitingText();
	}

	@Override
	protected void onDestroy() {
		Log.e(LOG_TAG,"onDestroy");
		// Stops the timer and clears the notification first, then detaches from the manager and
		// ends the call. The wake lock is released before the sensor listener is removed.
		stopDurationTimer();
		cancelCallNotification();
		isForeground = false;
		if(callManager!=null){
			callManager.removeCallStateChangeListener(callStateListener);
			callManager.endCall();
			callManager = null;
		}
		try {
			if(sensorManager!=null) {
				if(proximityWakeLock.isHeld()){
					proximityWakeLock.release();
				}
				sensorManager.unregisterListener(proximitySensorListener);
			}
		}catch (Exception e){
			Log.e(LOG_TAG,e.toString());
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back hangs up instead of closing the screen. This path shares hangUpInProgress with the buttons.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(!hangUpInProgress){
				hangUpInProgress = true;
				hangUp();
			}
			return true;
		}
		// Every key other than back gets the default handling.
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Runs from onCreate for a call that is already connected, or on the UI thread for state 14.
	 */
	final void onCallConnected() {

		callConnected = true;
		// A newly connected call switches to the earpiece. A relaunch of an already connected
		// call keeps the speaker state restored from the intent in onCreate.
		if(startTime==0){
			isSpeakerOn = false;
		}
		callManager.setSpeakerOn(isSpeakerOn);
		Log.e(LOG_TAG,"isSpeakerOn="+isSpeakerOn);
		endStatus = END_STATUS_CONNECTED;
		if(currentSipId==null)
			currentSipId = callManager.getCurrentSipID();
		// If the message body is not yet marked connected, the current time is stored in its
		// duration field as the connect timestamp. If it is already connected (a restored
		// message), startTime is taken from that stored timestamp, so the timer keeps counting
		// from the real start.
		if(chatMessage!=null){
			BodyType bodyType = chatMessage.getBodyType();
			if(bodyType!=null){
				if(bodyType == BodyType.SIP_AUDIO){
					PTSipAudioMessageBody body = (PTSipAudioMessageBody) chatMessage.getBody();
					if(!body.isConnected()){
						body.setDuration(System.currentTimeMillis());
						body.setConnected(true);
					}else{
						startTime = body.getDuration();
					}
				}else if(bodyType == BodyType.SIP_VIDEO){
					PTSipVideoMessageBody body = (PTSipVideoMessageBody) chatMessage.getBody();
					if(!body.isConnected()){
						body.setDuration(System.currentTimeMillis());
						body.setConnected(true);
					}else{
						startTime = body.getDuration();
					}
				}
			}
		}
		Log.e(LOG_TAG,"onCallConnected chatMessage="+chatMessage);

		incomingCallControlLayout.setVisibility(View.GONE);
		inCallLayout.setVisibility(View.VISIBLE);
		// Video calls show the camera and scale buttons and hide the status block; audio calls
		// only change the status text.
		if (callManager.isVideoEnabled()) {
			scaleRenderButton.setVisibility(View.VISIBLE);
			switchCameraButton.setVisibility(View.VISIBLE);
			connectionStateInfoLayout.setVisibility(View.GONE );
		} else {
			connectionStatusTitle.setText(R.string.sip_status_Connected);
		}

		updateMuteSpeakerButtons();


		updateVideoViews();

		// The timer replaces the status title with the elapsed time, and the "not nearby" hint is
		// hidden.
		startDurationTimer();
		findViewById(R.id.network_status).setVisibility(View.GONE);
	}

	/**
	 * Binds the mute and speaker buttons and sets their icons from the current state. Mute works
	 * only while connected; the speaker can be toggled at any time.
	 */
	private void updateMuteSpeakerButtons(){
		final ImageView muteButton = ((ImageView) findViewById(R.id.btn_mute));
		final ImageView speakerButton = ((ImageView) findViewById(R.id.btn_speaker));
		final TextView title_mute = ((TextView) findViewById(R.id.title_mute));
		final TextView title_speaker = ((TextView) findViewById(R.id.title_speaker));

		muteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(callConnected){
					isMuted = !isMuted;
					callManager.setMicrophoneMute(isMuted);
					if(isMuted){
						muteButton.setImageResource(R.mipmap.icon_call_silence_pressed);
						title_mute.setTextColor(getResources().getColor(R.color.white));
					}else{
						muteButton.setImageResource(R.mipmap.icon_call_silence);
						title_mute.setTextColor(getResources().getColor(R.color.white));
					}
				}
			}
		});
		speakerButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isSpeakerOn = !isSpeakerOn;
				callManager.setSpeakerOn(isSpeakerOn);
				if(isSpeakerOn){
					speakerButton.setImageResource(R.mipmap.icon_call_loudspeaker_pressed);
					title_speaker.setTextColor(getResources().getColor(R.color.white));
				}else{
					speakerButton.setImageResource(R.mipmap.icon_call_loudspeaker);
					title_speaker.setTextColor(getResources().getColor(R.color.white));
				}
			}
		});

		if(isMuted){
			muteButton.setImageResource(R.mipmap.icon_call_silence_pressed);
			title_mute.setTextColor(getResources().getColor(R.color.white));
		}else{
			muteButton.setImageResource(R.mipmap.icon_call_silence);
			title_mute.setTextColor(getResources().getColor(R.color.white));
		}
		if(isSpeakerOn){
			speakerButton.setImageResource(R.mipmap.icon_call_loudspeaker_pressed);
			title_speaker.setTextColor(getResources().getColor(R.color.white));
		}else{
			speakerButton.setImageResource(R.mipmap.icon_call_loudspeaker);
			title_speaker.setTextColor(getResources().getColor(R.color.white));
		}
	}


	/**
	 * A restored non-zero startTime is kept, so a relaunched screen continues the count instead of
	 * restarting it.
	 */
	private void startDurationTimer() {
		durationRunning = true;
		if(startTime==0){
			startTime = System.currentTimeMillis();
		}
		findViewById(R.id.status_icon).setVisibility(View.VISIBLE);

		updateDuration();

	}

	/**
	 * Only clears the flag. The next scheduled tick sees it, removes its callback and stops
	 * reposting.
	 */
	private void stopDurationTimer() {
		durationRunning = false;
	}

	/**
	 * Example: 3,725,000 ms elapsed gives hr=1, totalMin=62, min=2, sec=5, shown as "01:02:05".
	 * Hours of 100 or more print with extra digits. The method reposts itself every 800 ms.
	 */
	final void updateDuration() {
		Log.d(LOG_TAG,"updateDuration");
		if(!durationRunning){
			if(durationUpdater!=null){
				uiHandler.removeCallbacks(durationUpdater);
			}
			return;
		}
		callDurationMillis = System.currentTimeMillis() - startTime;

		int hr = (int) (callDurationMillis / HOUR_MILLIS);// 时

		int totalMin = (int) (callDurationMillis / MINUTE_MILLIS);
		// minutes within the current hour for display
		int min = totalMin % 60;
		int sec = (int) (callDurationMillis % MINUTE_MILLIS / 1000);


		StringBuilder sb = new StringBuilder();
		if (hr < 10) {
			sb.append("0");
		}
		sb.append(hr);
		sb.append(":");

		if (min < 10) {
			sb.append("0");
		}
		sb.append(min);
		sb.append(":");
		if (sec < 10) {
			sb.append("0");
		}
		sb.append(sec);

		((TextView) findViewById(R.id.status_title)).setText(sb.toString());
		// Pushes the same text into the ongoing notification under the id that
		// showCallNotification and cancelCallNotification use.
		if(notificationRemoteViews!=null&&notification!=null){
			Log.d(LOG_TAG,"updateDuration 2");
			notificationRemoteViews.setTextViewText(R.id.time, sb.toString());
			notification.contentView = notificationRemoteViews;
			notification.bigContentView = notificationRemoteViews;
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.notify(R.layout.sip_notifciation, notification);
		}

		Log.e(LOG_TAG,"maxCallInMinute="+maxCallMinutes);

		// The limit is compared with whole minutes. With maxCallMinutes=5, hangUp is called on the
		// first tick at or after 300,000 ms.
		if(maxCallMinutes>0){
			if(totalMin>=maxCallMinutes){
				notEnoughMoney = true;
				hangUp();
			}
		}

		durationUpdater = new Runnable() {
			@Override
			public void run() {
				updateDuration();
			}
		};
		uiHandler.postDelayed(durationUpdater, 800);
	}

	/**
	 * With an idle manager there is nothing to end, so disconnect2 runs directly. Otherwise it
	 * marks a local hang-up and ends the call; disconnect2 is not called here, and the end
	 * continues from the state listener.
	 */
	final void hangUp() {
		Log.i(LOG_TAG, "onCallHangUp()");
		if(callManager.isIdleState()){
			disconnect2();
		}else{
			if(!callConnected){
				localHangUp = true;
				callManager.endCall();
			}else{
				localHangUp = true;
				callManager.endCall();
			}
		}
	}

	final void switchCamera() {
		Log.i(LOG_TAG, "onCameraSwitch()");
		callManager.switchCamera();
	}

	/**
	 * Applies the new scalingType by laying out the video views again.
	 */
	final void onScalingChanged() {

		Log.i(LOG_TAG, "onVideoScalingSwitch().scalingType="+scalingType);

		updateVideoViews();

	}

	/**
	 * 控件显示与隐藏
	 */
	private void toggleControlsVisibility() {
		// Acts only on a connected call, flipping the end button between visible and gone.
		if(callManager.isCallConnected()){
			controlsVisible = !controlsVisible;
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			if (controlsVisible) {
				endCallButton.setVisibility( View.VISIBLE );
			} else {
				endCallButton.setVisibility( View.GONE);
			}
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
		}
	}

	/**
	 * Lays out the local and remote video views for the current call state.
	 */
	private void updateVideoViews() {
		// Does nothing for audio calls. The remote view fills the layout unmirrored; the local
		// view is mirrored, fills the screen before connecting, and moves to the corner inset
		// afterwards.
		if(callManager.isVideoEnabled()){
			Log.i(LOG_TAG, "updateVideoView() iceConnected="+callManager.isCallConnected());
			remoteVideoLayout.setPosition(ZERO_POSITION_A, ZERO_POSITION_B, FULL_SIZE_A, FULL_SIZE_B);
			remoteVideoView.setScalingType(scalingType);
			remoteVideoView.setMirror(false);

			if(callManager.isCallConnected()){
				localVideoLayout.setPosition(LOCAL_VIDEO_X, LOCAL_VIDEO_Y, LOCAL_VIDEO_WIDTH, LOCAL_VIDEO_HEIGHT);
				localVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
			}else{
				localVideoLayout.setPosition(ZERO_POSITION_C, ZERO_POSITION_D, FULL_SIZE_C, FULL_SIZE_C);
				localVideoView.setScalingType(scalingType);
			}
			localVideoView.setMirror(true);

			localVideoView.requestLayout();
			remoteVideoView.requestLayout();
			if(PTCallManager.getInstance(this).isVideoEnabled()){
				localVideoLayout.setVisibility(View.VISIBLE);
				remoteVideoLayout.setVisibility(View.VISIBLE);
			}else{
				localVideoLayout.setVisibility(View.GONE);
				remoteVideoLayout.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Common end path: routes audio back to the speaker, starts the app alarm, settles endStatus,
	 * sends the record if this side placed the call, releases the local renderer, and finishes the
	 * screen.
	 */
	final void disconnect2() {
		Log.i(LOG_TAG, "disconnect() isInitiator="+isInitiator);

		Log.e(LOG_TAG,"chatMessage="+chatMessage);
		callManager.setSpeakerOn(true);
		TimeApplication.getInstance().startAlarm();
		if(currentSipId==null)
			currentSipId = callManager.getCurrentSipID();

		// Settles only unanswered calls without an error. Example: a caller who hangs up first
		// gets CALLER_HANGUP; if the callee rejects, the caller sees localHangUp false with
		// isInitiator true, which gives CALLEE_HANGUP.
		if(!errorOccurred&&!callConnected){
			if(localHangUp){
				if(isInitiator)
					endStatus = END_STATUS_CALLER_HANGUP;
				else
					endStatus = END_STATUS_CALLEE_HANGUP;
			}
			else{
				if(!isInitiator)
					endStatus = END_STATUS_CALLER_HANGUP;
				else
					endStatus = END_STATUS_CALLEE_HANGUP;
			}
		}
		stopDurationTimer();
		findViewById(R.id.status_icon).setVisibility(View.GONE);
		((TextView) findViewById(R.id.status_title)).setText(R.string.call_terminating);
		if(chatMessage!=null){
			// Only the caller sends the record message; the callee's message is left unsent.
			if(isInitiator){
				BodyType bodyType = chatMessage.getBodyType();
				chatMessage.addExtendAttribute(END_STATUS_KEY, endStatus);
				if(notEnoughMoney)
					chatMessage.addExtendAttribute(END_NOT_ENOUGH_MONEY_KEY, true);
				long duration = 0;
				if(bodyType!=null){
					if(bodyType == BodyType.SIP_AUDIO){
						PTSipAudioMessageBody body = (PTSipAudioMessageBody) chatMessage.getBody();
						if(body.isConnected()){
							// For audio, the duration field still holds the connect timestamp, so
							// now minus that timestamp gives the elapsed time. Video takes
							// callDurationMillis from the last tick instead. A call that never
							// connected records 0.
							body.setDuration(System.currentTimeMillis() - body.getDuration());
							duration = body.getDuration();
						}
						else
							body.setDuration(0);
						body.setSipID(currentSipId);
					}else if(bodyType == BodyType.SIP_VIDEO){
						PTSipVideoMessageBody body = (PTSipVideoMessageBody) chatMessage.getBody();
						if(body.isConnected()){
							body.setDuration(callDurationMillis);
							duration = body.getDuration();
						}else{
							body.setDuration(0);
						}
						body.setSipID(currentSipId);
					}
				}
				PTChatManager  chatManager = PTChatManager.getInstance(getApplicationContext());
				Log.e(LOG_TAG,"callManager.getCalledID()="+callManager.getCalledID());
				Log.e(LOG_TAG,"chatMessage.getBelonging()="+chatMessage.getBelonging());
				// Finds the chat by recipient and belonging, and creates it if none exists. The
				// delivery callback only logs the result.
				PTChat chat = chatManager.getchat(chatMessage.getTo(),chatMessage.getBelonging());
				Log.e(LOG_TAG,"chat="+chat);
				if(chat==null){
					chat =  chatManager.createChat(chatMessage.getTo(), chatMessage.getBelonging());
					Log.e(LOG_TAG,"chat 2="+chat);
				}
				Log.e(LOG_TAG,"disconnect duration="+duration);
				if(chat!=null){
					chat.sendMessage(chatMessage, true, new PTMessageDeliveryCallback() {
						@Override
						public void onActionPerformed(boolean r, PTMessage.MessageStatus messageStatus) {
							Log.e(LOG_TAG,"send sip call msg r="+r+"|messageStatus="+messageStatus);
						}
					});
				}else{
					Log.e(LOG_TAG,"Failed to create chat.");
				}
			}
		}

		if(callManager.isVideoEnabled()){
			try {
				if (localVideoView != null) {
					localVideoView.release();
					localVideoView = null;
				}
			}catch (Exception e){
				e.printStackTrace();
				Log.e(LOG_TAG,e.toString());
			}
		}



		// The "terminated" toast appears only when the other side ended a call normally, without a
		// local hang-up or an error.
		if(!localHangUp&&!errorOccurred)
			Toast.makeText(PTCallActivity.this, getString(R.string.sip_call_terminated), Toast.LENGTH_SHORT).show();
		finishWithResult();

	}

	private void finishWithResult(){
		isForeground = false;
		// RESULT_OK only when the manager still reports a connected call and no error; otherwise
		// RESULT_CANCELED.
		if (callManager != null&&callManager.isCallConnected() && !callManager.isError()) {
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	/**
	 * Disconnect with current call to display error message.
	 */
	private void showCallError(String errorMessage) {

		Log.i(LOG_TAG, "disconnectWithErrorMessage() errorMessage="+errorMessage);
		// Replaces known English manager messages with localized strings by substring; other
		// messages are shown unchanged. A busy reply within 30 s of initTime gives BUSY; later it
		// gives ERROR with the "not nearby" text. Example: busy at 12 s gives BUSY, busy at 45 s
		// gives ERROR.
		String newErrMsg = errorMessage;
		if(errorMessage.contains("Failed to establish the connection, please try it again later.")){
			newErrMsg = errorMessage.replace("Failed to establish the connection, please try it again later.", getString(R.string.sip_error_failed_to_establish_connection));
		}else if(errorMessage.contains("The user is offline, please try it again later.")){
			newErrMsg = errorMessage.replace("The user is offline, please try it again later.", getString(R.string.sip_target_is_not_nearby));
			endStatus = END_STATUS_ERROR;
		}else if(errorMessage.contains("The user is busy, please try it again later.")){
			if(System.currentTimeMillis() - initTime > 30000){
				endStatus = END_STATUS_ERROR;
				newErrMsg = errorMessage.replace("The user is busy, please try it again later.", getString(R.string.sip_target_is_not_nearby_2));
			}else{
				endStatus = END_STATUS_BUSY;
				newErrMsg = errorMessage.replace("The user is busy, please try it again later.", getString(R.string.sip_error_user_is_busy));
			}
		}else if(errorMessage.contains("Connection error.")){
			newErrMsg = errorMessage.replace("Connection error.", getString(R.string.sip_error_connection_error));
		}
		errorOccurred = true;

		// In the background the error is only logged and the call ends at once. In front, a
		// non-cancelable dialog waits for confirmation before calling disconnect2.
		if (!isForeground) {
			Log.e(LOG_TAG, "Critical error: " + errorMessage);
			disconnect2();
		} else {
			new AlertDialog.Builder(this)
					.setTitle(getText(R.string.app_name))
					.setMessage( newErrMsg )
					.setCancelable( false )
					.setNeutralButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							disconnect2();
						}
					}).create().show();
		}
	}

	private void showCallNotification(){

		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Relaunch intent carrying the current call state. CALL_START_TIME_KEY=true tells onCreate
		// to restore mute and speaker from these extras.
		Intent intent = new Intent(this, PTCallActivity.class);
		intent.putExtras(getIntent());
		intent.putExtra(CHAT_MESSAGE_KEY,  chatMessage);
		intent.putExtra(START_TIME_KEY,  startTime);
		intent.putExtra(CALL_START_TIME_KEY,  true);
		intent.putExtra(SPEAKER_ON_KEY,  isSpeakerOn);
		intent.putExtra(MUTE_KEY,  isMuted);
		intent.putExtra(INIT_TIME_KEY,  initTime);
		PendingIntent contentIntent = PendingIntent.getActivity(this,NOTIFICATION_REQUEST_CODE,intent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder = new Notification.Builder(this)  
				.setContentIntent(contentIntent)  
				.setSmallIcon(R.mipmap.icon_jishijian)
				.setWhen(System.currentTimeMillis())  
				.setTicker(getString(R.string.in_sip_audio_calling))
				.setAutoCancel(true);  

		// Kept in the static field so updateDuration can refresh it in place under the same id.
		notification = builder.build(); // 获取构建好的Notification  
		nm.notify(R.layout.sip_notifciation, notification);
	}

	private void cancelCallNotification(){
		// Clears the static references first, so updateDuration stops pushing updates, then
		// removes the posted notification by its id.
		notification = null;
		notificationRemoteViews = null;
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(R.layout.sip_notifciation);
	}


	public static Bitmap toAvatarThumbnail(Bitmap bitmap) {
		// Passes a 60 by 60 target to ImageUtils.resizeBitmap to make the notification avatar.
		return ImageUtils.resizeBitmap(bitmap, 60f, 60f);
	}
}

/*
 * Runs the screen for one SIP audio or video call, either placed by this user (initiator) or
 * received. onCreate reads intent extras and the call manager's state to build or restore a
 * PTChatMessage call record, wires the buttons, and registers a call-state listener. From then on,
 * state 14 leads to onCallConnected (speaker, layouts, duration timer) and state 15 leads to
 * disconnect or disconnectWithErrorMessage, both of which end in finishActivty. When the screen is
 * paused without finishing, a notification is posted whose PendingIntent relaunches this activity
 * with the record, start time, mute and speaker state, and onCreate reads these back through
 * KeyIsUpdate. onDestroy removes the listener, ends the call and releases the proximity wake lock
 * and sensor listener.
 */
package com.cyridor.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.commit451.nativestackblur.NativeStackBlur;
import com.zenmeza.android.sdk.manager.PTCallManager;
import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.PTChat;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.android.sdk.model.message.PTMessage;
import com.zenmeza.android.sdk.model.message.PTMessageDeliveryCallback;
import com.zenmeza.android.sdk.model.msgbody.PTSipAudioMessageBody;
import com.zenmeza.android.sdk.model.msgbody.PTSipVideoMessageBody;
import com.zenmeza.android.sdk.rtc.PercentFrameLayout;
import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.model.PTProfile;
import com.cyridor.app.utils.ImageUtils;
import com.cyridor.app.utils.PTAsyncImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Map;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

/**
 * Activity for initiate or receive sip calling 
 */

public class PTCallActivity extends Activity {
    /**
     * End-of-call codes stored in the record under KeyEndCallStatus. endStatus starts at
     * EndCallStatusNoAnswer and is changed only by onCallConnected, disconnectWithErrorMessage and
     * disconnect.
     */
    public static final int EndCallStatusNoAnswer = 0x01;
    public static final int EndCallStatusNoConnectedHangupByInitiator = 0x02;
    public static final int EndCallStatusNoConnectedHangupByTarget = 0x03;
    public static final int EndCallStatusConnected = 0x04;
    public static final int EndCallStatusTargetBusy = 0x05;

    /**
     * Intent-extra keys. showNotification writes the chat message, start time, update flag,
     * speaker, mute and init-time keys so that a relaunched instance can resume the call;
     * KeyInitiator travels along because putExtras copies the original intent's extras.
     */
    public static final String KeyEndCallStatus = "end_status";
    public static final String KeyInitiator = "KeyInitiator";
    public static final String KeyChatMessage = "KeyChatMessage";
    public static final String TAG = "PTCallActivity";
    public static final String KeyIsUpdate = "KeyIsUpdate";
    public static final String KeyStartTime = "KeyStartTime";
    public static final String KeyInitTime = "KeyInitTime";
    public static final String KeyIsSpeakerOn = "KeyIsSpeakerOn";
    public static final String KeyIsMute = "KeyIsMute";

    /**
     * Milliseconds per minute. updateDuration uses it to split elapsed time into minutes and
     * seconds.
     */
    private static final long OneMinute = 1000 * 60;

    /**
     * Values passed to PercentFrameLayout.setPosition as x, y, width and height; the remote frame
     * always spans 0,0 to 100,100.
     */
    private static final int REMOTE_X = 0;
    private static final int REMOTE_Y = 0;
    private static final int REMOTE_WIDTH = 100;
    private static final int REMOTE_HEIGHT = 100;
    /**
     * Before connection the local preview fills the same full frame. After connection it shrinks
     * to a 25 by 25 inset at 72,65, so its far edges land at 97 and 90, inside the 100 bound.
     */
    private static final int LOCAL_X_CONNECTING = 0;
    private static final int LOCAL_Y_CONNECTING = 0;
    private static final int LOCAL_WIDTH_CONNECTING = 100;
    private static final int LOCAL_HEIGHT_CONNECTING = 100;
    private static final int LOCAL_X_CONNECTED = 72;
    private static final int LOCAL_Y_CONNECTED = 65;
    private static final int LOCAL_WIDTH_CONNECTED = 25;
    private static final int LOCAL_HEIGHT_CONNECTED = 25;

    private View incomingCallLayout;
    private View inCallLayout;
    private View btnCallEnd;
    private View btnSwitchCamera;
    private View btnScaleRemoteRender;
    /**
     * Scaling for the remote renderer, and for the local one while not connected; the scale button
     * flips it between FILL and FIT.
     */
    private RendererCommon.ScalingType scalingType;
    private boolean callControlFragmentVisible = true;

    private boolean isMute;
    private boolean isSpeakerOn;
    /**
     * isHangup records that this side asked to end the call, and disconnect pairs it with
     * isInitiator to choose the end status. hangUpInProgress is shared by the end button, reject
     * button and back key, so from those sources onCallHangUp runs at most once. isError is set by
     * disconnectWithErrorMessage and keeps disconnect from overwriting endStatus or showing its
     * toast.
     */
    private boolean isHangup = false;
    private boolean hangUpInProgress = false;
    private boolean isError = false;
    private boolean isConnected = false;
    private int endStatus = EndCallStatusNoAnswer;
    private String sipID;
    private PTCallManager callManager;
    private PTChatMessage chatMessage;
    /**
     * initTime is the first launch time (defaulting to now) and is carried across relaunches, so
     * the busy check in disconnectWithErrorMessage measures from the first launch. startTime is
     * the connection time in ms; 0 means this instance has no connect time yet.
     */
    private long initTime;
    private long startTime;
    private boolean isInitiator;
    private PercentFrameLayout localRenderLayout;
    private SurfaceViewRenderer localRender;
    private PercentFrameLayout remoteRenderLayout;
    private SurfaceViewRenderer remoteRender;
    /**
     * True only between onResume and onPause. disconnectWithErrorMessage shows its dialog only
     * while this is true; otherwise it disconnects at once.
     */
    private boolean activityRunning;
    /**
     * Kept so that a notification built later in showNotification can still show a rounded copy of
     * the avatar.
     */
    private Bitmap bmpAvatar;
    private View connectionStateLayout;
    private TextView tvConnectionStatus;
    /**
     * Call limit in minutes, taken from the KeyCallRestTime attribute. Any value of zero or below,
     * including the default -1, means updateDuration never ends the call on time.
     */
    private long maxCallInMinute = -1;
    private PowerManager localPowerManager = null;
    /**
     * Screen-off proximity wake lock. It is created in onCreate just before the sensor listener is
     * registered; if setup throws, it may stay null and onDestroy's catch absorbs the resulting
     * failure.
     */
    private PowerManager.WakeLock localWakeLock = null;
    /**
     * Static, so the avatar callback and the duration ticks can update the same notification.
     * hideNotification nulls both fields, and updateDuration refreshes the notification only while
     * both are set.
     */
    private static Notification notification;
    private static RemoteViews sipRemoteView;

    private SensorManager mManager;
    /**
     * Proximity handling: a zero reading acquires the wake lock, which blanks the screen. Any
     * other reading re-sends isSpeakerOn to the call manager; if the lock is still held, it is
     * sent again through mHandler at once and after 100 ms and 500 ms.
     */
    private SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                float[] its = event.values;
                if (its != null && event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                    Log.e(TAG, "onSensorChanged  its[0]=" + its[0]);
                    if (its[0] == 0.0) { // Something is close to the proximity sensor
                        Log.e(TAG, "onSensorChanged  hands up");
                        Log.d(TAG, "hands up in calling activity");
                        // The isHeld check means repeated near readings acquire the lock only
                        // once.
                        if (!localWakeLock.isHeld()) {
                            localWakeLock.acquire();
                            callManager.setSpeakerOn(isSpeakerOn);
                        }
                    } else {
                        Log.e(TAG, "onSensorChanged  hands moved");
                        callManager.setSpeakerOn(isSpeakerOn);
                        if (localWakeLock.isHeld()) {
                            Log.e(TAG, "onSensorChanged  hands moved localWakeLock.isHeld()");
                            mHandler.post(new Runnable() {
                                public void run() {
                                    callManager.setSpeakerOn(isSpeakerOn);
                                }
                            });
                            mHandler.postDelayed(new Runnable() {
                                public void run() {
                                    callManager.setSpeakerOn(isSpeakerOn);
                                }
                            }, 100);
                            mHandler.postDelayed(new Runnable() {
                                public void run() {
                                    callManager.setSpeakerOn(isSpeakerOn);
                                }
                            }, 500);
                        } else {
                            // With reference counting off, release clears the lock in a single
                            // call whatever the acquire count. A counted lock, by contrast, throws
                            // when released while not held.
                            localWakeLock.setReferenceCounted(false);
                            localWakeLock.release();
                            Log.e(TAG, "onSensorChanged  hands moved setSpeakerOn=" + isSpeakerOn);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Only states 14 and 15 are handled, and both are moved onto the UI thread because the methods
     * they lead to change views.
     */
    private PTCallManager.OnStateChangeListener onStateChangeListener = new PTCallManager.OnStateChangeListener() {

        @Override
        public void onCallStateChanged(int state, final Object info) {
        	//Update status when audio connection ready ...
            if (state == 14) {
                // onCallConnected carries a "must be run on ui thread" note, which this
                // runOnUiThread satisfies.
                runOnUiThread(new Runnable() {
                    public void run() {
                            onCallConnected();
                    }
                });
             //disconnect ...
            } else if (state == 15) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // A null info ends the call normally. Otherwise info is cast to String,
                        // and disconnectWithErrorMessage maps its text to a localized alert.
                        if (info == null) {
                            disconnect();
                        } else {
                            disconnectWithErrorMessage((String) info);
                        }
                    }
                });
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate");

    	// Must come before setContentView. The window flags let the call screen appear over the
    	// lock screen, wake the display and keep it on.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Hides the navigation and status bars. Sticky immersive mode brings them back only
        // briefly after a swipe.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        setContentView(R.layout.activity_call);

        // The remote video starts out filling its frame, which crops it when the aspect ratios
        // differ.
        scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;

        // Cancels any ongoing-call notification left by an earlier instance, because this one is
        // now on screen.
        hideNotification();

        Intent intent = getIntent();
        isInitiator = intent.getBooleanExtra(KeyInitiator, false);

        // This is non-null when the activity is relaunched from the notification. On a first
        // launch it is usually absent and is built below.
        chatMessage = (PTChatMessage) intent.getSerializableExtra(KeyChatMessage);
        startTime = intent.getLongExtra(KeyStartTime, 0);
        initTime = intent.getLongExtra(KeyInitTime, System.currentTimeMillis());
        Log.e(TAG, "chatMessage=" + chatMessage);
        callManager = PTCallManager.getInstance(getApplicationContext());
        // Only the initiator builds a new record; a receiver with no carried message keeps
        // chatMessage null. Every record update in onCallConnected checks for null first, and
        // disconnect sends only for the initiator.
        if (chatMessage == null) {
            if (callManager.isVideoEnabled()) {
                if (isInitiator) {
                    chatMessage = PTChatMessage.createSipVideoMessage(callManager.getUserID(), callManager
                            .getCalledID(), false, System.currentTimeMillis(), null);
                }
            } else {
                if (isInitiator) {
                    chatMessage = PTChatMessage.createSipAudioMessage(callManager.getUserID(), callManager
                            .getCalledID(), false, System.currentTimeMillis(), null);
                }
            }
            // At this point a record exists only for the initiator, so setReceived is always given
            // false here.
            if (chatMessage != null) {
                chatMessage.setReceived(!isInitiator);
                chatMessage.setRead(true);
                chatMessage.setGroup(false);
                // Three attribute keys from the call are copied: the first key's value becomes the
                // message body, "initiator" is added as an extend attribute, and KeyCallRestTime
                // is parsed as the minute limit.
                Map<String, String> sipExtendAttributes = callManager.getSipExtendAttributes();
                Log.e(TAG, "sipExtendAttributes=" + sipExtendAttributes);
                if (sipExtendAttributes != null) {
                    String belonging = sipExtendAttributes.get("@#$Beloonging@#$");
                    Log.e(TAG, "belonging=" + belonging);
                    if (belonging != null) {
                        chatMessage.setBody(belonging);
                    }
                    String initChatUserID = sipExtendAttributes.get("initiator");
                    if (initChatUserID != null) {
                        chatMessage.addExtendAttribute("initiator", initChatUserID);
                    }
                    String min = sipExtendAttributes.get("KeyCallRestTime");
                    if (min != null) {
                        try {
                            // A non-numeric value is logged and leaves maxCallInMinute at -1,
                            // which means no limit.
                            maxCallInMinute = Long.parseLong(min);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, e.toString());
                        }
                    }
                }
            }
        }
        // This can still be null; onCallConnected and disconnect fetch it again when it is null.
        sipID = callManager.getCurrentSipID();
        boolean isUpdate = intent.getBooleanExtra(KeyIsUpdate, false);
        // KeyIsUpdate is set only on the relaunch intent from showNotification, and it restores
        // the mute and speaker choices. A fresh launch reads mute from the manager and starts with
        // the speaker on; onCallConnected then turns the speaker off for a new connection.
        if (isUpdate) {
            isMute = intent.getBooleanExtra(KeyIsMute, callManager.isMicrophoneMute());
            isSpeakerOn = intent.getBooleanExtra(KeyIsSpeakerOn, true);
        } else {
            isMute = callManager.isMicrophoneMute();
            isSpeakerOn = true;
        }

        Log.e(TAG, "chatMessage=" + chatMessage);
        connectionStateLayout = findViewById(R.id.connection_state_info_layout);
        tvConnectionStatus = (TextView) findViewById(R.id.connection_status_title);
        if (isInitiator) {
            tvConnectionStatus.setText(R.string.sip_status_Calling);
        } else {
            tvConnectionStatus.setText(R.string.sip_status_incoming_call);
        }

        localRender = (SurfaceViewRenderer) findViewById(R.id.local_video_view);
        remoteRender = (SurfaceViewRenderer) findViewById(R.id.remote_video_view);
        localRenderLayout = (PercentFrameLayout) findViewById(R.id.local_video_layout);
        remoteRenderLayout = (PercentFrameLayout) findViewById(R.id.remote_video_layout);
        incomingCallLayout = findViewById(R.id.incoming_call_control_layout);
        btnCallEnd = findViewById(R.id.btn_call_end);
        inCallLayout = findViewById(R.id.in_call_layout);
        btnSwitchCamera = findViewById(R.id.btn_switch_camera);
        btnScaleRemoteRender = findViewById(R.id.btn_scale_render);
        // Loads the called user's profile. The callback fills in the name, sets the avatar, puts a
        // blurred copy of the avatar behind the screen, and adds the avatar to the notification
        // view if one exists.
        PTProfile.getUserProfile(callManager.getCalledID(), new PTProfile.GetProfileCallback() {
            @Override
            public void getProfileCallback(PTProfile profile) {
                if (profile != null) {
                    TextView name = (TextView) findViewById(R.id.name);
                    name.setText(profile.getNickname());
                    String avatarURl = profile.getAvator();
                    if (avatarURl != null && avatarURl.length() > 0) {
                        PTAsyncImageLoader loader = new PTAsyncImageLoader();
                        loader.loadBitmap(avatarURl, new PTAsyncImageLoader.ImageCallback() {
                            @Override
                            public void imageLoaded(Bitmap bitmap, String imageUrl, String info) {
                                if (bitmap != null) {
                                    CircleImageView avater = (CircleImageView) findViewById(R.id.avatar);
                                    avater.setImageBitmap(bitmap);
                                    bmpAvatar = bitmap;
                                    int i = (bmpAvatar.getWidth() + bmpAvatar.getHeight()) / 4;
                                    // This changes only the RemoteViews object. The shown
                                    // notification picks up the change at the next notify, which
                                    // happens in updateDuration.
                                    if (sipRemoteView != null) {
                                        sipRemoteView.setImageViewBitmap(R.id.avatar, toSmallRoundCorner(bmpAvatar));
                                    }
                                    // Blur radius 70 turns the avatar into a soft background
                                    // image.
                                    Bitmap bmBlur = NativeStackBlur.process(bmpAvatar, 70);
                                    ImageView init_main_bg = (ImageView) findViewById(R.id.init_main_bg);
                                    init_main_bg.setImageBitmap(bmBlur);
                                }
                            }
                        }, null);
                    }

                }
            }
        });

        final TextView status_title = (TextView) findViewById(R.id.status_title);
        // The initiator sees the in-call controls at once. A receiver sees accept and reject until
        // onCallConnected swaps the two layouts.
        if (isInitiator) {
            incomingCallLayout.setVisibility(View.GONE);
            inCallLayout.setVisibility(View.VISIBLE);
            status_title.setText(R.string.waiting_answer);
        } else {
            status_title.setText(R.string.incomingc_call);
            incomingCallLayout.setVisibility(View.VISIBLE);
            inCallLayout.setVisibility(View.GONE);
            final View btnAccept = findViewById(R.id.btn_accept);
            final View btnReject = findViewById(R.id.btn_reject);
            btnAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both buttons are hidden so neither can be pressed twice. The layout switch
                    // itself waits for the connected state.
                    status_title.setText(R.string.call_connecting);
                    btnAccept.setVisibility(View.INVISIBLE);
                    btnReject.setVisibility(View.INVISIBLE);
                    callManager.acceptCall();
                }
            });
            btnReject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!hangUpInProgress) {
                        hangUpInProgress = true;
                        onCallHangUp();
                    }
                }
            });
        }
        btnCallEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!hangUpInProgress) {
                    hangUpInProgress = true;
                    onCallHangUp();
                }
            }
        });
        btnSwitchCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCameraSwitch();
            }
        });
        // Flips the icon and the scaling together: FILL becomes FIT with the full-screen icon, FIT
        // becomes FILL with the return icon. updateVideoView then applies the new scaling.
        btnScaleRemoteRender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (scalingType == RendererCommon.ScalingType.SCALE_ASPECT_FILL) {
                    view.setBackgroundResource(R.drawable.ic_action_full_screen);
                    scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
                } else {
                    view.setBackgroundResource(R.drawable.ic_action_return_from_full_screen);
                    scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
                }
                onVideoScalingSwitch();
            }
        });

        // Registered before the state checks below and removed again in onDestroy.
        callManager.addCallStateChangeListener(onStateChangeListener);

        // If the connection has been established
        if (callManager.isCallConnected()) {
            onCallConnected();
        } else if (callManager.isIdleState()) {
            disconnectWithErrorMessage("Failed to establish the connection, please try it again later.");
            return;
        }

        // Render views are handed to the call manager only for video calls; audio calls leave both
        // renderers unused.
        if (callManager.isVideoEnabled()) {
            callManager.setRenderViews(localRender, remoteRender);
        }

        updateVideoView();

        try {
            mManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            localPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // While held, this lock switches the screen off.
            localWakeLock = localPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MyPower");
            mManager.registerListener(mSensorEventListener, mManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
                    SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Animates the waiting text by comparing its length with the base string s. The cycle runs s,
     * then " s.", then "   s...", then s again: the extra lengths 0, 2 and 6 pick the branches. It
     * re-posts every 600 ms and stops once the status title no longer contains s, for example when
     * it shows connecting, a duration or terminating.
     */
    private void updateWaitingText() {
        TextView status_title = (TextView) findViewById(R.id.status_title);
        String txt = status_title.getText().toString();
        String s = getString(R.string.waiting_answer);
        if (txt != null && txt.contains(s)) {
            int count = txt.length() - s.length();
            if (count == 0) {
                status_title.setText(" " + s + ".");
            } else if (count == 1) {
                status_title.setText("  " + s + "..");
            } else if (count == 2) {
                status_title.setText("   " + s + "...");
            } else {
                status_title.setText(s);
            }
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    updateWaitingText();
                }
            }, 600);
        }

    }

    /**
     * Stops the camera source while the screen is hidden. The notification is posted only when the
     * user leaves during a live call, not when the activity is finishing.
     */
    @Override
    public void onPause() {
        super.onPause();
        activityRunning = false;
        callManager.stopVideoSource();
        if (!isFinishing()) {
            showNotification();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        activityRunning = true;
        callManager.startVideoSource();
        hideNotification();
        // For the initiator, if the call is still unconnected 31 s after this resume and the
        // screen is still showing, a "not nearby" notice appears as text and as a toast. The check
        // guards against running after the screen is gone, because this Handler is not the one
        // cleared in onDestroy.
        if (isInitiator) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (activityRunning && !isFinishing() && !isConnected) {

                        TextView network_status = (TextView) findViewById(R.id.network_status);
                        network_status.setText(R.string.sip_target_is_not_nearby);
                        DemoApplication.showToast(PTCallActivity.this, R.string.sip_target_is_not_nearby, true);
                    }
                }
            }, 1000 * 31);
        }
        // Restarts the waiting animation. It returns at once unless the status text still contains
        // the waiting string.
        updateWaitingText();
    }

    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy");
        // Clearing the flag stops the duration ticks. removeCallbacksAndMessages below also drops
        // pending ticks, waiting-text steps and speaker re-posts on mHandler.
        stopUpdateDuration();
        hideNotification();
        activityRunning = false;
        if (callManager != null) {
            callManager.removeCallStateChangeListener(onStateChangeListener);
            // The listener is removed before endCall, so disconnect is not triggered from this
            // destroy path. callManager is then nulled, which makes finishActivty return
            // RESULT_CANCELED if it runs later.
            callManager.endCall();
            mHandler.removeCallbacksAndMessages(null);
            callManager = null;
        }

        try {
            if (mManager != null) {
                // mManager being non-null does not guarantee a wake lock exists; a null lock
                // throws here and is caught below.
                if (localWakeLock.isHeld()) {
                    localWakeLock.release();
                }
                mManager.unregisterListener(mSensorEventListener);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back ends the call instead of leaving the screen, and returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!hangUpInProgress) {
                hangUpInProgress = true;
                onCallHangUp();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Must be run on ui thread.
    private void onCallConnected() {
        // isConnected enables the mute toggle and tells disconnect to keep EndCallStatusConnected.
        isConnected = true;
        // A newly connected call switches to the earpiece. Before connection, isSpeakerOn defaults to
        // true. A relaunch of an already connected call keeps the carried speaker state.
        if (startTime == 0) {
            isSpeakerOn = false;
        }
        callManager.setSpeakerOn(isSpeakerOn);
        Log.e(TAG, "isSpeakerOn=" + isSpeakerOn);
        endStatus = EndCallStatusConnected;
        if (sipID == null) {
            sipID = callManager.getCurrentSipID();
        }
        // The body's duration field is reused. On the first connection it stores the connect
        // timestamp, and disconnect later turns it into elapsed time. On a relaunch with an
        // already connected body, startTime is taken from that stored timestamp, so the timer
        // continues from the real start.
        if (chatMessage != null) {
            PTChatMessage.BodyType bt = chatMessage.getBodyType();
            if (bt != null) {
                if (bt == PTChatMessage.BodyType.SIP_AUDIO) {
                    PTSipAudioMessageBody body = (PTSipAudioMessageBody) chatMessage.getBody();
                    if (!body.isConnected()) {
                        body.setDuration(System.currentTimeMillis());
                        body.setConnected(true);
                    } else {
                        startTime = body.getDuration();
                    }
                } else if (bt == PTChatMessage.BodyType.SIP_VIDEO) {
                    PTSipVideoMessageBody body = (PTSipVideoMessageBody) chatMessage.getBody();
                    if (!body.isConnected()) {
                        body.setDuration(System.currentTimeMillis());
                        body.setConnected(true);
                    } else {
                        startTime = body.getDuration();
                    }
                }
            }
        }
        Log.e(TAG, "onCallConnected chatMessage=" + chatMessage);

        incomingCallLayout.setVisibility(View.GONE);
        inCallLayout.setVisibility(View.VISIBLE);

        // Video calls show the scale and camera buttons and hide the status panel; audio calls
        // keep the panel and show "Connected".
        if (callManager.isVideoEnabled()) {
            btnScaleRemoteRender.setVisibility(View.VISIBLE);
            btnSwitchCamera.setVisibility(View.VISIBLE);
            connectionStateLayout.setVisibility(View.GONE);
        } else {
            tvConnectionStatus.setText(R.string.sip_status_Connected);
        }

        // The mute and speaker click handlers are bound here, once a connection exists.
        initMuteAndSpeaker();

        updateVideoView();
        startUpdateDuration();

        // Hides any "not nearby" notice set by onResume.
        View network_status = findViewById(R.id.network_status);
        network_status.setVisibility(View.GONE);

    }

    private void initMuteAndSpeaker() {
        final ImageView btn_mute = (ImageView) findViewById(R.id.btn_mute);
        final ImageView btn_speaker = (ImageView) findViewById(R.id.btn_speaker);
        final TextView btn_mute_title = (TextView) findViewById(R.id.title_mute);
        final TextView btn_speaker_title = (TextView) findViewById(R.id.title_speaker);
        // Mute toggles only while connected, and its icon and text color follow the new state.
        btn_mute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isConnected) {
                    isMute = !isMute;
                    callManager.setMicrophoneMute(isMute);

                    if (isMute) {
                        btn_mute.setImageResource(R.drawable.mute_icon_focus);
                        btn_mute_title.setTextColor(getResources().getColor(R.color.sip_button_text_force));
                    } else {
                        btn_mute.setImageResource(R.drawable.mute_icon_default);
                        btn_mute_title.setTextColor(getResources().getColor(R.color.sip_button_text_default));
                    }
                }
            }
        });
        // The speaker toggle has no connected check. The proximity listener re-sends the same
        // isSpeakerOn, so the choice survives covering and uncovering the sensor.
        btn_speaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSpeakerOn = !isSpeakerOn;
                callManager.setSpeakerOn(isSpeakerOn);
                if (isSpeakerOn) {
                    btn_speaker.setImageResource(R.drawable.hf_icon_focus);
                    btn_speaker_title.setTextColor(getResources().getColor(R.color.sip_button_text_force));
                } else {
                    btn_speaker.setImageResource(R.drawable.hf_icon_default);
                    btn_speaker_title.setTextColor(getResources().getColor(R.color.sip_button_text_default));
                }
            }
        });

        // Paints the state that onCreate restored or read from the manager.
        if (isMute) {
            btn_mute.setImageResource(R.drawable.mute_icon_focus);
            btn_mute_title.setTextColor(getResources().getColor(R.color.sip_button_text_force));
        } else {
            btn_mute.setImageResource(R.drawable.mute_icon_default);
            btn_mute_title.setTextColor(getResources().getColor(R.color.sip_button_text_default));
        }

        if (isSpeakerOn) {
            btn_speaker.setImageResource(R.drawable.hf_icon_focus);
            btn_speaker_title.setTextColor(getResources().getColor(R.color.sip_button_text_force));
        } else {
            btn_speaker.setImageResource(R.drawable.hf_icon_default);
            btn_speaker_title.setTextColor(getResources().getColor(R.color.sip_button_text_default));
        }
    }

    /**
     * Tick-loop flag. stopUpdateDuration only clears it, so the next scheduled tick sees false and
     * posts nothing more.
     */
    private boolean isUpdateDuration = false;
    private Handler mHandler = new Handler();

    /**
     * A startTime already set from the intent or the record is kept, so a relaunch continues
     * counting rather than restarting at zero.
     */
    private void startUpdateDuration() {
        isUpdateDuration = true;
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        findViewById(R.id.status_icon).setVisibility(View.VISIBLE);
        updateDuration();
    }

    private void stopUpdateDuration() {
        isUpdateDuration = false;
    }

    /**
     * Shows elapsed time as mm:ss. For example, 125,000 ms gives min 2 and sec 5, shown as
     * "02:05"; past 99 minutes the minutes take more digits.
     */
    private void updateDuration() {
        Log.d(TAG, "updateDuration");
        if (isUpdateDuration) {
            long duration = System.currentTimeMillis() - startTime;
            long min = duration / OneMinute;
            long sec = (duration % OneMinute) / 1000;
            StringBuilder sb = new StringBuilder();
            if (min < 10) {
                sb.append("0");
            }
            sb.append(min);
            sb.append(":");
            if (sec < 10) {
                sb.append("0");
            }
            sb.append(sec);
            TextView status_title = (TextView) findViewById(R.id.status_title);
            status_title.setText(sb.toString());

            // Refreshes the ongoing notification under the same id, which replaces the shown one.
            // This happens only between onPause and the next hideNotification.
            if (sipRemoteView != null && notification != null) {
                Log.d(TAG, "updateDuration 2");
                sipRemoteView.setTextViewText(R.id.time, sb.toString());
                notification.contentView = sipRemoteView;
                notification.bigContentView = sipRemoteView;
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.notify(R.layout.sip_notifciation, notification);
            }
            Log.e(TAG, "maxCallInMinute=" + maxCallInMinute);
            // The limit is checked on every tick. With a limit of 3, the first tick where elapsed
            // time reaches 180,000 ms calls onCallHangUp.
            if (maxCallInMinute > 0 && min >= maxCallInMinute) {
                onCallHangUp();
            }
            // Re-posts itself every 800 ms for as long as isUpdateDuration stays true.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateDuration();
                }
            }, 800);
        }
    }

    // Upon hang up button pressed.
    private void onCallHangUp() {
        Log.i(TAG, "onCallHangUp()");

        // With no call in the manager, disconnect runs locally. Otherwise isHangup marks this side
        // as the one ending the call, and endCall is requested, leaving disconnect to the state
        // listener.
        if (callManager.isIdleState()) {
            disconnect();
        } else if (!isConnected) {
            isHangup = true;
            callManager.endCall();
        } else {
            isHangup = true;
            callManager.endCall();
        }
    }

    private void onCameraSwitch() {
        Log.i(TAG, "onCameraSwitch()");
        callManager.switchCamera();
    }

    private void onVideoScalingSwitch() {
        Log.i(TAG, "onVideoScalingSwitch().scalingType=" + scalingType);
        updateVideoView();
    }

    /**
     * Only acts on a connected call, where it flips the end button between visible and gone.
     */
    private void toggleCallControlFragmentVisibility() {
        if (!callManager.isCallConnected()) {
            return;
        }

        // Show/hide call control fragment
        callControlFragmentVisible = !callControlFragmentVisible;
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (callControlFragmentVisible) {
            btnCallEnd.setVisibility(View.VISIBLE);
        } else {
            btnCallEnd.setVisibility(View.GONE);
        }
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
    }

    /**
     * Only acts on video calls. The remote renderer always fills its frame with the chosen
     * scaling. The local preview is mirrored and fills the frame until connection, then moves to
     * the small FIT inset.
     */
    private void updateVideoView() {
        if (callManager.isVideoEnabled()) {
            Log.i(TAG, "updateVideoView() iceConnected=" + callManager.isCallConnected());

            remoteRenderLayout.setPosition(REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT);
            remoteRender.setScalingType(scalingType);
            remoteRender.setMirror(false);

            if (callManager.isCallConnected()) {
                localRenderLayout.setPosition(LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED, LOCAL_WIDTH_CONNECTED,
                        LOCAL_HEIGHT_CONNECTED);
                localRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            } else {
                localRenderLayout.setPosition(LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING, LOCAL_WIDTH_CONNECTING,
                        LOCAL_HEIGHT_CONNECTING);
                localRender.setScalingType(scalingType);
            }
            localRender.setMirror(true);

            localRender.requestLayout();
            remoteRender.requestLayout();

            if (!PTCallManager.getInstance(this).isVideoEnabled()) {
                localRenderLayout.setVisibility(View.GONE);
                remoteRenderLayout.setVisibility(View.GONE);
            } else {
                localRenderLayout.setVisibility(View.VISIBLE);
                remoteRenderLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    // Disconnect from remote resources, dispose of local resources, and exit.
    private void disconnect() {
        // Ends the call: restores the speaker, plays the hangup alarm, settles endStatus, sends
        // the call record (initiator only), releases the renderers, and finishes.
        Log.i(TAG, "disconnect() isInitiator=" + isInitiator);
        Log.e(TAG, "chatMessage=" + chatMessage);
        callManager.setSpeakerOn(true);

        DemoApplication.getInstance().startHangupAlarm();

        if (sipID == null) {
            sipID = callManager.getCurrentSipID();
        }

        // Applies only to unconnected calls without an error. If this side hung up, the initiator
        // gets HangupByInitiator and the target gets HangupByTarget. If the other side ended it,
        // the roles swap: a receiver records HangupByInitiator and an initiator records
        // HangupByTarget.
        if (!isError && !isConnected) {
            if (isHangup) {
                if (isInitiator) {
                    endStatus = EndCallStatusNoConnectedHangupByInitiator;
                } else {
                    endStatus = EndCallStatusNoConnectedHangupByTarget;
                }
            } else {
                if (!isInitiator) {
                    endStatus = EndCallStatusNoConnectedHangupByInitiator;
                } else {
                    endStatus = EndCallStatusNoConnectedHangupByTarget;
                }
            }
        }
        stopUpdateDuration();
        findViewById(R.id.status_icon).setVisibility(View.GONE);
        TextView status_title = (TextView) findViewById(R.id.status_title);
        status_title.setText(R.string.call_terminating);

        // Only the initiator sends the record. The end status is attached before the body is
        // finished.
        if (chatMessage != null && isInitiator) {
            PTChatMessage.BodyType bt = chatMessage.getBodyType();
            long duration = 0;

            chatMessage.addExtendAttribute(KeyEndCallStatus, endStatus);
            if (bt != null) {
                if (bt == PTChatMessage.BodyType.SIP_AUDIO) {
                    PTSipAudioMessageBody body = (PTSipAudioMessageBody) chatMessage.getBody();
                    // For a connected call the field holds the connect timestamp, so now minus it
                    // is the call length: connected at 1,000,000 and ended at 1,095,000 gives
                    // 95,000 ms. An unconnected call records 0.
                    if (body.isConnected()) {
                        body.setDuration(System.currentTimeMillis() - body.getDuration());
                        duration = body.getDuration();
                    } else {
                        body.setDuration(0);
                    }
                    body.setSipID(sipID);
                } else if (bt == PTChatMessage.BodyType.SIP_VIDEO) {
                    PTSipVideoMessageBody body = (PTSipVideoMessageBody) chatMessage.getBody();
                    if (body.isConnected()) {
                        body.setDuration(System.currentTimeMillis() - body.getDuration());
                        duration = body.getDuration();
                    } else {
                        body.setDuration(0);
                    }
                    body.setSipID(sipID);
                }
            }
            PTChatManager chatManager = PTChatManager.getInstance(getApplicationContext());
            Log.e(TAG, "callManager.getCalledID()=" + callManager.getCalledID());
            Log.e(TAG, "chatMessage.getBelonging()=" + chatMessage.getBelonging());
            // Looks up the chat by recipient and belonging, and creates it when missing so
            // sendMessage has a target.
            PTChat chat = chatManager.getchat(chatMessage.getTo(), chatMessage.getBelonging());
            Log.e(TAG, "chat=" + chat);
            if (chat == null) {
                chat = chatManager.createChat(chatMessage.getTo(), chatMessage.getBelonging());
                Log.e(TAG, "chat 2=" + chat);
            }
            Log.e(TAG, "disconnect duration=" + duration);
            // The delivery callback only logs the outcome; failure does not delay finishing.
            chat.sendMessage(chatMessage, true, new PTMessageDeliveryCallback() {

                @Override
                public void onActionPerformed(boolean r, PTMessage.MessageStatus messageStatus) {
                    Log.e(TAG, "send sip call msg r=" + r + "|messageStatus=" + messageStatus);
                }
            });
        }

        // Renderers are released and nulled only for video calls. Any failure is logged so that
        // finishing still happens.
        if (callManager.isVideoEnabled()) {
            try {
                if (localRender != null) {
                    localRender.release();
                    localRender = null;
                }
                if (remoteRender != null) {
                    remoteRender.release();
                    remoteRender = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, e.toString());
            }

        }

        // The toast appears only when the call ended from the other side without an error path.
        if (!isHangup && !isError) {
            Toast.makeText(this, getString(R.string.sip_call_terminated), Toast.LENGTH_SHORT).show();
        }

        finishActivty();

    }

    private void finishActivty() {
        activityRunning = false;
        // RESULT_OK only when the manager still reports a connected call without error; a null
        // callManager gives RESULT_CANCELED.
        if (callManager != null && callManager.isCallConnected() && !callManager.isError()) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    // Disconnect with error message.
    private void disconnectWithErrorMessage(final String errorMessage) {
        Log.i(TAG, "disconnectWithErrorMessage() errorMessage=" + errorMessage);
        String alertMsg = errorMessage;
        if (errorMessage.contains("Failed to establish the connection, please try it again later.")) {
            alertMsg = errorMessage.replace("Failed to establish the connection, please try it again later.",
                    getString(R.string.sip_error_failed_to_establish_connection));
        } else if (errorMessage.contains("The user is offline, please try it again later.")) {
            alertMsg = errorMessage.replace("The user is offline, please try it again later.",
                    getString(R.string.sip_error_user_is_offline));
            endStatus = EndCallStatusNoAnswer;
        } else if (errorMessage.contains("The user is busy, please try it again later.")) {
            if (System.currentTimeMillis() - initTime > 30 * 1000) {
                endStatus = EndCallStatusNoAnswer;
                alertMsg = errorMessage.replace("The user is busy, please try it again later.",
                        getString(R.string.sip_target_is_not_nearby_2));
            } else {
                endStatus = EndCallStatusTargetBusy;
                alertMsg = errorMessage.replace("The user is busy, please try it again later.",
                        getString(R.string.sip_error_user_is_busy));
            }

        } else if (errorMessage.contains("Connection error.")) {
            alertMsg = errorMessage.replace("Connection error.", getString(R.string.sip_error_connection_error));
        }

        // Set before disconnect so that its status logic and toast are skipped.
        isError = true;

        // When the screen is not showing, the call ends without a dialog. Otherwise the dialog
        // cannot be cancelled, so the activity stays until OK is pressed and disconnect runs.
        if (!activityRunning) {
            Log.e(TAG, "Critical error: " + errorMessage);
            disconnect();
        } else {
            new AlertDialog.Builder(this).setTitle(getText(R.string.app_name)).setMessage(alertMsg)
                    .setCancelable(false).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            disconnect();
                        }
                    }).create().show();
        }
    }

    private void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Copies every original extra and then overwrites the state keys with current values, so
        // tapping the notification reopens this screen where it left off.
        Intent intent = new Intent(this, PTCallActivity.class);
        intent.putExtras(getIntent());
        intent.putExtra(KeyChatMessage, chatMessage);
        intent.putExtra(KeyStartTime, startTime);
        intent.putExtra(KeyIsUpdate, true);
        intent.putExtra(KeyIsSpeakerOn, isSpeakerOn);
        intent.putExtra(KeyIsMute, isMute);
        intent.putExtra(KeyInitTime, initTime);

        // The fixed request code 100 with FLAG_UPDATE_CURRENT makes a later call replace the
        // extras of the existing PendingIntent instead of adding a new one.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        sipRemoteView = new RemoteViews(getPackageName(), R.layout.sip_notifciation);
        if (bmpAvatar != null) {
            sipRemoteView.setImageViewBitmap(R.id.avatar, toSmallRoundCorner(bmpAvatar));
        }
        Notification.Builder builder = new Notification.Builder(this).setContentIntent(contentIntent).setSmallIcon(
                R.drawable.logo_fanxin).setWhen(System.currentTimeMillis()).setTicker(
                getString(R.string.in_sip_audio_calling)).setAutoCancel(true).setContent(sipRemoteView);
        notification = builder.build();
        notification.bigContentView = sipRemoteView;
        // The layout id doubles as the notification id, and hideNotification cancels with the same
        // id. AutoCancel removes the notification when it is tapped.
        manager.notify(R.layout.sip_notifciation, notification);
    }

    private void hideNotification() {
        // Nulling the shared fields stops updateDuration from posting the notification again.
        notification = null;
        sipRemoteView = null;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(R.layout.sip_notifciation);
    }

    /**
     * Passes 60 for both corner values to the shared image helper; used for the avatar in the
     * notification.
     */
    public static Bitmap toSmallRoundCorner(Bitmap bitmap) {
        return ImageUtils.toSmallRoundCorner(bitmap, 60.0f, 60.0f);
    }
}

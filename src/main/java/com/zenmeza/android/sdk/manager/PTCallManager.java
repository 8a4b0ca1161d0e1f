/*
 * Runs one-to-one WebRTC audio and video calls whose signalling travels as PTSipMessage objects
 * over the MQTT connection held by ClientManager, all driven by a single PTCallManager built on a
 * hierarchical state machine. A caller's init sends INVITE, waits for ACK and then creates the
 * offer; a callee reacts to an incoming INVITE by initialising, sending ACK and answering the
 * offer once the user accepts; SDP and ICE go as JSON bodies, while BYE, CANCEL and BUSY end or
 * refuse a call. Peer-connection callbacks, keyed timeouts, network-loss broadcasts, incoming
 * messages and listener notifications are funnelled through one Handler. Per-call state (calledID,
 * SipID, the peer connection, audio manager and EGL context) is set up by init and torn down by
 * endCall, disconnectWithErrorMessage or release, which return the machine to idle. Ringing, the
 * phone's own call state and the codec and bitrate preferences are handled alongside.
 */
package com.zenmeza.android.sdk.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;
import com.zenmeza.android.sdk.model.message.PTSipMessage;
import com.zenmeza.android.sdk.network.ClientManager;
import com.zenmeza.android.sdk.network.Connection;
import com.zenmeza.android.sdk.rtc.AppRTCAudioManager;
import com.zenmeza.android.sdk.rtc.AppRTCClient;
import com.zenmeza.android.sdk.rtc.PeerConnectionClient;
import com.zenmeza.android.sdk.rtc.statemachine.IState;
import com.zenmeza.android.sdk.rtc.statemachine.State;
import com.zenmeza.android.sdk.rtc.statemachine.StateMachine;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;

/**
 * Implements PeerConnectionEvents so the peer connection reports local SDP, ICE and connection
 * changes back here; most of those callbacks move the state machine at once and post their real
 * work to mHandler.
 */
public class PTCallManager extends StateMachine implements PeerConnectionClient.PeerConnectionEvents{

    public static final String TAG = "PTRTCManager";
    /**
     * Non-null only between startCall and teardown; callbacks posted to mHandler check it for null
     * so work arriving after endCall or release has closed it is dropped.
     */
    PeerConnectionClient peerConnectionClient = null;
    /**
     * Created in startCall and closed and nulled on teardown; the mute and speaker accessors do
     * nothing or report false while it is null.
     */
    private AppRTCAudioManager audioManager = null;

    /**
     * Set in startCall; used only to compute the delay values written to the log.
     */
    private long callStartedTimeMs = 0;
    /**
     * True on the calling side. It picks the A or B state chain, whether INVITE or ACK is sent
     * first, whether local SDP goes out as offer or answer, and which tone startAlarm plays.
     */
    boolean bInitiator = false;

    /**
     * Identifies the current call in every signalling message. The caller generates it in
     * initInternal, the callee copies it from the INVITE, and teardown clears it; non-INVITE
     * messages are handled in full only when their SipID matches this.
     */
    private String SipID=null;
    private static PTCallManager instance;

    /**
     * Codes passed as callState to OnStateChangeListener: 1 to 3 come from mtqqLogin, the call
     * codes from state entries, callConnected and teardown, and 20 carries StatsReport[] while the
     * call is connected.
     */
    public final static int State_None              = 0;        // 未初始化
    public final static int State_Unregistered      = 1;        // 初始化后，尚未注册
    public final static int State_Registering       = 2;        // 正在发起注册
    public final static int State_Registered        = 3;        // 已注册

    public final static int State_Idle              = 10;       // 呼叫代理空闲
    public final static int State_Calling           = 11;       // 正在呼出
    public final static int State_IncomingCall      = 12;       // 正在呼入
    public final static int State_Connecting        = 13;       // 呼叫/呼入正在连接中
    public final static int State_Connected         = 14;      // 呼叫/呼入已连接
    public final static int State_Disconnected      = 15;       // 呼叫/呼入已断开
    public final static int State_UpdateEncodeStatistic      = 20;       // 更新Encode统计

    /**
     * Together these decide when the callee creates its answer: acceptCall records that the user
     * accepted, allowUserCreateAnswer that the offer is applied and waiting. Whichever of
     * acceptCall() and onConnectedToRoomInternal runs second creates the answer; initInternal
     * resets both.
     */
    boolean acceptCall = false;
    boolean allowUserCreateAnswer = false;
    /**
     * Single queue for timeouts, network loss and incoming messages. Being created without a
     * Looper argument, it is bound to the thread that constructs the manager. MSG_TIMEOUT carries
     * the checker key as obj.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {

            if (msg.what == MSG_TIMEOUT) {
                String checker = (String) msg.obj;
                // A key removed by removeTimeoutChecker or clearCheckers, or one left from an
                // earlier call whose keys initInternal replaced, finds no entry, and the timeout
                // is ignored.
                if (checker != null && checkMap.containsKey(checker)) {
                    TimeoutAction action = checkMap.get(checker);
                    if (action != null) {
                        action.timeout();
                    }
                }
            } else if (msg.what == MSG_NETWORK_UNREACHABLE) {
                // Network loss ends only a call in progress; while idle it is ignored here.
                if (!getCurrentState().equals(idleState)) {
                    PTCallManager.this.disconnectWithErrorMessage("Network problem, unable to make a call. (3000)");
                }
            }else if (msg.what == MSG_Receive_Message) {
                // Only PTSipMessage payloads are dispatched to receiveMessage; any other object
                // sent with this code is dropped.
                if(msg.obj!=null && (msg.obj instanceof PTSipMessage) ){
                    Log.e(TAG, "MSG_Receive_Message msg.obj=" + msg.obj);
                    PTSipMessage message = (PTSipMessage)msg.obj;
                    PTCallManager.this.receiveMessage(message);
                }
            } else {
                // Codes not listed above fall through to Handler's default handling.
                super.handleMessage(msg);
            }
        };

    };

    /**
     * getIceServers reads these three fields when it builds the server list; setTurnAccount stores
     * into turnAccount and turnCredential instead.
     */
    String turnUrl;
    String turnUsername;
    String turnPassword;

    private Toast logToast;
    ClientManager.ReceiveMessageCallback messageReceivedCallback;

    /**
     * Turns a server-disconnected broadcast into MSG_NETWORK_UNREACHABLE on mHandler, so teardown
     * runs as handler work rather than inside the receiver; a connected broadcast is only logged.
     */
    private BroadcastReceiver mtqqStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            if (intent.getAction().equals("Zenmeza_Notify_Server_Connection_Change")) {
                // A broadcast without the extra reads as disconnected.
                boolean status = intent.getBooleanExtra(ClientManager.CONNECTIVITY_STATUS, false);
                Log.e(TAG, String.format("Network %s! ", (status ? "Connected" : "Disconnected")));
                if (status == false) {
                    mHandler.sendEmptyMessage(MSG_NETWORK_UNREACHABLE);
                }
            }
        }
    };

    /**
     * Builds the state tree, starts the machine in idle, registers two receivers for the
     * connection-change action, loads preference keys and starts watching the phone's call state.
     * Private so that getInstance controls creation.
     */
    private PTCallManager(Context context) {
        super(PTCallManager.class.getSimpleName());
        mContext = context;
        // idleState is the root; the caller chain (A) and the callee chain (B) each hang off it,
        // with every state added under the one before, so the tree follows the order a call moves
        // through.
        addState(idleState, null);
        {
            addState(initStateA, idleState);
            addState(inviteState, initStateA);
            addState(waitingSdpStateA, inviteState);
            addState(connectingStateA, waitingSdpStateA);
            addState(connectedStateA, connectingStateA);
            addState(disconnectedStateA, connectedStateA);
        }
        {
            addState(initStateB, idleState);
            addState(waitingSdpStateB, initStateB);
            addState(connectingStateB, waitingSdpStateB);
            addState(connectedStateB, connectingStateB);
            addState(disconnectedStateB, connectedStateB);
        }
        setInitialState(idleState);
        // Set by hand because getCurrentState is overridden to return this field; without it the
        // first getCurrentState().equals(...) check would dereference null.
        mCurrentState = idleState;
        start();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Zenmeza_Notify_Server_Connection_Change");
        mContext.registerReceiver(mtqqStatusReceiver, filter);
        mContext.registerReceiver(new CallServerConnectionReceiver(this), filter); // registers the "sip" receive callback
        // Must run before any init, since initInternal reads preferences through the key fields it
        // assigns.
        loadSettings();
        initPhoneMonitor();
    }

    /**
     * Creates the machine without states, context, receivers or phone monitor.
     */
    private PTCallManager() {
        super(PTCallManager.class.getSimpleName());
    }

    /**
     * Returns null whenever PTChatManager reports RTC disabled, even if an instance exists, so
     * callers must check for null. Otherwise the singleton is created once under double-checked
     * locking, and the context passed on later calls is ignored.
     */
    public static PTCallManager getInstance(final Context context) {
        if (!PTChatManager.isRTCEnabled()){
            return null;
        }
        if( instance == null ) {
            synchronized(PTCallManager.class) {
                if( instance == null ) {
                    instance = new PTCallManager(context);
                }
            }
        }
        return instance;
    }
    /**
     * A random UUID with its four hyphens removed, giving 32 hex characters; used for SipIDs,
     * message IDs and per-call timeout keys.
     */
    public static String generateUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
    /**
     * Stores the username as given and the password only as its MD5 hex digest; a null password
     * clears the stored credential instead of being hashed.
     */
    public void setTurnAccount(String username,String password){
        turnAccount = username;
        if(password==null){
            turnCredential = null;
        }
        else{
            this.turnCredential= MD5(password);
        }
    }

    public String getCurrentSipID(){
        return SipID;
    }
    /**
     * Builds a one-entry list from turnUrl, turnUsername and turnPassword as they are at call
     * time; onConnectedToRoomInternal overwrites the signaling parameters' server list with this
     * result.
     */
    public LinkedList<PeerConnection.IceServer> getIceServers(){
        LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<PeerConnection.IceServer>();
        {
            Log.e(TAG,"ice turnUrl="+turnUrl);
            Log.e(TAG,"ice turnUsername="+turnUsername);
            iceServers.add(new PeerConnection.IceServer(turnUrl, turnUsername, turnPassword));
        }
        return iceServers;
    }
    private String userID;
    public void setUserID(String id){
        userID = id;
    }
    public String getUserID(){
        return  userID;
    }
    public PeerConnectionClient getPeerConnectionClient(){
        return peerConnectionClient;
    }
    /**
     * Reflects ICE only: set true in onIceConnected's posted task, false on ICE disconnection and
     * at each initInternal.
     */
    public boolean isCallConnected(){
        return iceConnected;
    }
    public boolean isIdleState(){
        return getCurrentState().equals(idleState);
    }
    /**
     * True from the first disconnectWithErrorMessage of a call until the next initInternal.
     */
    public boolean isError(){
        return isError;
    }
    /**
     * GL context shared by both renderers and the peer connection; replaced on every initInternal,
     * created on demand by the render setters, and released in release().
     */
    private EglBase rootEglBase;
    public EglBase getEglBase(){
        return rootEglBase;
    }
    public boolean isVideoEnabled(){
        return videoCallEnabled;
    }
    /**
     * Persists synchronously with commit and updates the cached flag. initInternal reads the
     * stored value when it builds the next call's parameters, so a call already under way keeps
     * its own setting; setInCallVideoEnable acts on the live call.
     */
    public void setVideoEnabled(boolean videoEnabled){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putBoolean(keyprefVideoCallEnabled, videoEnabled);
        editor.commit();

        videoCallEnabled = videoEnabled;
    }

    private String calledID;
    public String getCalledID(){
        return calledID;
    }
    /**
     * Records userID, which fills the From field of later messages, clears every existing
     * connection, then logs in.
     */
    public void register(String id,String credential){
        ClientManager mtqqManager = ClientManager.getInstance(mContext);
        userID = id;
        mtqqManager.clearAllConnection();
        mtqqLogin(id,credential);
    }
    /**
     * Disconnects the client only when a connection exists and is connected or connecting.
     * Disconnect errors are only printed, and the status is still forced to DISCONNECTED before
     * all connections are cleared.
     */
    public void unregister(){
        ClientManager mtqqManager = ClientManager.getInstance(mContext);
        Connection connection = mtqqManager.getConnection();
        if (connection != null) {
            if (connection.isConnectedOrConnecting()) {
                if (connection.getClient() != null) {
                    try {
                        Log.d(TAG, "removeCurrentConnection run");
                        connection.getClient().disconnect();
                    } catch (MqttException e) {
                        e.printStackTrace();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    connection.changeConnectionStatus(Connection.ConnectionStatus.DISCONNECTED);
                }
            }
        }
        mtqqManager.clearAllConnection();
    }
    /**
     * Registration is read from ClientManager's live connectivity, not from a stored flag.
     */
    public boolean isRegistered(){
        return ClientManager.getInstance(mContext.getApplicationContext()).isConnected();
    }

    /**
     * Does nothing if already connected. Otherwise reports State_Registering, then
     * State_Registered on success or State_Unregistered with the failing ConnectionFactoryAction
     * as info, all through onStateChange.
     */
    private void mtqqLogin(String id,String credential) {
        ClientManager mtqqManager = ClientManager.getInstance(mContext);
        if (!mtqqManager.isConnected()) {
            onStateChange(State_Registering,null);
            mtqqManager.connectServer(
                    id,
                    credential,
                    new ClientManager.ReconnectCallback() {
                        @Override
                        public void onSuccess(boolean unsubscribe) {
                            onStateChange(State_Registered,null);
                        }
                        @Override
                        public void onFailed(ConnectionFactoryAction action, Throwable throwable) {
                            onStateChange(State_Unregistered,action);
                        }
                    });
        }
    }

    /**
     * Silences the ring and records acceptance. If the offer is already applied
     * (allowUserCreateAnswer) the answer is created now; otherwise onConnectedToRoomInternal sees
     * acceptCall and answers once the offer is applied. The answer then arrives in
     * onLocalDescription, which sends it.
     */
    public void acceptCall(){
        stopAlram();
        acceptCall = true;
        if(allowUserCreateAnswer && peerConnectionClient!=null){
            peerConnectionClient.createAnswer();
        }
    }
    public void startVideoSource(){
        if(peerConnectionClient!=null)
            peerConnectionClient.startVideoSource();
    }
    public void stopVideoSource(){
        if(peerConnectionClient!=null)
            peerConnectionClient.stopVideoSource();
    }
    /**
     * Reports stopped when there is no peer connection.
     */
    public boolean isVideoSourceStopped(){
        return peerConnectionClient!=null?peerConnectionClient.isVideoSourceStopped():true;
    }
    public void switchCamera() {
        if(peerConnectionClient!=null)
            peerConnectionClient.switchCamera();
    }
    public void setInCallVideoEnable(boolean videoEnable) {
        if(peerConnectionClient!=null){
            peerConnectionClient.setVideoEnabled(videoEnable);
        }
    }
    public boolean isInCallVideoEnable() {
        // Without a peer connection this falls back to the saved video preference, so a screen can
        // show the intended mode before the call starts.
        return peerConnectionClient!=null?peerConnectionClient.isVideoEnabled():isVideoEnabled();
    }
    /**
     * Audio routing goes through AppRTCAudioManager, so these four methods act only between
     * startCall and teardown; outside that the getters report false.
     */
    public void setMicrophoneMute(boolean on) {
        if(audioManager!=null){
            audioManager.setMicrophoneMute(on);
        }

    }
    public boolean isMicrophoneMute() {
        if(audioManager!=null){
            return audioManager.isMicrophoneMute();
        }
        return false;
    }
    public boolean isSpeakerOn() {
        if (audioManager != null) {
            return audioManager.isSpeakerOn();
        }
        return false;
    }

    public void setSpeakerOn(boolean on) {
        if(audioManager!=null){
            audioManager.setSpeakerOn(on);
        }
    }

    /**
     * Extra attributes added to every outgoing signalling message while set, including BUSY and
     * CANCEL replies sent during this call. A caller supplies them through init; a callee inherits
     * the String entries of the INVITE's extension map.
     */
    private Map<String, String> sipMessageExtendAttribute;

    public Map<String, String> getSipExtendAttributes(){
        return sipMessageExtendAttribute;
    }

    /**
     * Clears attributes left from a previous call so they are not attached to this one.
     */
    public void init(boolean initiator, String calledid) {
        sipMessageExtendAttribute = null;
        initInternal(initiator, calledid);
    }

    public void init(boolean initiator, String calledid, Map<String, String> sipMessageExtendAttribute) {
        this.sipMessageExtendAttribute = sipMessageExtendAttribute;
        initInternal(initiator, calledid);
    }

    /**
     * Prepares one call: picks the A or B chain, starts the tone, resets the acceptance and error
     * flags, makes fresh timeout keys, reads media preferences into PeerConnectionParameters,
     * replaces the EGL context and runs startCall. For a callee, receiveMessage has already set
     * SipID from the INVITE, which is why only the caller generates one here.
     */
    private void initInternal(boolean initiator,String calledid){
        bInitiator = initiator;
        if(bInitiator){
            // Leaving idle first matters: release, endCallInternal and the network handler all do
            // nothing while idle, so an error raised later in this method can still tear the call
            // down.
            setState(initStateA);
        }
        else{
            setState(initStateB);
        }
        startAlarm();
        acceptCall = false;
        allowUserCreateAnswer = false;

        {
            // New random keys per call mean a delayed MSG_TIMEOUT left from an earlier call cannot
            // match any checker of this call.
            TimeoutChecker_WaitingAck = generateUUID();
            TimeoutChecker_WaitingSdpAndIce = generateUUID();
            TimeoutChecker_WaitingConnected = generateUUID();
        }

        calledID = calledid;

        if(bInitiator){
            SipID = generateUUID();
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        iceConnected = false;
        isError =false;
        signalingParameters = null;

        // Video call enabled flag.
        videoCallEnabled = sharedPref.getBoolean(keyprefVideoCallEnabled, Boolean.valueOf("false"));

        // Get video resolution from settings.
        int videoWidth = 0;
        int videoHeight = 0;
        String resolution = sharedPref.getString(keyprefResolution, "Default");
        // Splits on runs of spaces and 'x', so "1280 x 720" gives ["1280", "720"] and sets 1280 by
        // 720, while "Default" gives one piece and leaves both at 0. A two-piece value that is not
        // numeric is caught and also falls back to 0 by 0.
        String[] dimensions = resolution.split("[ x]+");
        if (dimensions.length == 2) {
            try {
                videoWidth = Integer.parseInt(dimensions[0]);
                videoHeight = Integer.parseInt(dimensions[1]);
            } catch (NumberFormatException e) {
                videoWidth = 0;
                videoHeight = 0;
                Log.e(TAG, "Wrong video resolution setting: " + resolution);
            }
        }

        // Get camera fps from settings.
        int cameraFps = 0;
        String fps = sharedPref.getString(keyprefFps, "Default");
        // The same split turns "30 fps" into ["30", "fps"], so only the first piece is parsed and
        // cameraFps becomes 30; a one-piece value such as "Default" leaves 0.
        String[] fpsValues = fps.split("[ x]+");
        if (fpsValues.length == 2) {
            try {
                cameraFps = Integer.parseInt(fpsValues[0]);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Wrong camera fps setting: " + fps);
            }
        }

        String videoCodec = sharedPref.getString(keyprefVideoCodec, "VP8");

        // Get video and audio start bitrate.
        int videoStartBitrate = 0;
        // A start bitrate is used only when its type preference is something other than "Default";
        // the value preference then supplies the number, 1000 when unset. Otherwise 0 is passed
        // on.
        if (!sharedPref.getString(keyprefVideoBitrateType, "Default").equals("Default")) {
            videoStartBitrate = Integer.parseInt(sharedPref.getString(keyprefVideoBitrateValue, "1000"));
        }
        String audioCodec = sharedPref.getString(keyprefAudioCodec, "OPUS");
        boolean hwCodecAcceleration = sharedPref.getBoolean(keyprefHwCodecAcceleration, Boolean.valueOf("true"));
        boolean noAudioProcessing = sharedPref.getBoolean(keyprefNoAudioProcessingPipeline, Boolean.valueOf("false"));
        int audioStartBitrate = 0;
        // Same rule for audio, with 32 as the unset value.
        if (!sharedPref.getString(keyprefAudioBitrateType, "Default").equals("Default")) {
            audioStartBitrate = Integer.parseInt(sharedPref.getString(keyprefAudioBitrateValue, "32"));
        }
        boolean cpuUsageDetection = sharedPref.getBoolean(keyprefCpuUsageDetection, Boolean.valueOf("true"));

        // Create peer connection parameters.
        peerConnectionParameters = new PeerConnectionClient.PeerConnectionParameters(
                videoCallEnabled, false, videoWidth, videoHeight, cameraFps, videoStartBitrate, videoCodec,
                hwCodecAcceleration, audioStartBitrate, audioCodec, noAudioProcessing, cpuUsageDetection);

        // Any context from a previous call is released before a new one is made; renderers
        // initialised through setRenderViews before this point were bound to the old context.
        if (rootEglBase != null) {
            rootEglBase.release();;
        }
        rootEglBase = new EglBase();
        startCall();
    }

    private SurfaceViewRenderer localRender,remoteRender;
    /**
     * Initialises each non-null renderer on the shared EGL context, creating that context if none
     * exists, and hands both to the peer connection if it already exists; otherwise they are kept
     * and passed in when onConnectedToRoomInternal creates it. Init failures are only logged.
     */
    public void setRenderViews(SurfaceViewRenderer localRender, SurfaceViewRenderer remoteRender){
        this.localRender = localRender;
        this.remoteRender = remoteRender;
        if (rootEglBase == null) {
            rootEglBase = new EglBase();
        }
        if(this.localRender!=null){
            try {
                this.localRender.init(rootEglBase.getContext(), null);
            }
            catch (Exception e){
                Log.e(TAG,e.toString());
            }
        }
        if(this.remoteRender!=null){
            try {
                this.remoteRender.init(rootEglBase.getContext(), null);
            }
            catch (Exception e){
                Log.e(TAG,e.toString());
            }
        }

        // Puts the local surface in the media-overlay layer so it draws above the remote view's
        // surface.
        if(this.localRender!=null)
            this.localRender.setZOrderMediaOverlay(true);

        if (peerConnectionClient != null ) {
            peerConnectionClient.setLocalRender(this.localRender);
            peerConnectionClient.setRemoteRender(this.remoteRender);
        }
    }
    /**
     * Replaces only the remote renderer. When init is true the renderer is not initialised here
     * and is used as it is.
     */
    public void setRemoteRenderView(SurfaceViewRenderer remoteRender,boolean init){
        this.remoteRender = remoteRender;
        if (rootEglBase == null) {
            rootEglBase = new EglBase();
        }
        if(this.remoteRender!=null && !init){
            try {
                this.remoteRender.init(rootEglBase.getContext(), null);
            }
            catch (Exception e){
                Log.e(TAG,e.toString());
            }
        }
        if (peerConnectionClient != null ) {
            peerConnectionClient.setRemoteRender(this.remoteRender);
        }
    }
    /**
     * Tears down what is left of a call and returns to idle, whose entry reports State_Idle. It
     * does nothing when already idle. Unlike endCallInternal it sends no BYE and reports no
     * State_Disconnected.
     */
    public void release(){
        if(getCurrentState().equals(idleState)){
            return;
        }
        stopAlram();
        clearCheckers();

        calledID = null;
        SipID = null;
        if (peerConnectionClient != null) {
            peerConnectionClient.close();
            peerConnectionClient = null;
        }
        if (audioManager != null) {
            audioManager.close();
            audioManager = null;
        }
        if (rootEglBase != null) {
            rootEglBase.release();
            rootEglBase = null;
        }
        // Switches back from the in-communication mode that stopAlram set.
        mAudioManager.setMode(AudioManager.MODE_RINGTONE);
        localRender = remoteRender = null;
        setState(idleState);
    }
    private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;

    /**
     * The caller first asks the app to open its calling screen; then both sides create the audio
     * manager and the peer connection factory and send their first signal, INVITE for the caller
     * and ACK for the callee. Without a server connection the call ends at once with an error.
     */
    private void startCall() {
        Log.i(TAG, "startCall()");
        if(bInitiator){
            startCallActivity(true);
        }
        callStartedTimeMs = System.currentTimeMillis();

        // Initialize the audio manager.
        audioManager = AppRTCAudioManager.create(mContext, new AppRTCAudioManager.OnAudioManagerStateChangedCallback() {
            @Override
            public void onAudioManagerRequestedAudioFocus() {
            }

            @Override
            public void onAudioManagerChangedState() {
                PTCallManager.this.onAudioManagerChangedState();
            }
        });
        Log.d(TAG, "Initializing the audio manager...");
        audioManager.init();

        // Create peer connection client.
        peerConnectionClient = PeerConnectionClient.getInstance();
        Log.i(TAG, "createPeerConnectionFactory peerConnectionParameters="+peerConnectionParameters);
        // Registers this object as the PeerConnectionEvents receiver, so SDP, ICE and connection
        // callbacks come back to the methods below.
        peerConnectionClient.createPeerConnectionFactory(mContext, peerConnectionParameters, this);

        {
            ClientManager mtqqManager = ClientManager.getInstance(mContext);
            Connection connection = mtqqManager.getConnection();

            if (mtqqManager.isConnected() && null!=connection){
                PTSipMessage message =new PTSipMessage();
                if(bInitiator){
                    {
                        message.setMessageID(generateUUID());
                        message.setSipID(SipID);
                        message.setBody(null);
                        message.setFrom(userID);
                        message.setSubject("INVITE");
                        message.setReceived(false);
                        message.setTime(System.currentTimeMillis());
                        message.setTo(calledID);
                        message.setUserID(userID);
                    }
                    // inviteState is entered before publishing; an ACK is accepted only while in
                    // it.
                    setState(inviteState);
                }
                else{
                    {
                        // The callee has no offer yet, so it enters waiting-for-SDP and its posted
                        // setup creates the peer connection with null offer and candidates; the
                        // offer arrives later as an SDP message.
                        onConnectedToRoom(new AppRTCClient.SignalingParameters(getIceServers(), bInitiator, null, null, null, null, null));
                    }
                    {
                        message.setSipID(SipID);
                        message.setMessageID(generateUUID());
                        message.setBody(null);
                        message.setFrom(userID);
                        message.setSubject("ACK");
                        message.setReceived(false);
                        message.setTime(System.currentTimeMillis());
                        message.setTo(calledID);
                        message.setUserID(userID);
                    }

                }
                if(sipMessageExtendAttribute!=null){
                    message.addExtendAttribute(sipMessageExtendAttribute);
                }
                // INVITE and ACK both go to the topic derived from calledID, the peer's user ID.
                mtqqManager.publish(connection,ClientManager.getSipTurnTopicByUsername(calledID),message.generateMessage(), 2, false, new ClientManager.ClientManagerCallback() {
                    @Override
                    public void onSuccess(){
                        if(bInitiator) {
                            String String_WaitingAck = "String_WaitingAck-MessageSubjectRequest";
                            // Armed only once the INVITE is out: if no matching ACK removes this
                            // key within 10000 ms, the call ends and the string passed becomes the
                            // State_Disconnected info.
                            addTimeoutChecker(TimeoutChecker_WaitingAck,10000,new TimeoutAction() {
                                @Override
                                public void timeout() {
                                    disconnectWithErrorMessage(String_WaitingAck);
                                }
                            });
                            Log.d(TAG,"MessageSubjectRequest publish success");
                        }
                        else{
                            Log.d(TAG,"MessageSubjectACK publish success");
                        }
                    }
                    @Override
                    public void onFailure(Throwable exception){
                        // A failed INVITE ends the caller's attempt; a failed ACK is only logged,
                        // and the callee keeps waiting for the offer.
                        if(bInitiator) {
                            disconnectWithErrorMessage("Failed to establish the connection, please try it again later. (3023)");
                            Log.d(TAG, "MessageSubjectRequest publish faiure");
                        }
                        else{
                            Log.d(TAG,"MessageSubjectACK publish faiure");
                        }
                    }
                });
            }
            else{
                disconnectWithErrorMessage("Failed to establish the connection, please try it again later. (3024)");
            }
        }
    }
    // Called when audio manager state has changed.
    final void onAudioManagerChangedState() {
        Log.i(TAG, "onAudioManagerChangedState()");
    }
    private boolean isError;
    /**
     * Runs on mHandler from onIceConnected. Stops the tone and every timeout, and only when the
     * peer connection still exists and no error was raised reports State_Connected and starts
     * stats reports every STAT_CALLBACK_PERIOD.
     */
    final void callConnected() {
        Log.i(TAG, "callConnected()");
        stopAlram();
        clearCheckers();
        setState(bInitiator?connectedStateA:connectedStateB);
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        Log.i(TAG, "Call connected: delay=" + delta + "ms");
        if (peerConnectionClient == null || isError()) {
            Log.w(TAG, "Call is connected in closed or error state");
            return;
        }

        onStateChange(State_Connected, null);

        // Register stats callback to report statistics periodically.
        peerConnectionClient.enableStatsEvents(true, STAT_CALLBACK_PERIOD);
    }

    public void endCall(){
        endCallInternal(true);
    }

    /**
     * Hangs up locally. The order matters: disconnectFromRoom sends BYE using SipID and calledID,
     * so it runs before SipID is cleared, and it clears calledID itself. needSendBye only decides
     * whether State_Disconnected is reported here; the BYE goes out either way. The final
     * release() frees the EGL context and returns to idle.
     */
    private void endCallInternal(final boolean needSendBye) {
        Log.i(TAG, "endCall()="+getCurrentState());
        // When idle there is nothing to end; this also keeps a second call from sending another
        // BYE.
        if(getCurrentState().equals(idleState)){
            return;
        }
        stopAlram();
        clearCheckers();
        disconnectFromRoom();

        SipID = null;
        if (peerConnectionClient != null) {
            peerConnectionClient.close();
            peerConnectionClient = null;
        }
        if (audioManager != null) {
            audioManager.close();
            audioManager = null;
        }
        mAudioManager.setMode(AudioManager.MODE_RINGTONE);
        setState(bInitiator?disconnectedStateA:disconnectedStateB);

        if(needSendBye){
            onStateChange(State_Disconnected,null);
        }
        release();
        Log.i(TAG, "endCall finish");
    }
    // Disconnect from remote resources, dispose of local resources, and report the error.

    final void disconnectWithErrorMessage(final String errorMessage) {
        Log.i(TAG, "disconnectWithErrorMessage() errorMessage="+errorMessage);
        Log.i(TAG, "disconnectWithErrorMessage() isError="+isError());
        // Checkers are cleared on every call, but teardown and the report happen only for the
        // first error of a call; isError stays set until the next initInternal, so later failures
        // in the same call are only logged. The error text reaches listeners as the info of
        // State_Disconnected.
        clearCheckers();
        if (!isError()) {
            isError = true;
            endCallInternal(false);
            onStateChange(State_Disconnected,errorMessage);
        }
    }
    /**
     * Only logs; no toast is shown.
     */
    final void logAndToast(String msg) {
        Log.i(TAG, "logAndToast() msg="+msg);
    }
    /**
     * Runs on mHandler after onConnectedToRoom. It replaces the server list and creates the peer
     * connection on the shared EGL context with whichever renderers are set, ending the call if
     * that throws. The caller then arms a 60000 ms SDP/ICE timeout and creates the offer; the
     * callee applies any offer and candidates carried in params.
     */
    final void onConnectedToRoomInternal(final AppRTCClient.SignalingParameters params) {
        Log.i(TAG, "onConnectedToRoomInternal() params="+params);
        params.iceServers = getIceServers();
        long delta = System.currentTimeMillis() - callStartedTimeMs;
        signalingParameters = params;

        logAndToast("Creating peer connection, delay=" + delta + "ms");
        try {
            peerConnectionClient.createPeerConnection(rootEglBase.getContext(), localRender, remoteRender, signalingParameters);
        }
        catch (Exception e){
            disconnectWithErrorMessage("The user is busy, please try it again later. (30592)");
            return;
        }

        if (signalingParameters.initiator) {
            logAndToast("Creating OFFER...");
            // Create offer. Offer SDP will be sent to answering client in
            // PeerConnectionEvents.onLocalDescription event.
            addTimeoutChecker(TimeoutChecker_WaitingSdpAndIce,60000, new TimeoutAction() {
                @Override
                public void timeout() {
                    disconnectWithErrorMessage("Failed to get sdp and ice (3026)");
                }
            });
            peerConnectionClient.createOffer();
        }
        else{
            // Answer at once only if the user already accepted; otherwise allowUserCreateAnswer
            // lets acceptCall create it later.
            if(params.offerSdp!=null){
                peerConnectionClient.setRemoteDescription(params.offerSdp);
                logAndToast("Creating ANSWER...");
                if(acceptCall) {
                    allowUserCreateAnswer = false;
                    peerConnectionClient.createAnswer();
                }
                else {
                    allowUserCreateAnswer = true;
                }
            }
            if (params.iceCandidates != null) {
                for (IceCandidate iceCandidate : params.iceCandidates) {
                    peerConnectionClient.addRemoteIceCandidate(iceCandidate);
                }
            }
        }
    }
    // Struct holding the signaling parameters of the call.
    AppRTCClient.SignalingParameters signalingParameters;
    /**
     * Moves to waiting-for-SDP at once, so SDP and ICE messages that arrive before the posted
     * setup runs already pass receiveMessage's state check.
     */
    public void onConnectedToRoom(final AppRTCClient.SignalingParameters params) {
        Log.i(TAG, "onConnectedToRoom() params="+params);
        setState(bInitiator?waitingSdpStateA:waitingSdpStateB);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                PTCallManager.this.onConnectedToRoomInternal(params);
            }
        });
    }
    public void onRemoteDescription(final SessionDescription sdp) {
        Log.i(TAG, "onRemoteDescription() sdp.description="+sdp.description);
        Log.i(TAG, "onRemoteDescription() sdp.type="+sdp.type);
        setState(bInitiator?connectingStateA:connectingStateB);
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        mHandler.post(new CallRemoteSdpRunnable(this, sdp, delta)); // also answers (or lets the callee accept) and opens the call screen
    }
    /**
     * Candidates that arrive after teardown find no peer connection in the posted task and are
     * dropped.
     */
    public void onRemoteIceCandidate(final IceCandidate candidate) {
        Log.i(TAG, "onRemoteIceCandidate() candidate.sdpMid="+candidate.sdpMid);
        Log.i(TAG, "onRemoteIceCandidate() candidate.sdp="+candidate.sdp);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    Log.e(TAG,
                            "Received ICE candidate for non-initilized peer connection.");
                    return;
                }
                peerConnectionClient.addRemoteIceCandidate(candidate);
            }
        });
    }
    /**
     * The state changes at once; the teardown and its error report are posted.
     */
    public void onChannelClose() {
        Log.i(TAG, "onChannelClose()");
        setState(bInitiator?disconnectedStateA:disconnectedStateB);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                logAndToast("Remote end hung up; dropping PeerConnection");
                disconnectWithErrorMessage("The other party suspended the call (3032)");
            }
        });
    }
    /**
     * Clearing checkers here keeps a pending timeout from ending the call with its own message
     * before the posted teardown runs.
     */
    public void onChannelError(final String description) {
        Log.i(TAG, "onChannelError() description="+description);
        clearCheckers();
        setState(bInitiator?disconnectedStateA:disconnectedStateB);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                PTCallManager.this.disconnectWithErrorMessage("Channel error when the user is busy. (3011)" +
                        (description == null ? "" : "\n" + description));
            }
        });
    }
    // -----Implementation of PeerConnectionClient.PeerConnectionEvents.---------
    // Send local peer connection SDP and ICE candidates to remote party.
    // Callbacks are routed to the handler thread.
    @Override
    public void onLocalDescription(final SessionDescription sdp) {
        // The same event carries the caller's offer or the callee's answer, and bInitiator picks
        // the sender. The send is posted and skipped if the call was torn down meanwhile.
        setState(bInitiator?connectingStateA:connectingStateB);
        Log.i(TAG, "onLocalDescription() sdp.description="+sdp.description);
        Log.i(TAG, "onLocalDescription() sdp.type="+sdp.type);
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    Log.e(TAG, "Sending " + sdp.type + " in non-initilized peer connection.");
                    return;
                }
                logAndToast("Sending " + sdp.type + ", delay=" + delta + "ms");
                if(bInitiator) {
                    sendOfferSdp(sdp);
                }
                else{
                    sendAnswerSdp(sdp);
                }
            }
        });
    }
    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        // Each local candidate goes out as its own ICE message.
        Log.i(TAG, "onIceCandidate() candidate.sdpMid="+candidate.sdpMid);
        Log.i(TAG, "onIceCandidate() candidate.sdp="+candidate.sdp);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    Log.e(TAG, "Received ICE candidate for a non-initilized peer connection.");
                    return;
                }
                sendLocalIceCandidate(candidate);
            }
        });
    }
    boolean iceConnected;
    @Override
    public void onIceConnected() {
        // iceConnected is set before callConnected, so onPeerConnectionStatsReady, which requires
        // it, forwards the very first report.
        Log.i(TAG, "onIceConnected()");
        clearCheckers();
        setState(bInitiator?connectedStateA:connectedStateB);
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                logAndToast("ICE connected, delay=" + delta + "ms");
                iceConnected = true;
                PTCallManager.this.callConnected();
            }
        });
    }
    @Override
    public void onIceDisconnected() {
        // Loss of ICE is treated as the other side ending the call.
        Log.i(TAG, "onIceDisconnected()");
        clearCheckers();
        setState(bInitiator?disconnectedStateA:disconnectedStateB);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                logAndToast("ICE disconnected");
                iceConnected = false;
                PTCallManager.this.disconnectWithErrorMessage("The other party suspended the call (3038)");
            }
        });
    }
    @Override
    public void onPeerConnectionClosed() {
        Log.i(TAG, "onPeerConnectionClosed()");
        clearCheckers();
    }
    @Override
    public void onPeerConnectionStatsReady(final StatsReport[] reports) {
        Log.i(TAG, "onPeerConnectionStatsReady()");
        // Stats are forwarded only while the call is connected and no error has been raised.
        if (!isError && iceConnected) {
            PTCallManager.this.onStateChange(State_UpdateEncodeStatistic,reports);
        }
    }
    @Override
    public void onPeerConnectionError(final String description) {
        // Unlike the other error callbacks this tears down directly instead of posting.
        Log.i(TAG, "onPeerConnectionError() description="+description);
        clearCheckers();
        setState(bInitiator?disconnectedStateA:disconnectedStateB);
        this.disconnectWithErrorMessage("Connection error. (3027)\n"+description);
    }
    private StartCallingActivityCallback mStartCallingActivityCallback;
    public interface StartCallingActivityCallback{
        void startCallingActivity(boolean initiator);
    }
    /**
     * Does nothing without a registered callback; startCall calls it only for the caller, before
     * the audio manager and peer connection exist.
     */
    public void startCallActivity(boolean initiator){
        if (mStartCallingActivityCallback != null) {
            mStartCallingActivityCallback.startCallingActivity(initiator);
        }
    }
    public void setStartCallingActivityCallback(StartCallingActivityCallback callback) {
        mStartCallingActivityCallback = callback;
    }
    private String turnAccount;
    private String turnCredential;
    /**
     * Returns the lower-case hex MD5 of s, 32 characters for the 16-byte digest. Each char is cast
     * to a byte, so only its low 8 bits are hashed. If no MD5 digest is available it returns an
     * empty string.
     */
    public static String MD5(String s) {
        MessageDigest digest;
        char[] carr = null;
        byte[] baths = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        carr = s.toCharArray();
        baths = new byte[carr.length];
        for (int i = 0; i < baths.length; i++) {
            baths[i] = (byte) carr[i];
        }
        byte[] md = digest.digest(baths);

        StringBuffer hexValue = new StringBuffer();
        for (int i = 0; i < md.length; i++) {
            // & 0xff maps a negative byte into 0 to 255, so -1 becomes 255 and prints "ff"; values
            // under 16 get a leading zero, so 10 prints "0a" and every byte yields two characters.
            int val = md[i] & 0xff;
            if (val < 16) {
                hexValue.append("0");
            }
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString();
    }


    /***************** Phone listener ****************/
    private PhoneCallListener mPhoneCallListener;
    private TelephonyManager mTelephonyManager;
    private AudioManager mAudioManager;
    /**
     * Ringer mode saved at the start of each phone call-state change and restored in the three
     * known states.
     */
    private int lastRingerMode;

    /**
     * True while the phone is ringing or off hook; an INVITE arriving then is refused with BUSY.
     */
    public boolean isPhoneInUse() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        int state = tm.getCallState();
        Log.e(TAG, "isPhoneInUse" + " state="+state);
        return state != TelephonyManager.CALL_STATE_IDLE;
    }

    /*
     * 监测电话通话状态
     */
    private void initPhoneMonitor() {
        // Only LISTEN_CALL_STATE is requested, so of PhoneCallListener's callbacks only
        // onCallStateChanged is delivered through this registration.
        mPhoneCallListener = new PhoneCallListener();
        mTelephonyManager = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mTelephonyManager.listen(mPhoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Ends the phone's own call by reaching the non-public getITelephony through reflection; any
     * failure is logged and otherwise ignored.
     */
    private void endRealCall() {
        try {
            Method methodGetITelephony = TelephonyManager.class
                    .getDeclaredMethod("getITelephony", (Class[]) null);

            methodGetITelephony.setAccessible(true);

            ITelephony telephony = (ITelephony) methodGetITelephony
                    .invoke(mTelephonyManager, (Object[]) null);
            ITelephony.class.getMethod("endCall").invoke(telephony); // endCall() is gone from newer ITelephony
            Log.v(getClass().getName(), "endCall......");
        } catch (Exception e) {
            Log.e(getClass().getName(), "endCallError", e);
        }
    }

    public class PhoneCallListener extends PhoneStateListener {
        /**
         * 呼叫状态变化时
         *
         * @param state
         *            TelephonyManager.CALL_STATE_IDLE 无任何状态时
         *            TelephonyManager.CALL_STATE_OFFHOOK 接起电话时
         *            TelephonyManager.CALL_STATE_RINGING 电话进来时
         */
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // The ringer is silenced first, so the phone does not ring while the state is handled,
            // and then restored; when a phone call rings during an app call, that phone call is
            // ended before the ringer is restored.
            lastRingerMode = mAudioManager.getRingerMode();
            mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

            Log.v(getClass().getName(), "onCallStateChanged-state: " + state);
            Log.v(getClass().getName(), "onCallStateChanged-incomingNumber: "
                    + incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    mAudioManager.setRingerMode(lastRingerMode);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    mAudioManager.setRingerMode(lastRingerMode);
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    if(!getCurrentState().equals(idleState))
                        endRealCall();
                    mAudioManager.setRingerMode(lastRingerMode);
                    break;

                default:
                    break;
            }

            super.onCallStateChanged(state, incomingNumber);
        }

        /**
         * 网络连接状态变化时
         */
        @Override
        public void onDataConnectionStateChanged(int state) {
            // The data, service and signal callbacks below only log and defer to the base class.
            Log.v(getClass().getName(), "onDataConnectionStateChanged-state: "
                    + state);
            super.onDataConnectionStateChanged(state);
        }
        /**
         * 网络连接状态变化时
         *
         * @param networkType    {@link TelephonyManager#NETWORK_TYPE_UNKNOWN} {@link TelephonyManager#NETWORK_TYPE_GPRS} {@link TelephonyManager#NETWORK_TYPE_EDGE} {@link TelephonyManager#NETWORK_TYPE_UMTS} {@link TelephonyManager#NETWORK_TYPE_CDMA} {@link TelephonyManager#NETWORK_TYPE_EVDO_0} {@link TelephonyManager#NETWORK_TYPE_EVDO_A} {@link TelephonyManager#NETWORK_TYPE_1xRTT} {@link TelephonyManager#NETWORK_TYPE_HSDPA} {@link TelephonyManager#NETWORK_TYPE_HSUPA} {@link TelephonyManager#NETWORK_TYPE_HSPA} {@link TelephonyManager#NETWORK_TYPE_IDEN}
         */
        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            Log.v(getClass().getName(), "onDataConnectionStateChanged-state: "
                    + state);
            Log.v(getClass().getName(), "onDataConnectionStateChanged-networkType: "
                    + networkType);
            super.onDataConnectionStateChanged(state, networkType);
        }

        /**
         * 服务状态变化时
         */
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            Log.v(getClass().getName(), "onServiceStateChanged-ServiceState: "
                    + serviceState);
            super.onServiceStateChanged(serviceState);
        }

        /**
         * 信号强度变化时
         */
        @Override
        public void onSignalStrengthChanged(int asu) {
            Log.v(getClass().getName(), "onSignalStrengthChanged-asu: " + asu);
            super.onSignalStrengthChanged(asu);
        }

        /**
         * 信号强度变化时
         */
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            Log.v(getClass().getName(),
                    "onSignalStrengthsChanged-signalStrength: "
                            + signalStrength);
            super.onSignalStrengthsChanged(signalStrength);
        }
    }

    /******************************* State Machine ***************************/
    interface TimeoutAction{
        public void timeout();
    };
    /**
     * Handler message codes: MSG_TIMEOUT carries a checker key and MSG_Receive_Message a
     * PTSipMessage as obj.
     */
    private static final int MSG_TIMEOUT = 1;
    private static final int MSG_NETWORK_UNREACHABLE = 2;
    private static final int MSG_Receive_Message = 3;
    /**
     * Stats period handed to enableStatsEvents in callConnected.
     */
    private static final int STAT_CALLBACK_PERIOD = 1000;

    /**
     * Default key text, replaced by random UUIDs in each initInternal.
     */
    String TimeoutChecker_WaitingAck = "TimeoutChecker_WaitingAck";
    String TimeoutChecker_WaitingSdpAndIce = "TimeoutChecker_WaitingSdpAndIce";
    String TimeoutChecker_WaitingConnected = "TimeoutChecker_WaitingConnected";
    /**
     * Used when addTimeoutChecker gets a null callback, so the key still sits in checkMap and its
     * timeout does nothing.
     */
    private TimeoutAction noAction = new TimeoutAction(){
        @Override
        public void timeout() {
        }
    };
    /**
     * Pending timeouts by key. An entry lives until its key is removed or cleared; the delayed
     * message that looks it up is not cancelled, it just finds nothing.
     */
    HashMap<String, TimeoutAction> checkMap = new HashMap<String, TimeoutAction>();

    private void clearCheckers() {
        checkMap.clear();
    }
    /**
     * Stores the action, then after delay ms sends MSG_TIMEOUT with the key. Re-adding a key
     * replaces its action but leaves the earlier delayed post in place, so the first post to
     * expire runs whatever action the key then maps to; the caller's SDP/ICE key, for example, is
     * armed in onConnectedToRoomInternal and again after sendOfferSdp publishes.
     */
    final void addTimeoutChecker(String action, long delay, TimeoutAction callback) {
        if (callback == null) {
            callback = noAction;
        }
        checkMap.put(action, callback);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mHandler.sendMessage(Message.obtain(mHandler, MSG_TIMEOUT, action));
            }
        }, delay);
    }
    final void removeTimeoutChecker(String action) {
        if (action != null) {
            checkMap.remove(action);
        }
    }

    State idleState = new IDLEState();

    /**
     * Each role has its own instance of every stage, so code can test for a caller-side or
     * callee-side stage separately; InviteState exists only on the caller's chain.
     */
    private State initStateA = new InitState();
    private State initStateB = new InitState();
    private State inviteState = new InviteState();
    private State waitingSdpStateA = new WaitingSdpState();
    private State waitingSdpStateB = new WaitingSdpState();
    private State connectingStateA = new ConnectingState();
    private State connectingStateB = new ConnectingState();
    private State connectedStateA = new ConnectedState();
    private State connectedStateB = new ConnectedState();
    private State disconnectedStateA = new DisconnectedState();
    private State disconnectedStateB = new DisconnectedState();

    List<OnStateChangeListener> stateChangedListeners = new ArrayList<OnStateChangeListener>();
    /**
     * Updates mCurrentState at once and asks the machine to transition only when the target
     * differs, so repeated requests for the same state, as several callbacks make, do nothing.
     * Because getCurrentState returns mCurrentState, checks made right after see the new state
     * without waiting for the machine.
     */
    private void setState(State state){
        Log.e(TAG,"currentState-"+ getCurrentState());
        Log.e(TAG,"setState-"+state);
        if(!getCurrentState().equals(state)) {
            mCurrentState = state;
            transitionTo(state);
        }
    };
    /**
     * Last code and info text delivered by onStateChange.
     */
    private int lastState =-1;
    private String lastStateInfo = null;
    private State mCurrentState;
    @Override
    public IState getCurrentState(){
        return mCurrentState;
    }
    /* State Machine: Common State --IDLE */
    class IDLEState extends State {
        final PTCallManager manager = PTCallManager.this; // the outer manager, as its saved runnables read it

        /**
         * Reports State_Idle to listeners whenever the machine enters idle.
         */
        @Override
        public void enter() {
            super.enter();
            Log.d(TAG, "IDLEState enter");
            onStateChange(State_Idle, null);
        }

        /**
         * Handles three codes: an incoming message is re-queued to mHandler as a new Message,
         * since one being processed can't be sent again, and network loss or a timeout becomes a
         * posted error teardown. Any other code returns false.
         */
        @Override
        public boolean processMessage(Message msg) {
            Log.d(TAG, "IDLEState processMessage msg.what=" + msg.what);
            boolean ret = false;
            if (msg.what == MSG_Receive_Message && msg.obj != null) {
                Message message = mHandler.obtainMessage();
                message.what = msg.what;
                message.obj = msg.obj;
                mHandler.sendMessage(message);
                ret = true;
            } else if (msg.what == MSG_NETWORK_UNREACHABLE) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 网络异常
                        disconnectWithErrorMessage("Network exception, unable to call (3001)");
                    }
                });
                ret = true;
            } else if (msg.what == MSG_TIMEOUT) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        disconnectWithErrorMessage("The other party no response, dialing timeout (3002)");
                    }
                });
                ret = true;
            }
            return ret;
        }
    }

    /* State Machine: Connect State */
    class InitState extends State {

        @Override
        public void enter() {
            super.enter();
            Log.d(TAG, "InitState enter");
        }

        /**
         * Like every non-idle state, only re-queues incoming messages to mHandler and leaves every
         * other code unhandled.
         */
        @Override
        public boolean processMessage(Message msg) {
            Log.d(TAG, "InitState processMessage msg.what=" + msg.what);
            boolean ret = false;
            if (msg.what == MSG_Receive_Message) {
                if (msg.obj != null) {
                    Message message = mHandler.obtainMessage();
                    message.what = msg.what;
                    message.obj = msg.obj;
                    mHandler.sendMessage(message);
                    ret = true;
                }
            }
            return ret;
        }
    }

    class InviteState extends State {

        /**
         * Entering the caller's invite stage reports State_Calling.
         */
        @Override
        public void enter() {
            super.enter();
            Log.d(TAG, "InviteState enter");
            onStateChange(State_Calling, null);
        }

        @Override
        public boolean processMessage(Message msg) {
            Log.d(TAG, "InviteState processMessage msg.what=" + msg.what);
            boolean ret = false;
            if (msg.what == MSG_Receive_Message) {
                if (msg.obj != null) {
                    Message message = mHandler.obtainMessage();
                    message.what = msg.what;
                    message.obj = msg.obj;
                    mHandler.sendMessage(message);
                    ret = true;
                }
            }
            return ret;
        }
    }

    class WaitingSdpState extends State {
        @Override
        public void enter() {
            super.enter();
            Log.d(TAG, "WaitingSdpState enter");
        }

        @Override
        public boolean processMessage(Message msg) {
            Log.d(TAG, "WaitingSdpState processMessage msg.what=" + msg.what);
            boolean ret = false;
            if (msg.what == MSG_Receive_Message) {
                if (msg.obj != null) {
                    Message message = mHandler.obtainMessage();
                    message.what = msg.what;
                    message.obj = msg.obj;
                    mHandler.sendMessage(message);
                    ret = true;
                }
            }
            return ret;
        }
    }

    /**
     * Both onLocalDescription and onRemoteDescription enter this stage, but setState skips the
     * second request, so State_Connecting is reported once per call.
     */
    class ConnectingState extends State {
        @Override
        public void enter() {
            super.enter();
            Log.d(TAG, "ConnectingState enter");
            onStateChange(State_Connecting, null);
        }

        @Override
        public boolean processMessage(Message msg) {
            Log.d(TAG, "ConnectingState processMessage msg.what=" + msg.what);
            boolean ret = false;
            if (msg.what == MSG_Receive_Message) {
                if (msg.obj != null) {
                    Message message = mHandler.obtainMessage();
                    message.what = msg.what;
                    message.obj = msg.obj;
                    mHandler.sendMessage(message);
                    ret = true;
                }
            }
            return ret;
        }
    }

    class ConnectedState extends State {
        @Override
        public void enter() {
            super.enter();
            Log.d(TAG, "ConnectedState enter");
        }

        @Override
        public boolean processMessage(Message msg) {
            Log.d(TAG, "ConnectedState processMessage msg.what=" + msg.what);
            boolean ret = false;
            if (msg.what == MSG_Receive_Message) {
                if (msg.obj != null) {
                    Message message = mHandler.obtainMessage();
                    message.what = msg.what;
                    message.obj = msg.obj;
                    mHandler.sendMessage(message);
                    ret = true;
                }
            }
            return ret;
        }
    }

    class DisconnectedState extends State {
        @Override
        public void enter() {
            // Reports nothing on entry; State_Disconnected is reported by the teardown methods.
            super.enter();
            Log.d(TAG, "DisconnectedState enter");
        }

        @Override
        public boolean processMessage(Message msg) {
            Log.d(TAG, "DisconnectedState processMessage msg.what=" + msg.what);
            boolean ret = false;
            if (msg.what == MSG_Receive_Message) {
                if (msg.obj != null) {
                    Message message = mHandler.obtainMessage();
                    message.what = msg.what;
                    message.obj = msg.obj;
                    mHandler.sendMessage(message);
                    ret = true;
                }
            }
            return ret;
        }
    }

    /*********************** Receive SignalMessage **********************/
    final void receiveMessage(PTSipMessage message){
        // Handles one signalling message on mHandler's thread. INVITE is the only subject accepted
        // from an unknown peer; every other subject is handled in full only when its sender equals
        // calledID and its SipID equals the current SipID, and a mismatch falls to the reply logic
        // at the end.
        Log.e(TAG, "receiveMessage current state="+getCurrentState());
        if ("INVITE".equals(message.getSubject())){
            // An INVITE is taken only when no phone call is active and the machine is idle;
            // otherwise the sender gets BUSY carrying its own SipID.
            if ((isPhoneInUse() == false) && getCurrentState().equals(idleState)) {
                {
                    // The inviter becomes calledID and its SipID becomes this call's SipID before
                    // init; if either is missing the INVITE is only logged.
                    calledID = message.getFrom();
                    SipID = message.getSipID();
                    if (calledID == null) {
                        Log.e(TAG, "MessageSubjectRequest calledID=" + calledID);
                    } else if (SipID == null) {
                        Log.e(TAG, "MessageSubjectRequest SipID=" + SipID);
                    } else {
                        Map extMap_tmp;
                        extMap_tmp = message.getExtMap();
                        Log.e(TAG, "getExtMap=" + extMap_tmp);

                        Map sipMsgExt=null;
                        // Only String values of the extension map are kept; values of other types
                        // are dropped.
                        if (null==extMap_tmp || extMap_tmp.size()==0)
                        {
                        }
                        else {
                            sipMsgExt = new HashMap<String, String>();
                            Set<String> s = extMap_tmp.keySet();
                            for (String mainkey : s){
                                Object value = extMap_tmp.get(mainkey);
                                if (value instanceof String){
                                    sipMsgExt.put(mainkey, (String)value);
                                }
                            }
                            Log.e(TAG, "sipMsgExt=" + sipMsgExt);
                        }

                        if (sipMsgExt == null || sipMsgExt.size()==0){
                            //发送者没有携带附加信息，则被叫者也不携带附加信息
                            init(false, calledID);
                        }
                        else{
                            //发送者携带了附加信息，则被叫者也携带附加信息
                            init(false, calledID, sipMsgExt);
                        }
                    }
                }
            } else {
                // The reply goes to the inviter's topic with the inviter's SipID so it matches
                // there; attributes of a call in progress here, if any, are attached.
                ClientManager mtqqManager = ClientManager.getInstance(mContext);
                Connection connection = mtqqManager.getConnection();
                if (mtqqManager.isConnected() && null!=connection){
                    String toID = message.getFrom();
                    String sipID = message.getSipID();
                    PTSipMessage sipMessage =new PTSipMessage();
                    {
                        sipMessage.setSipID(sipID);
                        sipMessage.setMessageID(generateUUID());
                        sipMessage.setBody(null);
                        sipMessage.setFrom(userID);
                        sipMessage.setSubject("BUSY");
                        sipMessage.setReceived(false);
                        sipMessage.setTime(System.currentTimeMillis());
                        sipMessage.setTo(toID);
                        sipMessage.setUserID(userID);
                    }

                    if(sipMessageExtendAttribute!=null){
                        sipMessage.addExtendAttribute(sipMessageExtendAttribute);
                    }
                    mtqqManager.publish(connection,ClientManager.getSipTurnTopicByUsername(toID),sipMessage.generateMessage(), 2, false, new ClientManager.ClientManagerCallback() {
                        @Override
                        public void onSuccess() {
                            Log.d(TAG,"MessageSubjectBusy publish success");
                        }

                        @Override
                        public void onFailure(Throwable exception) {
                            Log.d(TAG,"MessageSubjectBusy publish faiure");
                        }
                    });
                }
            }
        }
        else{
            if(calledID!=null && calledID.equals(message.getFrom()) && SipID!=null && SipID.equals(message.getSipID())){
                if ("CANCEL".equals(message.getSubject())){
                    // CANCEL and BUSY end the call with an error report; checkers are cleared
                    // first so no timeout fires in between.
                    clearCheckers();
                    if(!getCurrentState().equals(idleState)) {
                        disconnectWithErrorMessage("The user is busy, please try it again later. (3030)");
                    }
                }
                else if ("BUSY".equals(message.getSubject())) {
                    clearCheckers();
                    if(!getCurrentState().equals(idleState)) {
                        disconnectWithErrorMessage("The user is busy, please try it again later. (3031)");
                    }
                }
                else if ("ACK".equals(message.getSubject())) {
                    // Removes the caller's 10000 ms ACK timeout. An ACK outside inviteState, such
                    // as a repeat after the offer stage began, leads to an error teardown.
                    removeTimeoutChecker(TimeoutChecker_WaitingAck);
                    IState mCurrentState2 = getCurrentState();
                    if(mCurrentState2.equals(inviteState)) {
                        onConnectedToRoom(new AppRTCClient.SignalingParameters(getIceServers(), bInitiator, null, null, null, null, null));
                    }
                    else{
                        Log.e(TAG, "RTC is not initialized or not sent INVITE getCurrentState()="+mCurrentState2 +"| inviteState="+inviteState);
                        disconnectWithErrorMessage("Failed to establish the connection, please try it again later. (3033)");
                    }
                }
                else if ("SDP".equals(message.getSubject())) {
                    // The body is JSON such as {"type":"answer","description":"v=0..."} and type
                    // goes through fromCanonicalForm. SDP is used only while waiting for or
                    // negotiating SDP; in other states it is ignored, though its timeout key is
                    // removed first. A null body ends the call; malformed JSON is only printed.
                    removeTimeoutChecker(TimeoutChecker_WaitingSdpAndIce);
                    State mCurrentState2 = (State)getCurrentState();
                    if (mCurrentState2.equals(waitingSdpStateA) || mCurrentState2.equals(connectingStateA) || mCurrentState2.equals(waitingSdpStateB) || mCurrentState2.equals(connectingStateB)) {
                        String sdpStr = message.getBody();
                        if (sdpStr == null) {
                            Log.e(TAG, "Sdp is null");
                            disconnectWithErrorMessage("Failed to establish the connection, please try it again later. (3034)");
                        } else {
                            JSONTokener jsonParser = new JSONTokener(sdpStr);
                            try {
                                JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
                                String sdpType = jsonObject.getString("type");
                                String sdpDescription = jsonObject.getString("description");
                                onRemoteDescription(new SessionDescription(SessionDescription.Type.fromCanonicalForm(sdpType), sdpDescription));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                else if ("ICE".equals(message.getSubject())) {
                    // The body carries sdp, sdpMid and sdpMLineIndex, the fields
                    // sendLocalIceCandidate writes; a candidate outside the waiting and connecting
                    // stages, or with a null or malformed body, is dropped without ending the
                    // call.
                    State mCurrentState2 = (State)getCurrentState();
                    if (mCurrentState2.equals(waitingSdpStateA) || mCurrentState2.equals(connectingStateA) || mCurrentState2.equals(waitingSdpStateB) || mCurrentState2.equals(connectingStateB)) {
                        String iceStr = message.getBody();
                        if (iceStr == null) {
                            Log.e(TAG, "iceCandidate is null");
                        } else {
                            JSONTokener jsonParser = new JSONTokener(iceStr);
                            try {
                                JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
                                String strCandidate = jsonObject.getString("sdp");
                                String sdpMid = jsonObject.getString("sdpMid");
                                int sdpMLineIndex = jsonObject.getInt("sdpMLineIndex");
                                onRemoteIceCandidate(new IceCandidate(sdpMid, sdpMLineIndex, strCandidate));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                else if ("BYE".equals(message.getSubject())) {
                    // The peer hung up: endCall sends a BYE of its own and reports
                    // State_Disconnected.
                    clearCheckers();
                    if(!getCurrentState().equals(idleState)) {
                        endCall();
                    }
                }
            }
            else{
                Log.e(TAG, "No action after receiving message (calledID="+calledID+" | SipID ="+SipID+" )");
                // A message from another call that is not itself CANCEL, BUSY or BYE is answered
                // with CANCEL, addressed back with its own SipID; those three subjects get no
                // CANCEL in reply, which keeps two sides from cancelling each other in a loop.
                if (!"CANCEL".equals(message.getSubject()) && !"BUSY".equals(message.getSubject()) && !"BYE".equals(message.getSubject())){
                    ClientManager mtqqManager = ClientManager.getInstance(mContext);
                    Connection connection = mtqqManager.getConnection();
                    if (mtqqManager.isConnected() && null!=connection){
                        String toID = message.getFrom();
                        String sipID = message.getSipID();
                        PTSipMessage sipMessage =new PTSipMessage();
                        {
                            sipMessage.setSipID(sipID);
                            sipMessage.setMessageID(generateUUID());
                            sipMessage.setBody(null);
                            sipMessage.setFrom(userID);
                            sipMessage.setSubject("CANCEL");
                            sipMessage.setReceived(false);
                            sipMessage.setTime(System.currentTimeMillis());
                            sipMessage.setTo(toID);
                            sipMessage.setUserID(userID);
                        }
                        if(sipMessageExtendAttribute!=null){
                            sipMessage.addExtendAttribute(sipMessageExtendAttribute);
                        }
                        mtqqManager.publish(connection,ClientManager.getSipTurnTopicByUsername(toID),sipMessage.generateMessage(), 2, false, new ClientManager.ClientManagerCallback() {
                            @Override
                            public void onSuccess() {
                                Log.d(TAG,"MessageSubjectCacnel publish success");
                            }

                            @Override
                            public void onFailure(Throwable exception) {
                                Log.d(TAG,"MessageSubjectCacnel publish faiure");
                            }
                        });
                    }
                }
                else {
                    Log.e(TAG, "No action after receiving message (subject=" + message.getSubject() + " | state =" + getCurrentState() + " )");
                    // A CANCEL, BUSY or BYE from the current peer but with another SipID still
                    // ends the active call.
                    if (calledID!=null && calledID.equals(message.getFrom()) && !getCurrentState().equals(idleState)){
                        endCall();
                    }
                }
            }
        }
    }

    /********************* Send SignalMessage *********************/
    public void sendOfferSdp(SessionDescription sdp) {
        // Sends the local offer as an SDP message and, once published, arms the 60000 ms SDP/ICE
        // timeout that the peer's SDP reply removes. A publish failure or a missing connection
        // ends the call.
        ClientManager mtqqManager = ClientManager.getInstance(mContext);
        Connection connection = mtqqManager.getConnection();
        if (mtqqManager.isConnected()  && null!=connection){
            PTSipMessage message =new PTSipMessage();
            {
                message.setSipID(SipID);
                message.setMessageID(generateUUID());
                JSONObject jsonObject = new JSONObject();
                try {
                    // canonicalForm gives the lower-case type name that receiveMessage turns back
                    // with fromCanonicalForm.
                    jsonObject.put("type", sdp.type.canonicalForm());
                    jsonObject.put("description", sdp.description);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                message.setBody(jsonObject.toString());
                message.setFrom(userID);
                message.setSubject("SDP");
                message.setReceived(false);
                message.setTime(System.currentTimeMillis());
                message.setTo(calledID);
                message.setUserID(userID);
            }

            if(sipMessageExtendAttribute!=null){
                message.addExtendAttribute(sipMessageExtendAttribute);
            }
            mtqqManager.publish(connection,ClientManager.getSipTurnTopicByUsername(calledID),message.generateMessage(), 2, false, new ClientManager.ClientManagerCallback() {
                @Override
                public void onSuccess() {
                    addTimeoutChecker(TimeoutChecker_WaitingSdpAndIce,60000,new TimeoutAction() {
                        @Override
                        public void timeout() {
                            disconnectWithErrorMessage("Failed to get sdp and ice (3035)");
                        }
                    });
                    Log.d(TAG,"MessageSubjectSDP publish success");
                }
                @Override
                public void onFailure(Throwable exception) {
                    disconnectWithErrorMessage("Failed to establish the connection, please try it again later. (3036)");
                    Log.d(TAG,"MessageSubjectSDP publish faiure");
                }
            });
        }
        else{
            disconnectWithErrorMessage("Failed to establish the connection, please try it again later. (3037)");
        }
    }
    public void sendAnswerSdp(SessionDescription sdp) {
        // Same as sendOfferSdp but without a timeout; the answer completes the callee's part of
        // negotiation.
        ClientManager mtqqManager = ClientManager.getInstance(mContext);
        Connection connection = mtqqManager.getConnection();
        if (mtqqManager.isConnected()  && null!=connection){
            PTSipMessage message =new PTSipMessage();
            {
                message.setSipID(SipID);
                message.setMessageID(generateUUID());
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("type", sdp.type.canonicalForm());
                    jsonObject.put("description", sdp.description);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                message.setBody(jsonObject.toString());
                message.setFrom(userID);
                message.setSubject("SDP");
                message.setReceived(false);
                message.setTime(System.currentTimeMillis());
                message.setTo(calledID);
                message.setUserID(userID);
            }

            if(sipMessageExtendAttribute!=null){
                message.addExtendAttribute(sipMessageExtendAttribute);
            }
            mtqqManager.publish(connection,ClientManager.getSipTurnTopicByUsername(calledID),message.generateMessage(), 2, false, new ClientManager.ClientManagerCallback() {
                @Override
                public void onSuccess() {
                    Log.d(TAG,"MessageSubjectSDP publish success");
                }
                @Override
                public void onFailure(Throwable exception) {
                    disconnectWithErrorMessage("Failed to establish the connection, please try it again later. (3039)");
                    Log.d(TAG,"MessageSubjectSDP publish faiure");
                }
            });
        }
        else{
            disconnectWithErrorMessage("Failed to establish the connection, please try it again later. (3040)");
        }
    }
    public void sendLocalIceCandidate(final IceCandidate candidate) {
        // A candidate that cannot be sent is only logged; it does not end the call.
        ClientManager mtqqManager = ClientManager.getInstance(mContext);
        Connection connection = mtqqManager.getConnection();
        if (mtqqManager.isConnected()  && null!=connection){
            PTSipMessage message =new PTSipMessage();
            {
                message.setSipID(SipID);
                message.setMessageID(generateUUID());
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("sdp", candidate.sdp);
                    jsonObject.put("sdpMid", candidate.sdpMid);
                    jsonObject.put("sdpMLineIndex", candidate.sdpMLineIndex);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                message.setBody(jsonObject.toString());
                message.setFrom(userID);
                message.setSubject("ICE");
                message.setReceived(false);
                message.setTime(System.currentTimeMillis());
                message.setTo(calledID);
                message.setUserID(userID);
            }

            if(sipMessageExtendAttribute!=null){
                message.addExtendAttribute(sipMessageExtendAttribute);
            }
            mtqqManager.publish(connection,ClientManager.getSipTurnTopicByUsername(calledID),message.generateMessage(), 2, false, new ClientManager.ClientManagerCallback() {
                @Override
                public void onSuccess() {
                    Log.d(TAG,"MessageSubjectICE publish success");
                }
                @Override
                public void onFailure(Throwable exception) {
                    Log.d(TAG,"MessageSubjectICE publish faiure");
                }
            });
        }
        else{
            Log.e(TAG,"Failed to send connection message when sendLocalIceCandidate, no mtqq connection");
        }
    }

    public void disconnectFromRoom() {
        // Sends BYE when connected and a peer is known, then clears calledID in every case, so a
        // second call sends nothing.
        ClientManager mtqqManager = ClientManager.getInstance(mContext);
        Connection connection = mtqqManager.getConnection();
        if (mtqqManager.isConnected()  && null!=connection && calledID!=null){
            PTSipMessage message =new PTSipMessage();
            {
                message.setSipID(SipID);
                message.setMessageID(generateUUID());
                message.setBody(null);
                message.setFrom(userID);
                message.setSubject("BYE");
                message.setReceived(false);
                message.setTime(System.currentTimeMillis());
                message.setTo(calledID);
                message.setUserID(userID);
            }

            if(sipMessageExtendAttribute!=null){
                message.addExtendAttribute(sipMessageExtendAttribute);
            }
            mtqqManager.publish(connection,ClientManager.getSipTurnTopicByUsername(calledID),message.generateMessage(), 2, false, new ClientManager.ClientManagerCallback() {
                @Override
                public void onSuccess() {
                    Log.d(TAG,"MessageSubjectBye publish success");
                }
                @Override
                public void onFailure(Throwable exception) {
                    Log.d(TAG, "MessageSubjectBye publish faiure");
                }
            });
        }
        else{
            Log.e(TAG,"disconnectFromRoom mtqqManager.isConnected()="+mtqqManager.isConnected());
            Log.e(TAG,"disconnectFromRoom connection="+connection);
            Log.e(TAG,"disconnectFromRoom calledID="+calledID);
        }
        calledID = null;
    }
    /************************ setting val **************************/

    private String keyprefVideoCallEnabled;

    private String keyprefResolution;

    private String keyprefFps;
    private String keyprefVideoBitrateType;

    private String keyprefVideoBitrateValue;

    private String keyprefVideoCodec;


    private String keyprefHwCodecAcceleration;

    private String keyprefAudioBitrateType;
    private String keyprefAudioBitrateValue;

    private String keyprefAudioCodec;
    private String keyprefNoAudioProcessingPipeline;

    private String keyprefCpuUsageDetection;

    private String keyprefDisplayHud;


    private boolean videoCallEnabled;

    /**
     * Writes the defaults declared in the given preference XML without overwriting saved values,
     * then reloads the keys and the video flag.
     */
    public void initPreference(int preferenceResource) {
        PreferenceManager.setDefaultValues(mContext, preferenceResource, false);
        loadSettings();
    }

    /**
     * Assigns the preference key names that initInternal reads and caches the video-call flag,
     * false when unset.
     */
    private void loadSettings(){

        keyprefVideoCallEnabled = "videocall_preference";
        keyprefResolution = "resolution_preference";
        keyprefFps = "fps_preference";
        keyprefVideoBitrateType = "startvideobitrate_preference";
        keyprefVideoBitrateValue = "startvideobitratevalue_preference";
        keyprefVideoCodec = "videocodec_preference";
        keyprefHwCodecAcceleration = "hwcodec_preference";
        keyprefAudioBitrateType = "startaudiobitrate_preference";
        keyprefAudioBitrateValue = "startaudiobitratevalue_preference";
        keyprefAudioCodec = "audiocodec_preference";
        keyprefNoAudioProcessingPipeline = "audioprocessing_preference";
        keyprefCpuUsageDetection = "cpu_usage_detection";

        keyprefDisplayHud = "displayhud_preference";
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        videoCallEnabled = sharedPref.getBoolean(keyprefVideoCallEnabled, Boolean.valueOf("false"));
    }

    /**
     * Null and duplicate listeners are ignored, so each listener is called once per change.
     */
    public void addCallStateChangeListener(OnStateChangeListener listener) {
        if (listener != null && !stateChangedListeners.contains(listener)) {
            stateChangedListeners.add(listener);
        }
    }
    public void removeCallStateChangeListener(OnStateChangeListener listener) {
        if(listener != null)
            stateChangedListeners.remove(listener);
    }
    /**
     * Posts delivery to mHandler, so listeners run on its thread after the current work, in the
     * order changes were requested. Records the code and info text, then passes each listener the
     * original info object. The list is walked with an iterator, so a listener must not add or
     * remove listeners from inside its callback.
     */
    final void onStateChange(final int state, final Object info) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                PTCallManager.this.lastState = state;
                PTCallManager.this.lastStateInfo = info!=null?info.toString():null;
                Iterator<OnStateChangeListener> iter = stateChangedListeners.iterator();
                while (iter.hasNext()) {
                    OnStateChangeListener l = iter.next();
                    if (l != null) {
                        l.onCallStateChanged(state, info);
                    }
                }
            }
        });
    }

    /******************************* ringer ********************************/
    /** 来电铃声 */
    private Ringtone mRingtoneTelephone = null;
    /** 播放呼出提示音 */
    private MediaPlayer mMediaPlayer = null;
    /**
     * Sets ringtone audio mode, then plays the outgoing asset in a loop for the caller or the
     * system default ringtone on the ring stream for the callee. Caller: nothing plays without an
     * asset, and nothing new starts while a player exists. Callee: the Ringtone object is kept
     * between calls and started only when not playing. Load failures are printed.
     */
    public void startAlarm()
    {
        Log.i(TAG,"startAlarm");
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_RINGTONE);

        if(bInitiator){
            Uri uri = PTChatManager.getOutGoingAssetUri();
            if(uri==null){
                return;
            }
            if (mMediaPlayer == null){
                mMediaPlayer = new MediaPlayer();
                Log.i(TAG,"startAlarm 111");
                try
                {
                    if(uri==null){
                        uri = getSystemDefultRingtoneUri();
                    }
                    Log.i(TAG,"startAlarm uri="+uri);
                    mMediaPlayer.setDataSource(mContext, uri);
                    Log.i(TAG,"startAlarm 222");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Log.i(TAG,"startAlarm 333");
                }
                Log.i(TAG,"startAlarm 555");
                mMediaPlayer.setLooping(true);
                try
                {
                    mMediaPlayer.prepare();
                    Log.i(TAG,"startAlarm 666");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Log.i(TAG,"startAlarm 777");
                }
                mMediaPlayer.start();
                Log.i(TAG,"startAlarm 888");
            }
        }
        else{
            try
            {
                Uri uri = getSystemDefultRingtoneUri();
                Log.i(TAG,"startAlarm uri="+uri);
                if (uri != null && mRingtoneTelephone == null)
                {
                    mRingtoneTelephone = RingtoneManager.getRingtone(mContext, uri);
                }

                if (mRingtoneTelephone != null && !mRingtoneTelephone.isPlaying())
                {
                    mRingtoneTelephone.setStreamType(AudioManager.STREAM_RING);
                    mRingtoneTelephone.play();
                }
                Log.i(TAG,"startAlarm 222");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.i(TAG,"startAlarm 333");
            }
        }


        Log.i(TAG,"startAlarm 444");
    }


    /**
     * Switches audio to in-communication mode for the call, stops the ringtone but keeps it, and
     * stops and releases the player, clearing it so the next startAlarm builds a fresh one. With
     * nothing playing it only changes the audio mode.
     */
    public void stopAlram() {
        Log.i(TAG,"stopAlram 111");
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (mRingtoneTelephone != null && mRingtoneTelephone.isPlaying()) {
            mRingtoneTelephone.stop();
            Log.i(TAG,"stopAlram 222");
        }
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
     * Can return null when no default ringtone is set; startAlarm then plays nothing for the
     * callee.
     */
    private Uri getSystemDefultRingtoneUri()
    {
        return RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE);
    }

    /**
     * Context from the first getInstance call; used for system services, preferences, receivers
     * and ClientManager.
     */
    Context mContext;


    /**
     * Besides the codes listed below, onStateChange also delivers registration codes 1 to 3, with
     * the failing action as info for 1, State_Connecting, and State_UpdateEncodeStatistic with the
     * StatsReport array as info. Calls arrive on mHandler's thread.
     */
    public interface OnStateChangeListener{
        /**
         * 呼叫状态
         * @param callState
         * <ol>
         * <li>{@link #State_Idle}</li>
         * <li>{@link #State_Calling}</li>
         * <li>{@link #State_Connected}</li>
         * <li>{@link #State_Disconnected}</li>
         * </ol>
         * @param info 当 callState 为 State_Disconnected 时为断开原因.
         */
        void onCallStateChanged(int callState, Object info);
    }

}

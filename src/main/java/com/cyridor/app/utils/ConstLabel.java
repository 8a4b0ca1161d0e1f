/*
 * Gathers string keys, action names, message tags, numeric states and server settings as static
 * constants, plus a few mutable static values shared across the app. Callers copy the String and
 * int constants in at compile time, so reading them does not initialize this class. The first read
 * of a non-constant field, such as unreadCount or RESOURCE_URI_PREFIX, does initialize it, and
 * that initialization calls TimeApplication.getInstance().
 */
package com.cyridor.app.utils;

import com.cyridor.app.TimeApplication;

/**
 * 全局常量标识符集合
 */
@SuppressWarnings("all")
public class ConstLabel {
    /**
     * Lookups by key compare the full text, so the writing side and the reading side must use the
     * same constant.
     */
    public static final String FILE_NAME = "fileName";
    public static final String LENGTH = "length";
    public static final String REMOTE_URL = "remoteUrl";
    public static final String LOCAL_URL = "localurl";

    public static final String ID_KEY = "id";
    public static final String NAME_KEY = "name";
    public static final String AVATAR_URL = "avatarUrl";

    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String ADDRESS = "address";

    public static final String PUSH_DATA_UPDATE = "push_data_update";
    public static final String PUSH_SUBJECT = "push_subject";
    public static final String OLD_USER_ID = "old_userID";

    public static final String IS_OPEN_CHAT_FEE = "is_open_chat_fee";

    public static final String FORGET_PAY_PSW = "forgetpaypsw";
    public static final String PAID = "paid";//是否付费标识
    public static final String KEY_RED_PACKET = "KeyRedPacket";
    public static final String CHAT_TIP_PSD = "chat_tip_psd";
    public static final String PWD = "pwd";

    /**
     * TYPE_KEY_ALT, PAID_ALT and FEE_ALT hold the same text as TYPE_KEY, PAID and FEE, so each
     * pair is interchangeable as a key.
     */
    public static final String TYPE_KEY_ALT = "t";
    public static final String PAID_ALT = "paid";
    public static final String FEE_ALT = "fee";

    /**
     * These values are compared as exact strings, so changing one breaks any code that still
     * matches on the old text.
     */
    public static final String PUBLISH_TASK_POSI_ACTION_TAG = "PublishTaskPosiActivity_action_tag";
    public static final String FRAGMENT_PUB_CONDITION_FRIEND_REFRESH = "FragmentPubConditionFriend_action_refresh";
    public static final String PAYMENT_ACTIVITY_FINISH = "PaymentActivity_finish";
    public static final String MY_SERVICE_REFRESH = "MyServiceActivity_refresh";
    public static final String MY_PUBLISH_PAY_REFRESH = "FragmentMyPublishPay_refresh";
    public static final String MY_PUBLISH_PAY_NOTIFY = "FragmentMyPublishPay_notify";
    public static final String MAIN_POSITION_LIST_REFRESH = "FragmentMainPosition_list_refresh";
    public static final String MAIN_POSITION_LIST_REFRESH_2 = "FragmentMainPosition_list_refresh2";
    public static final String TASK_DETAILS_POSI_REFRESH = "TaskDetailsPosiActivity_refresh";
    public static final String ALERT_GROUP_REFRESH = "AlertGroupActivity_refresh";
    public static final String TASK_CTR_CHOOSE = "TaskCtrActivity_choose";
    public static final String TASK_CTR_CHOOSE_2 = "TaskCtrActivity_choose2";
    public static final String TASK_CTR_CHOOSE_3 = "TaskCtrActivity_choose3";
    public static final String ITEM_NEW_FRIENDS = "item_new_friends";
    public static final String ITEM_GROUPS = "item_groups";
    public static final String IS_VOICE_CALL = "is_voice_call";
    public static final String MAIN_PUSH_NOTIFY = "FragmentMainPush_notify";
    public static final String PUB_CONDITION_SERVICE_POP = "FragmentPubConditionService_pop";
    public static final String PUB_CONDITION_NEARBY_SCREENS = "FragmentPubConditionNearBy_screens";
    public static final String PUBLISH_TASK_CONDITION_CLOSE_RIGHT = "PublishTaskConditionActivity_close_right";
    public static final String MAIN_NEARBY_SCREENS = "FragmentMainNearby_screens";
    public static final String MAP_SCREENS = "FragmentMap_screens";
    public static final String MAP_LOCATION_REPEAT = "fragmentmap_location_repeat";
    public static final String VOICE_SETTING = "voice_setting";

    /**
     * ID_UPPER and ID_KEY differ only in case; String equality is case-sensitive, so they are
     * distinct keys.
     */
    public static final String ID_TAG = "idtag";
    public static final String FRAGMENT_CODE = "fragmentcode";
    public static final String ID_UPPER = "ID";

    public static final String SYSTEM_MSG_TYPE = "SystemMsgType";

    public static final String FRIENDS_ORDER = "friends_order";
    public static final String SERVICE_ORDER = "service_order";

    public static final String IS_NOTIFY = "isNotify";
    public static final String IS_WITH_VOICE_NOTIFY = "isWithVoiceNotify";
    public static final String IS_WITH_SHAKE_NOTIFY = "isWithShakeNotify";

    public static final String KEY_CALL_REST_TIME = "KeyCallRestTime";

    /**
     * STATE_NONE is -1 and the other states run from 1 to 3; no state uses 0.
     */
    public static final int STATE_NONE = -1;
    public static final int STATE_ONE = 1;
    public static final int STATE_TWO = 2;
    public static final int STATE_THREE = 3;

    /**
     * MID_KEY and MID_KEY_ALT both hold "mid".
     */
    public static final String MID_KEY = "mid";

    public static final String TYPE_KEY = "t";
    public static final String INITIATOR = "initiator";

    public static final String MID_KEY_ALT = "mid";
    public static final String MY_NICKNAME = "myNickname";
    public static final String FEE = "fee";

    public static final String ORDER = "order";
    public static final String REL_ORDER = "relorder";

    public static final String IS_LOGINED = "isLogined";
    public static final String RELATION = "relation";
    public static final String PAY_FAILURE = "pay_failure";
    public static final String STATUS = "status";
    /**
     * All these tags begin with "$#". A check with startsWith("$#system") would match SYSTEM_TAG,
     * SYSTEM_TYPE_TAG and every withdraw tag below, so tell them apart by full equality.
     */
    public static final String SYSTEM_ORDER_TAG = "$#order";
    public static final String SYSTEM_TAG = "$#system";  //$#system
    public static final String FOLLOWING_TAG = "$#following";  //$#following
    public static final String UNFOLLOW_TAG = "$#unfollow";  //$#unfollow
    public static final String WALLET_TAG = "$#wallet";
    public static final String TASK_TAG = "$#task";
    public static final String TASK_ORDER_TAG = "$#taskOrder";
    public static final String CONSULT_TAG = "$#consult";
    public static final String FAVO_TAG = "$#favo";
    public static final String UNFAVO_TAG = "$#unfavo";
    public static final String CREDIT_SCORE_TAG = "$#cr_score";
    public static final String AUTH_TAG = "$#auth";


    public static final String SYSTEM_TYPE_TAG = "$#system_type";
    public static final String SYSTEM_WITHDRAW_TYPE = "$#system_withdraw_type";
    public static final String SYSTEM_WITHDRAW_ACCOUNT = "$#system_withdraw_account";
    public static final String SYSTEM_WITHDRAW_STATUS = "$#system_withdraw_status";
    public static final String SYSTEM_WITHDRAW_CREATE_TIME = "$#system_withdraw_create_time";
    public static final String SYSTEM_WITHDRAW_UPDATE_TIME = "$#system_withdraw_updatetime";
    public static final String SYSTEM_WITHDRAW_NAME = "$#system_withdraw_name";
    public static final String KEY_CHAT_PAY_MSG_OVERDUE = "KeyChatPayMsgOverdue";
    public static final String KEY_SUBMIT_COMMENT = "KeySubmitComment";
    public static final String KEY_SUBMIT_COMMENT_ID = "KeySubmitCommentID";

    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    public static final String ACTION_BOTTOM_NOTIFY = "action_bottom_notify";
    public static final String ACTION_BOTTOM_NOTIFY_RED = "action_bottom_notify_red";
    /**
     * Not final, so this is shared mutable state that any class can overwrite.
     */
    public static int unreadCount = 0;
    /** 当前查看的任务离我的距离（米），超过 5000 只能接线上任务 */
    public static double currentDistance = 0;


    /**
     * Digits stored as strings; comparing them with an int needs parsing or String.valueOf first.
     */
    public static final String VALUE_ZERO = "0";
    public static final String VALUE_ONE = "1";
    public static final String VALUE_TWO = "2";

    public static final String BELONGING_TAG = "@#$Beloonging@#$";
    public static final String OPPOSITE_ID = "oppositeID";
    public static final int SIZE_LIMIT = 150;

    /**
     * Callers copy these values in at compile time, so changing them needs a rebuild of every
     * class that reads them.
     */
    public static final String HOST = "app.server.example";
    public static final int PORT = 443;

    public static final String RESOURCE_URI_PREFIX = "android.resource://" + TimeApplication.getInstance().getApplicationContext().getPackageName() + "/";
    /**
     * Twelve color strings; an index must stay in 0..11, for example position %
     * COLOR_PALETTE.length.
     */
    public static final String[] COLOR_PALETTE = {"#288dff", "#f1b129", "#68d307", "#8463ee", "#19b412", "#df62ae", "#91c9ea", "#626fef", "#0cc987", "#f3702a", "#1a70df", "#a43bef"};
    /**
     * Not final, so unlike the constants above it can be reassigned at runtime.
     */
    public static double ZERO_VALUE = 0;
}

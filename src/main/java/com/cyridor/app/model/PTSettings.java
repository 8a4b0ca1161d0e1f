/*
 * Holds one user's chat, notification, order-sound and do-not-disturb preferences in memory, and
 * keeps them in step with a remote document collection through the Hub SDK. fetchSettings asks for
 * the newest document written by the current Hub user, copies its fields into a new object with
 * applyDocument and publishes it as the shared static instance. save reloads that user's newest
 * documents, keeps the newest, schedules the rest for deletion and writes every field back through
 * saveDocument, which republishes the saved object. After each successful load or save,
 * PTChatManager is told whether chat messages are enabled. Separate static follow and wallet flags
 * live in shared preferences under per-user keys, and each write sends a broadcast.
 */
package com.cyridor.app.model;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubQuery;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.zenmeza.baas.android.json.JsonArray;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.utils.SharedPrefsUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PTSettings
{
    private static final String logTag = "PTSettings";

    /**
     * Shared settings object, read by getInstance and replaced by fetchSettings, the getInstance
     * callback and a successful saveDocument; it stays null until one of those assigns it.
     */
    static PTSettings instance;

    /**
     * Each key below is a field name in the stored document, used by both applyDocument and
     * saveDocument, so renaming one makes earlier documents unreadable for that field.
     */
    public static final String chatMsgEnabledKey = "ChatMsgEnabled";
    public static final String chatMsgNotificationEnabledKey = "ChatMsgNotificationEnabled";
    public static final String chatMsgNotificationSoundEnabledKey = "ChatMsgNotificationSoundEnabled";
    public static final String chatMsgNotificationSoundTypeKey = "ChatMsgNotificationSoundType";
    public static final String chatMsgNotificationVibrateEnabledKey = "ChatMsgNotificationVibrateEnabled";
    public static final String helpUpdateEnabledKey = "HelpUpdateEnabled";
    public static final String orderNotificationSoundEnabledKey = "OrderNotificationSoundEnabled";
    public static final String orderNotificationSoundIdKey = "OrderNotificationSoundID";
    public static final String dndEnabledKey = "DNDEnabled";
    public static final String dndBeginTimeKey = "DNDBeginTime";
    public static final String dndEndTimeKey = "DNDEndTime";
    public static final String chatTopEnabledKey = "ChatTopEnabled";
    public static final String chatDndEnabledKey = "ChatDNDEnabled";
    public static final String userIdKey = "userID";
    /**
     * Remote collection that both the fetch queries and new documents use.
     */
    private static final String collectionName = "time_setting";

    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm"); // 24 hours

    /**
     * The first three flags start true and the rest start false, 0 or null; a loaded document
     * keeps these defaults for any key it lacks.
     */
    private boolean chatMsgEnabled = true;
    private boolean chatMsgNotificationEnabled = true;
    private boolean chatMsgNotificationSoundEnabled = true;
    private int chatMsgNotificationSoundType;
    private boolean chatMsgNotificationVibrateEnabled;
    private boolean helpUpdateEnabled;
    private boolean orderNotificationSoundEnabled;
    private int orderNotificationSoundId;
    private boolean dndEnabled;
    private String dndBeginTime;
    private String dndEndTime;
    /**
     * Entries are a bare user id or "userId#groupId" for a group chat, the form built by
     * setChatTopEnabled.
     */
    private List<String> chatTopList;
    /**
     * Entries are bare user ids, with no group part.
     */
    private List<String> chatDndList;
    /**
     * Set by fetchSettings when no stored document was found; saveDocument never writes it, so it
     * lives only in memory.
     */
    private boolean justCreated;

    public boolean isChatMsgEnabled() {
        return chatMsgEnabled;
    }

    public void setChatMsgEnabled(boolean chatMsgEnabled) {
        this.chatMsgEnabled = chatMsgEnabled;
    }

    public boolean isChatMsgNotificationEnabled() {
        return chatMsgNotificationEnabled;
    }

    public void setChatMsgNotificationEnabled(boolean chatMsgNotificationEnabled) {
        this.chatMsgNotificationEnabled = chatMsgNotificationEnabled;
    }

    public boolean isChatMsgNotificationSoundEnabled() {
        return chatMsgNotificationSoundEnabled;
    }

    public void setChatMsgNotificationSoundEnabled(boolean chatMsgNotificationSoundEnabled) {
        this.chatMsgNotificationSoundEnabled = chatMsgNotificationSoundEnabled;
    }

    public int getChatMsgNotificationSoundType() {
        return chatMsgNotificationSoundType;
    }

    public void setChatMsgNotificationSoundType(int chatMsgNotificationSoundType) {
        this.chatMsgNotificationSoundType = chatMsgNotificationSoundType;
    }

    public boolean isChatMsgNotificationVibrateEnabled() {
        return chatMsgNotificationVibrateEnabled;
    }

    public void setChatMsgNotificationVibrateEnabled(boolean chatMsgNotificationVibrateEnabled) {
        this.chatMsgNotificationVibrateEnabled = chatMsgNotificationVibrateEnabled;
    }

    public boolean isHelpUpdateEnabled() {
        return helpUpdateEnabled;
    }

    public void setHelpUpdateEnabled(boolean helpUpdateEnabled) {
        this.helpUpdateEnabled = helpUpdateEnabled;
    }

    public boolean isOrderNotificationSoundEnabled() {
        return orderNotificationSoundEnabled;
    }

    public void setOrderNotificationSoundEnabled(boolean orderNotificationSoundEnabled) {
        this.orderNotificationSoundEnabled = orderNotificationSoundEnabled;
    }

    public int getOrderNotificationSoundId() {
        return orderNotificationSoundId;
    }

    public void setOrderNotificationSoundId(int orderNotificationSoundId) {
        this.orderNotificationSoundId = orderNotificationSoundId;
    }

    public boolean isDndEnabled() {
        return dndEnabled;
    }

    public void setDndEnabled(boolean dndEnabled) {
        this.dndEnabled = dndEnabled;
    }

    public String getDndBeginTime() {
        return dndBeginTime;
    }

    public void setDndBeginTime(String dndBeginTime) {
        this.dndBeginTime = dndBeginTime;
    }

    public String getDndEndTime() {
        return dndEndTime;
    }

    public void setDndEndTime(String dndEndTime) {
        this.dndEndTime = dndEndTime;
    }

    /**
     * A null user id gives false, but an empty one is still looked up. Example: userId "u1" with
     * groupId "g7" looks for "u1#g7", and with a null or empty groupId it looks for "u1".
     */
    public boolean isChatTopEnabled(String userId, String groupId) {
        if (chatTopList != null && userId != null) {
            if (groupId != null && groupId.length() > 0) {
                String user = userId + "#" + groupId;
                return chatTopList.contains(user);
            } else {
                return chatTopList.contains(userId);
            }
        }
        return false;
    }

    public void setChatTopEnabled(String userId, String groupId, boolean enabled) {
        // A null or empty user id is ignored, so the list is neither created nor changed.
        if (userId != null && userId.length() != 0) {
            String user = userId;
            if (groupId != null && groupId.length() > 0) {
                user = userId + "#" + groupId;
            }
            // The list is created lazily, so a setter can run before any document was loaded.
            if (chatTopList == null) {
                chatTopList = new ArrayList<String>();
            }
            // The contains check keeps each key at most once, so enabling twice adds it once and
            // disabling removes it.
            if (enabled) {
                if (!chatTopList.contains(user)) {
                    chatTopList.add(user);
                }
            } else {
                chatTopList.remove(user);
            }
        }
    }

    /**
     * Takes a key that is already in stored form, possibly "userId#groupId", and adds it as is;
     * applyDocument uses this because the stored entries must not be joined with a group id again.
     */
    private void updateChatTopList(String key, boolean enabled) {
        if (key != null && key.length() != 0) {
            if (chatTopList == null) {
                chatTopList = new ArrayList<String>();
            }
            if (enabled) {
                if (!chatTopList.contains(key)) {
                    chatTopList.add(key);
                }
            } else {
                chatTopList.remove(key);
            }
        }
    }

    /**
     * Null user id or no list gives false; the lookup matches the exact id only.
     */
    public boolean isChatDndEnabled(String userId) {
        if (chatDndList != null && userId != null) {
            return chatDndList.contains(userId);
        }
        return false;
    }

    /**
     * Same rules as setChatTopEnabled, keyed only by user id: empty or null ids are ignored and
     * duplicates are not added.
     */
    public void setChatDndEnabled(String userId, boolean enabled) {
        if (userId != null && userId.length() != 0) {
            if (chatDndList == null) {
                chatDndList = new ArrayList<String>();
            }
            if (enabled) {
                if (!chatDndList.contains(userId)) {
                    chatDndList.add(userId);
                }
            } else {
                chatDndList.remove(userId);
            }
        }
    }

    /**
     * Turns a millisecond value into "HH:mm" in the default time zone, dropping the date part.
     */
    public static String formatTime(long time) {
        return timeFormat.format(new Date(time));
    }

    /**
     * Because the pattern carries only hour and minute, the result is that time on the epoch's
     * first day in the default time zone, so in UTC "08:30" gives 8*3600000 + 30*60000 = 30600000.
     */
    public static long parseTime(String strTime) {
        if (strTime != null) {
            try {
                Date date = timeFormat.parse(strTime);
                return date.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // A null or unparseable string gives -1; the parse error is only printed.
        return -1;
    }

    public boolean isJustCreated() {
        return justCreated;
    }

    public void setJustCreated(boolean justCreated) {
        this.justCreated = justCreated;
    }

    @Override
    public String toString() {
        return "PTSettings{" +
                "chatMsgEnabled=" + chatMsgEnabled +
                ", chatMsgNotificationEnabled=" + chatMsgNotificationEnabled +
                ", chatMsgNotificationSoundEnabled=" + chatMsgNotificationSoundEnabled +
                ", chatMsgNotificationSoundType=" + chatMsgNotificationSoundType +
                ", chatMsgNotificationVibrateEnabled=" + chatMsgNotificationVibrateEnabled +
                ", helpUpdateEnabled=" + helpUpdateEnabled +
                ", orderNotificationSoundEnabled=" + orderNotificationSoundEnabled +
                ", orderNotificationSoundID=" + orderNotificationSoundId +
                ", DNDEnabled=" + dndEnabled +
                ", DNDBeginTime='" + dndBeginTime + '\'' +
                ", DNDEndTime='" + dndEndTime + '\'' +
                ", isJustCreate=" + justCreated +
                ", chatTopEnabledList=" + chatTopList +
                ", chatDNDEnabledList="+  chatDndList +
                '}';
    }

    /**
     * Only fields whose key is present are overwritten, so a partial document leaves the other
     * fields at their current values.
     */
    private void applyDocument(HubDocument doc) {
        if (doc != null) {
            if (doc.contains(chatMsgEnabledKey)) {
                setChatMsgEnabled(doc.getBoolean(chatMsgEnabledKey, false));
            }
            if (doc.contains(chatMsgNotificationEnabledKey)) {
                setChatMsgNotificationEnabled(doc.getBoolean(chatMsgNotificationEnabledKey, false));
            }
            if (doc.contains(chatMsgNotificationSoundEnabledKey)) {
                setChatMsgNotificationSoundEnabled(doc.getBoolean(chatMsgNotificationSoundEnabledKey, false));
            }
            if (doc.contains(chatMsgNotificationSoundTypeKey)) {
                setChatMsgNotificationSoundType(doc.getInt(chatMsgNotificationSoundTypeKey));
            }
            if (doc.contains(chatMsgNotificationVibrateEnabledKey)) {
                setChatMsgNotificationVibrateEnabled(doc.getBoolean(chatMsgNotificationVibrateEnabledKey, false));
            }
            if (doc.contains(helpUpdateEnabledKey)) {
                setHelpUpdateEnabled(doc.getBoolean(helpUpdateEnabledKey, false));
            }
            if (doc.contains(orderNotificationSoundEnabledKey)) {
                setOrderNotificationSoundEnabled(doc.getBoolean(orderNotificationSoundEnabledKey, false));
            }
            if (doc.contains(orderNotificationSoundIdKey)) {
                setOrderNotificationSoundId(doc.getInt(orderNotificationSoundIdKey));
            }
            if (doc.contains(dndEnabledKey)) {
                setDndEnabled(doc.getBoolean(dndEnabledKey));
            }
            if (doc.contains(dndBeginTimeKey)) {
                setDndBeginTime(doc.getString(dndBeginTimeKey));
            }
            if (doc.contains(dndEndTimeKey)) {
                setDndEndTime(doc.getString(dndEndTimeKey));
            }
            // Both lists are replaced with empty ones even when the document has no key for them,
            // so any entries set earlier on this object are dropped.
            chatTopList = new ArrayList<String>();
            if (doc.contains(chatTopEnabledKey)) {
                JsonArray array = doc.getArray(chatTopEnabledKey);
                if (array != null && array.size() > 0) {
                    for (int i = 0; i < array.size(); i++) {
                        String userId = array.getString(i);
                        // Null or empty entries from the stored array are skipped, and duplicates
                        // are dropped by updateChatTopList.
                        if (userId != null && userId.length() > 0) {
                            updateChatTopList(userId, true);
                        }
                    }
                }
            }
            chatDndList = new ArrayList<String>();
            if (doc.contains(chatDndEnabledKey)) {
                JsonArray array = doc.getArray(chatDndEnabledKey);
                if (array != null && array.size() > 0) {
                    for (int i = 0; i < array.size(); i++) {
                        String userId = array.getString(i);
                        if (userId != null && userId.length() > 0) {
                            setChatDndEnabled(userId, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Without a current Hub user, the callback is told false at once and nothing is fetched or
     * written.
     */
    public void save(final SaveCallback callback) {
        HubUser hubUser = HubUser.current();
        if (hubUser == null) {
            Log.e(logTag, "save user is null");
            if (callback != null) {
                callback.onSaved(false);
            }
            return;
        }
        // Asks for at most five of this user's documents, newest first, so the first non-null one
        // is the copy that gets updated.
        HubDocument.fetchAll(collectionName,
                HubQuery.builder().pagination(0, 5).orderBy("_creation_date desc").where("_author = ?").whereParams(hubUser.getName()).criteria(), new HubHandler<List<HubDocument>>() {
                    @Override
                    public void handle(HubResult<List<HubDocument>> hr) {
                        boolean success = hr.isSuccess();
                        Log.d(logTag, "save fetchAll res.isSuccess = " + success);
                        if (success) {
                            List<HubDocument> ds = hr.value();
                            HubDocument doc = null;
                            if (ds != null) {
                                Log.d(logTag, "save fetchAll list.size = " + ds.size());
                                for (HubDocument d : ds) {
                                    if (d != null) {
                                        Log.d(logTag, "save fetchAll Doc: " + d.toJson().toString());
                                        // Any non-null document after the first is stale and is
                                        // queued for deletion; the loop goes on so that doc stays
                                        // the newest one.
                                        if (doc != null) {
                                            Log.d(logTag, "to delete Doc: " + d.toJson().toString());
                                            // remove old docs and keep only one doc
                                            final HubDocument delDoc = d;
                                            // The Handler binds to the calling thread's Looper and
                                            // runs the delete 500 ms later; its result is only
                                            // logged, and it never affects the save callback.
                                            Handler handler = new Handler();
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    delDoc.delete(new HubHandler<Void>() {
                                                        @Override
                                                        public void handle(HubResult<Void> res) {
                                                            Log.d(logTag, "save delete Doc r=" + res.isSuccess());
                                                        }
                                                    });
                                                }
                                            }, 500);
                                            continue;
                                        }
                                        doc = d;
                                    }
                                }
                                // Ends in saveDocument in every branch, so a null or empty list,
                                // or a list of only null entries, makes a new document.
                                saveDocument(doc, callback);
                            } else {
                                Log.d(logTag, "save fetchAllWithfilter list = null");
                                saveDocument(doc, callback);
                            }
                        } else {
                            Log.e(logTag, "save fetchAllWithfilter Error", hr.error());
                            // A failed fetch still saves, into a new document, which adds a
                            // further document for this user.
                            saveDocument(null, callback);
                            TimeApplication.handleHubException(hr.error());
                        }
                    }
                }
        );
    }

    /**
     * Writes every in-memory field into the given document, or into a new one in the collection
     * when it is null, and then saves it remotely.
     */
    private void saveDocument(HubDocument doc, final SaveCallback callback) {

        if (doc == null) {
            doc = new HubDocument(collectionName);
        } else {
            Log.e(logTag, "saveInternal doc=" + doc.toJson().toString());
        }
        HubUser hubUser = HubUser.current();
        if (hubUser != null) {
            // The user id field is written only while a Hub user is current; the other fields are
            // written either way.
            doc.put(userIdKey, hubUser.getName());
        }
        doc.put(chatMsgEnabledKey, isChatMsgEnabled());
        doc.put(chatMsgNotificationEnabledKey, isChatMsgNotificationEnabled());
        doc.put(chatMsgNotificationSoundEnabledKey, isChatMsgNotificationSoundEnabled());
        doc.put(chatMsgNotificationSoundTypeKey, getChatMsgNotificationSoundType());
        doc.put(chatMsgNotificationVibrateEnabledKey, isChatMsgNotificationVibrateEnabled());
        doc.put(helpUpdateEnabledKey, isHelpUpdateEnabled());
        doc.put(orderNotificationSoundEnabledKey, isOrderNotificationSoundEnabled());
        doc.put(orderNotificationSoundIdKey, getOrderNotificationSoundId());
        doc.put(dndEnabledKey, isDndEnabled());
        doc.put(dndBeginTimeKey, getDndBeginTime());
        doc.put(dndEndTimeKey, getDndEndTime());
        // A list still null, because it was never loaded or set, is not written, so the document
        // keeps any array it already holds under that key.
        if (chatTopList != null) {
            JsonArray array = new JsonArray();
            for (String userId : chatTopList) {
                array.add(userId);
            }
            doc.put(chatTopEnabledKey, array);
        }
        if (chatDndList != null) {
            JsonArray array = new JsonArray();
            for (String userId : chatDndList) {
                array.add(userId);
            }
            doc.put(chatDndEnabledKey, array);
        }
        Log.d(logTag, "saveInternal.doc.id=" + doc.getId());
        Log.e(logTag, "saveInternal save before doc=" + doc.toJson().toString());
        doc.save(new HubHandler<HubDocument>() {
            @Override
            public void handle(HubResult<HubDocument> hr) {
                boolean success = hr.isSuccess();
                Log.d(logTag, "saveInternal.isSuccess=" + success);
                if (success) {
                    Log.d(logTag, "saveInternal result= " + hr.value().toJson().toString());
                    // Only a successful save publishes this object as the shared instance and
                    // passes its chat flag on; a failure leaves both unchanged and then reports
                    // the error.
                    PTSettings.instance = PTSettings.this;
                    PTChatManager.enableHandleChatMsg(PTSettings.instance.isChatMsgEnabled());
                    if (callback != null) {
                        callback.onSaved(true);
                    }
                } else {
                    Log.d(logTag, "saveInternal.error=" + hr.error());
                    if (callback != null) {
                        callback.onSaved(false);
                    }
                    TimeApplication.handleHubException(hr.error());
                }
            }
        });
    }

    /**
     * instance is assigned only inside the callback, so the value returned depends on whether
     * fetchSettings has already answered by the time it returns; until then, or when no user is
     * current, it is null.
     */
    public static PTSettings getInstance() {
        if (instance == null) {
            fetchSettings(new GetCallback() {
                @Override
                public void onSettingsLoaded(PTSettings settings) {
                    // This is the only place that publishes the default settings made when no
                    // document exists, since fetchSettings itself does not assign them.
                    instance = settings;
                }
            });
        }
        return instance;
    }

    /**
     * Reports null when there is no current user, when the fetch fails, or when the list holds
     * only null entries; otherwise it reports a loaded or default settings object.
     */
    public static void fetchSettings(final GetCallback callback) {
        HubUser hubUser = HubUser.current();
        if (hubUser == null) {
            Log.d(logTag, "getSettings user is null");
            if (callback != null) {
                callback.onSettingsLoaded(null);
            }
            return;
        }
        Log.e(logTag, "getSettings user.name=" + hubUser.getName());
        // Fetches only the single newest document authored by the current user.
        HubDocument.fetchAll(collectionName, HubQuery.builder().pagination(0, 1).orderBy("_creation_date desc").where("_author = ?").whereParams(hubUser.getName()).criteria(), new HubHandler<List<HubDocument>>() {
            @Override
            public void handle(HubResult<List<HubDocument>> hr) {
                boolean success = hr.isSuccess();
                Log.d(logTag, " getSettings  fetchAll res.isSuccess=" + success);
                if (success) {
                    List<HubDocument> ds = hr.value();
                    if (ds == null) {
                        Log.d(logTag, " getSettings fetchAllWithfilter list==null");
                    } else {
                        Log.d(logTag, " getSettings fetchAllWithfilter list!=null");
                        // An empty result means no document was ever saved, so defaults marked
                        // justCreated are reported; a null list takes the same path in the else
                        // branch below.
                        if (ds.size() == 0) {
                            PTSettings settings = new PTSettings();
                            settings.setChatMsgEnabled(true);
                            settings.setJustCreated(true);
                            if (callback != null) {
                                Log.d(logTag, " getSettings  fetchAllWithfilter list = null");
                                callback.onSettingsLoaded(settings);
                            }
                            return;
                        }
                    }
                    if (ds != null) {
                        Log.d(logTag, " getSettings fetchAllWithfilter list.size = " + ds.size());
                        for (HubDocument doc : ds) {
                            if (doc != null) {
                                Log.d(logTag, " getSettings fetchAllWithfilter Doc: " + doc.toJson().toString());
                                PTSettings settings = new PTSettings();
                                settings.applyDocument(doc);
                                // The loaded object becomes the shared instance before the
                                // callback runs, so the callback sees getInstance returning it.
                                instance = settings;
                                PTChatManager.enableHandleChatMsg(instance.isChatMsgEnabled());
                                if (callback != null) {
                                    callback.onSettingsLoaded(settings);
                                }
                                return;
                            }
                        }
                    } else {
                        Log.d(logTag, " getSettings  fetchAllWithfilter list = null");
                        PTSettings settings = new PTSettings();
                        settings.setChatMsgEnabled(true);
                        settings.setJustCreated(true);
                        if (callback != null) {
                            Log.d(logTag, " getSettings  fetchAllWithfilter list = null");
                            callback.onSettingsLoaded(settings);
                        }
                        return;
                    }
                    // Reached only when the list is non-empty but every entry is null.
                    if (callback != null) {
                        callback.onSettingsLoaded(null);
                    }
                } else {
                    // The callback gets null before the error goes to the application's handler.
                    Log.e(logTag, "fetchAllWithfilter Error", hr.error());
                    if (callback != null) {
                        callback.onSettingsLoaded(null);
                    }
                    TimeApplication.handleHubException(hr.error());
                }
            }
        });
    }

    /**
     * Receives loaded settings, defaults for a user with no stored document, or null when loading
     * was not possible.
     */
    public interface GetCallback {
        public void onSettingsLoaded(PTSettings settings);
    }

    /**
     * Receives true only after the remote save succeeds; false covers a missing user and a failed
     * save.
     */
    public interface SaveCallback {
        public void onSaved(boolean success);
    }

    //follow
    public static final String followChangedAction = "KeyNotifyFollowChanged";

    /** 有新的关注通知，联系人页显示时清除 */
    private static boolean followNotify = false;

    public static void setFollowNotify(boolean notify) {
        followNotify = notify;
    }

    /** 钱包有新的收支通知，打开钱包时清除 */
    private static boolean walletNotify = false;

    public static boolean isWalletNotify() {
        return walletNotify;
    }

    public static void setWalletNotify(boolean notify) {
        walletNotify = notify;
    }
    public static final String walletChangedAction = "KeyNotifyWalletChanged";


    /**
     * The flag is kept in shared preferences under "$#unfollow" plus the current user name, so
     * each user has a separate value; with no current user nothing is stored and no broadcast is
     * sent.
     */
    public static void setUnfollowFlag(boolean value) {
        HubUser hubUser = HubUser.current();
        if (hubUser != null) {
            SharedPrefsUtil.putBoolean(TimeApplication.getInstance().getApplicationContext(), "$#unfollow" + hubUser.getName(), value);
            Intent intent = new Intent(followChangedAction);
            // Broadcasts followChangedAction after every write, even when the value did not
            // change.
            TimeApplication.getInstance().getApplicationContext().sendBroadcast(intent);
        }
    }

    /**
     * Gives false when no user is current or when nothing was stored under that user's key.
     */
    public static boolean isUnfollowFlag() {
        boolean isFollow = false;
        HubUser hubUser = HubUser.current();

        if (hubUser != null) {
            isFollow = SharedPrefsUtil.getBoolean(TimeApplication.getInstance().getApplicationContext(), "$#unfollow" + hubUser.getName(), false);
        }
        return isFollow;
    }

    //wallet
    public static void setWalletFlag(boolean value) {
        // Same scheme as setUnfollowFlag, but with the "$#wallet" key prefix and the
        // walletChangedAction broadcast.
        HubUser hubUser = HubUser.current();
        if (hubUser != null) {
            SharedPrefsUtil.putBoolean(TimeApplication.getInstance().getApplicationContext(), "$#wallet" + hubUser.getName(), value);
            Intent intent = new Intent(walletChangedAction);
            TimeApplication.getInstance().getApplicationContext().sendBroadcast(intent);
        }
    }

    /**
     * Gives false when no user is current or when that user's wallet key was never set.
     */
    public static boolean isWalletFlag() {
        boolean isWallet = false;
        HubUser hubUser = HubUser.current();

        if (hubUser != null) {
            isWallet = SharedPrefsUtil.getBoolean(TimeApplication.getInstance().getApplicationContext(), "$#wallet" + hubUser.getName(), false);
        }
        return isWallet;
    }
}

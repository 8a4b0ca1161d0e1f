/*
 * Fetches the user's contacts from the backend "friends" REST endpoint and splits them into three
 * lists of Contacter objects. loadContacts sends the GET and, when the reply's result is "ok",
 * wraps it in a HubDocument for handleContactsResponse. That method reads the followings,
 * followers and friends arrays from the first data entry. fillContacters turns each JSON entry
 * into a Contacter with fallback values and places the groups at positions 0, 1 and 2 of a shared
 * static list. The finished groups then go to the callback.
 */
package com.cyridor.app.model;

import android.text.TextUtils;

import com.zenmeza.baas.android.Hub;
import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubException;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.Rest;
import com.zenmeza.baas.android.json.JsonArray;
import com.zenmeza.baas.android.json.JsonObject;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.bean.Contacter;
import com.cyridor.app.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class ContactListBean {
    /**
     * A new list is built on each successful response, and that list object is what the callback
     * receives.
     */
    private static List<List<Contacter>> contacterGroups;
    private static final String KEY_DATA = "data";
    private static final String KEY_FRIENDS = "friends";
    private static final String KEY_FOLLOWINGS = "followings";
    private static final String KEY_FOLLOWERS = "followers";
    private static final String KEY_ID = "id";
    private static final String KEY_PRO = "pro";
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_AVATOR = "avator";
    private static final String KEY_GENDER = "gender";

    public interface ContactListCallback {
        void onContactsLoaded(List<List<Contacter>> contactGroups);
    }

    public static void loadContacts(final ContactListCallback callback) {
        Rest rest = Hub.rest();
        rest.async(Rest.Method.GET, "friends", true, new HubHandler<JsonObject>() {
            @Override
            public void handle(HubResult<JsonObject> r) {
                try {
                    JsonObject object = r.get();
                    // Any result other than "ok" shows a toast saying the contacts could not be
                    // fetched, and the callback is not called.
                    if ("ok".equals(object.getString("result"))) {
                        HubDocument doc = HubDocument.from(object);
                        handleContactsResponse(doc, callback);
                    } else {
                        ToastUtil.showToast(TimeApplication.getInstance().getApplicationContext(), "无法获取联系人");
                    }
                } catch (HubException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    static void handleContactsResponse(HubDocument doc, ContactListCallback callback) {
        // A response without data leaves the callback uncalled.
        if (doc.contains(KEY_DATA)) {
            // Only the first element of the data array is read.
            JsonObject object = doc.getArray(KEY_DATA).getObject(0);
            JsonArray friends = object.getArray(KEY_FRIENDS);
            JsonArray followers = object.getArray(KEY_FOLLOWERS);
            JsonArray followings = object.getArray(KEY_FOLLOWINGS);
            contacterGroups = new ArrayList<>();

            List<Contacter> contacters = new ArrayList<>();
            List<Contacter> followersList = new ArrayList<>();
            // Each fill inserts its list at the given index, which must not exceed the current
            // size, so the calls have to run in index order 0, 1, 2; a call for index 2 before
            // index 1 exists would throw IndexOutOfBoundsException. Relation codes are 1 for
            // followings, 2 for followers and 3 for friends.
            fillContacters(followings, new ArrayList<Contacter>(), 1, 0);
            fillContacters(followers, followersList, 2, 1);
            fillContacters(friends, contacters, 3, 2);
            callback.onContactsLoaded(contacterGroups);
        }
    }

    private static void fillContacters(JsonArray jsonArray, List<Contacter> contacters, int relation, int index) {
        for (int i = 0; i < jsonArray.size(); i++) {
            Contacter contacter = new Contacter();
            HubDocument document = HubDocument.from(jsonArray.getObject(i));
            // A missing or empty avatar leaves userImg null.
            if (document.contains(KEY_AVATOR)) {
                String userImg = document.getString(KEY_AVATOR);
                if (!TextUtils.isEmpty(userImg)) {
                    contacter.setUserImg(userImg);
                } else {
                    contacter.setUserImg(null);
                }
            } else {
                contacter.setUserImg(null);
            }

            // The id is read from the raw JSON object rather than from the wrapping document.
            String id = jsonArray.getObject(i).getString(KEY_ID);
            if (!TextUtils.isEmpty(id)) {
                contacter.setUserId(id);
            } else {
                contacter.setUserId(null);
            }
            // Without a usable nickname the id is used as the name, e.g. no nickname and id "u42"
            // gives the name "u42".
            if (document.contains(KEY_NICKNAME)) {
                String text = document.getString(KEY_NICKNAME);
                if (!TextUtils.isEmpty(text)) {
                    contacter.setUserName(text);
                } else {
                    contacter.setUserName(id);
                }
            } else {
                contacter.setUserName(id);
            }
            if (document.contains(KEY_PRO)) {
                String pro = document.getString(KEY_PRO);
                // An empty pro or the literal "[]" counts as unset and gets the placeholder text
                // below.
                if (!TextUtils.isEmpty(pro) && !"[]".equals(pro)) {
                    contacter.setUserJob(pro);
                } else {
                    contacter.setUserJob("未设置");
                }
            } else {
                contacter.setUserJob("未设置");
            }

            if (document.contains(KEY_GENDER)) {
                int gender = document.getInt(KEY_GENDER);
                contacter.setGender(gender);
            } else {
                // A missing gender defaults to 0.
                contacter.setGender(0);
            }
            contacter.setRelation(relation);
            contacters.add(contacter);
        }
        contacterGroups.add(index, contacters);
    }
}

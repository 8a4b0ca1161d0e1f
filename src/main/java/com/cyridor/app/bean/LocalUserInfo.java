/*
 * Wraps one private SharedPreferences file in a lazily created singleton and writes string values
 * into it.
 */
package com.cyridor.app.bean;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 登录用户的本地资料（昵称、头像、性别、签名等）
 */
public class LocalUserInfo {
    private static final String NAME = "local_userinfo";
    private static LocalUserInfo instance;
    private final SharedPreferences prefs;

    private LocalUserInfo(Context context) {
        // Uses the application context, so the single instance does not hold on to the caller's
        // activity.
        prefs = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static LocalUserInfo getInstance(Context context) {
        if (instance == null) {
            instance = new LocalUserInfo(context);
        }
        return instance;
    }

    public void putString(String key, String value) {
        // commit() writes synchronously, but its success result is not returned to the caller.
        prefs.edit().putString(key, value).commit();
    }

    public void setUserInfo(String key, String value) {
        putString(key, value);
    }
}

/*
 * Keeps the app's in-memory contact and pinned-user maps, and reads and writes the login id,
 * password and speaker flag in the private preferences file named by PREF_NAME. One shared
 * instance is used: the constructor records itself, so the first getInstance call that finds none
 * creates and registers one. onInit must supply a Context before the id and password accessors
 * run, because prefs() reads appContext.
 */
package com.cyridor.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyridor.app.bean.TopUser;
import com.cyridor.app.domain.User;

import java.util.HashMap;
import java.util.Map;

/**
 * 内存中的好友、置顶列表与登录账号（账号密码存于 SharedPreferences）
 */
public class DemoHXSDKHelper {
	private static final String PREF_NAME = "hx_helper";
	private static final String PREF_USERNAME = "username";
	private static final String PREF_PWD = "pwd";
	private static final String PREF_USE_SPEAKER = "use_speaker";
	private static DemoHXSDKHelper instance;

	private Context appContext;
	private Map<String, User> contactList;
	private Map<String, TopUser> topUserList;

	public DemoHXSDKHelper() {
		instance = this;
	}

	public static DemoHXSDKHelper getInstance() {
		// A new helper becomes the stored instance through its constructor, so later calls return
		// that same object.
		return instance != null ? instance : new DemoHXSDKHelper();
	}

	// 语音消息是否用扬声器播放，默认是
	public boolean getUseSpeaker() {
		// With no Context yet it answers true, the same as the stored default, instead of reading
		// preferences.
		return appContext == null || prefs().getBoolean(PREF_USE_SPEAKER, true);
	}

	public void onInit(Context context) {
		appContext = context;
	}

	public Map<String, User> getContactList() {
		// Created empty on first read, so this getter does not return null even after
		// setContactList(null).
		if (contactList == null) {
			contactList = new HashMap<String, User>();
		}
		return contactList;
	}

	public void setContactList(Map<String, User> contactList) {
		this.contactList = contactList;
	}

	public Map<String, TopUser> getTopUserList() {
		if (topUserList == null) {
			topUserList = new HashMap<String, TopUser>();
		}
		return topUserList;
	}

	public void setTopUserList(Map<String, TopUser> topUserList) {
		this.topUserList = topUserList;
	}

	public String getHXId() {
		return prefs().getString(PREF_USERNAME, null);
	}

	public void setHXId(String id) {
		prefs().edit().putString(PREF_USERNAME, id).apply();
	}

	public String getPassword() {
		return prefs().getString(PREF_PWD, null);
	}

	public void setPassword(String pwd) {
		prefs().edit().putString(PREF_PWD, pwd).apply();
	}

	private SharedPreferences prefs() {
		return appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
}

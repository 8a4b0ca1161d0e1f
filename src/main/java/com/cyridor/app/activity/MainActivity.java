/*
 * Hosts the map fragment as the home screen and starts the chat service on creation. onCreate
 * publishes this activity in the static instance field. onDestroy clears that field only while it
 * still points at this activity, so destroying an older activity does not wipe out a newer one.
 * The map fragment is created from its class name, and if it cannot be instantiated the error is
 * logged and the content area stays empty.
 */
package com.cyridor.app.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页：承载地图页 FragmentMap，登录后启动聊天服务
 */
public class MainActivity extends BaseAcivity {
    private static final String TAG = "MainActivity";
    private static final String FRAGMENT_MAP = "com.cyridor.app.fragment.FragmentMap";

    /**
     * 未读系统消息的id，进入消息中心时清空
     */
    public static List<String> systemChatIds = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main);
        instance = this;
        TimeApplication.getInstance().startChatService();
        // The map is added only on a fresh start, because after recreation the fragment manager
        // restores the earlier fragment itself and calling showMap would replace it with a new
        // instance.
        if (savedInstanceState == null) {
            showMap();
        }
    }

    /**
     * 按类名加载地图页，地图页不在构建中时首页为空
     */
    private void showMap() {
        try {
            Fragment map = Fragment.instantiate(this, FRAGMENT_MAP);
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_main_content, map).commit();
        } catch (Fragment.InstantiationException e) {
            Log.e(TAG, "FragmentMap unavailable", e);
        }
    }

    // 其他版本的页面（fx/）所用的首页成员
    public static MainActivity instance;
    /** 消息标签被点开过时为1 */
    public static int newstab_click_status = 0;
    /** 账号在别处登录 */
    public boolean isConflict = false;
    /** 本程序不删除账号，总是false */
    public boolean getCurrentAccountRemoved() {
        return false;
    }

    /**
     * 首页没有联系人标签，没有要更新的关注提示
     */
    public void updateContactNotify() {
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}

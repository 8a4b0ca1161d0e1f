/*
 * Reports whether no user is signed in, judged only by whether HubUser.current() is null.
 */
package com.cyridor.app.utils;

import android.content.Context;

import com.zenmeza.baas.android.HubUser;

/**
 * 字符串和身份判断。
 */
public class StringUtil {

    /**
     * 没有登录用户（游客）时返回 true。
     */
    public static boolean isVisitor(Context context) {
        return HubUser.current() == null;
    }
}

package com.cyridor.app.activity.message;

import com.cyridor.app.activity.FriendSearchActivity;

/**
 * 找人：按手机号搜索用户，即另一版本的 FriendSearchActivity。
 */
public class SearchPersonActivity extends FriendSearchActivity {
}

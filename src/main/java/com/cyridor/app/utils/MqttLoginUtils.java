/*
 * Logs a user into the chat service after the backend account login, caching profile fields
 * locally first. A login starts from saved credentials (autoLogin) or a typed password
 * (loginWithPassword). On success, each handler calls loginHxUser, which stores the user's fields
 * in LocalUserInfo and then starts the chat login with the account name and token. Each path
 * clears the public connecting flag when it starts, and the handlers or connect callback set it
 * back to true.
 */
package com.cyridor.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.baas.android.HubUser;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.bean.LocalUserInfo;

public class MqttLoginUtils {

    public static boolean connecting = true;
    public static void loginHxUser(HubUser user) {
        connecting = false;
        PTChatManager chatManager = PTChatManager.getInstance(TimeApplication.getInstance().getApplicationContext());
        // The account name is stored as the chat id before any scope is read, so it is saved even
        // when both scopes are absent.
        LocalUserInfo.getInstance(TimeApplication.getInstance().getApplicationContext()).putString("hxid", user.getName());
        //设置用户昵称，头像，性别，个性签名
        if (user.getScope(HubUser.Scope.REGISTERED) != null) {
            // Profile fields are read only when the registered scope exists; otherwise none of
            // them is written.
            String nick = user.getScope(HubUser.Scope.REGISTERED).getString("nickname");
            String avator = user.getScope(HubUser.Scope.REGISTERED).getString("avator");
            String sex = user.getScope(HubUser.Scope.REGISTERED).getString("sex");
            String sign = user.getScope(HubUser.Scope.REGISTERED).getString("sign");
            LocalUserInfo.getInstance(TimeApplication.getInstance().getApplicationContext()).putString("sex", sex);
            LocalUserInfo.getInstance(TimeApplication.getInstance().getApplicationContext()).putString("sign", sign);
            LocalUserInfo.getInstance(TimeApplication.getInstance().getApplicationContext()).putString("nick", nick);
            if (nick == null) {
                LocalUserInfo.getInstance(TimeApplication.getInstance().getApplicationContext()).putString("nick", null);
            } else {
                LocalUserInfo.getInstance(TimeApplication.getInstance().getApplicationContext()).putString("nick", nick);
            }
            if (avator == null) {
                LocalUserInfo.getInstance(TimeApplication.getInstance().getApplicationContext()).putString("avator", null);
            } else {
                LocalUserInfo.getInstance(TimeApplication.getInstance().getApplicationContext()).putString("avator", avator);
            }
        }
        if (user.getScope(HubUser.Scope.PRIVATE) != null) {
            String privacy = user.getScope(HubUser.Scope.PRIVATE).getString("privacy");
            String region = user.getScope(HubUser.Scope.PRIVATE).getString("region");
            LocalUserInfo.getInstance(TimeApplication.getInstance().getApplicationContext()).putString("region", region);
            if (privacy == null) {
                // When the private scope has no privacy value, "2" is stored as the default.
                LocalUserInfo.getInstance(TimeApplication.getInstance().getApplicationContext()).putString("privacy", "2");
            } else {
                LocalUserInfo.getInstance(TimeApplication.getInstance().getApplicationContext()).putString("privacy", privacy);
            }
        }
        // Uses the account name and token from the backend login; MqttConnectCallback receives the
        // result.
        chatManager.login(user.getName(), user.getToken(), new MqttConnectCallback());
    }


    public static void autoLogin() {
        connecting = false;
        // Saved credentials live in the private "u_info" preferences under "n" and "p"; missing
        // keys read as empty strings.
        SharedPreferences userFile = TimeApplication.getInstance().getApplicationContext().getSharedPreferences("u_info", Context.MODE_PRIVATE);
        String name = userFile.getString("n", "");
        String password = userFile.getString("p", "");
        // With no saved password, no request is sent and connecting stays false.
        if (password != null && !"".equals(password))
            HubUser.withUserPhone(name).setPassword(password).login(new AutoLoginHandler());
    }
    public static void loginWithPassword(String password) {
        connecting = false;
        SharedPreferences userFile = TimeApplication.getInstance().getApplicationContext().getSharedPreferences("u_info", Context.MODE_PRIVATE);
        String name = userFile.getString("n", "");
        // The password is sent as given, with no emptiness check, and the saved name may be empty
        // if none was stored.
        HubUser.withUserPhone(name).setPassword(password).login(new PasswordLoginHandler());
    }
}

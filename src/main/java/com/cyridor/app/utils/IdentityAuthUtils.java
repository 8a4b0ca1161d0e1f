/*
 * Wraps the model's lookup of the current user's identity authentication in a small callback
 * interface and passes the record through unchanged.
 */
package com.cyridor.app.utils;

import com.cyridor.app.model.PTIdentityAuthentication;

/**
 * 读取当前登录用户的实名认证，结果交给 GetIdResult（未登录或没有认证记录时为 null）。
 */
public class IdentityAuthUtils {

    public interface GetIdResult {
        void onResult(PTIdentityAuthentication authentication);
    }

    public static void loadAuthentication(final GetIdResult result) {
        PTIdentityAuthentication.getCurrentAuthentication(new PTIdentityAuthentication.GetCallback() {
            @Override
            public void onAuthenticationResult(PTIdentityAuthentication authentication) {
                // A null listener is allowed; the lookup still runs and its result is dropped.
                if (result != null) {
                    result.onResult(authentication);
                }
            }
        });
    }
}

/*
 * Lazily created singleton. On refresh it asks PTIdentityAuthentication for the current user's
 * authentication and stores whatever result arrives in its callback.
 */
package com.cyridor.app.manager;

import com.cyridor.app.model.PTIdentityAuthentication;

/**
 * 当前用户的实名认证（登录后刷新）
 */
public class PTAuthManager {
    private static PTAuthManager instance;
    private PTIdentityAuthentication authentication;

    /**
     * synchronized, so two threads calling at the same moment still end up sharing one instance.
     */
    public static synchronized PTAuthManager getInstance() {
        if (instance == null) {
            instance = new PTAuthManager();
        }
        return instance;
    }

    public void refresh() {
        PTIdentityAuthentication.getCurrentAuthentication(new PTIdentityAuthentication.GetCallback() {
            @Override
            public void onAuthenticationResult(PTIdentityAuthentication result) {
                authentication = result;
            }
        });
    }
}

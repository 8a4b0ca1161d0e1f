/*
 * Completes a typed-password login from MqttLoginUtils.loginWithPassword: it sets connecting back
 * to true, then passes a successful user to loginHxUser.
 */
package com.cyridor.app.utils;

import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;

final class PasswordLoginHandler implements HubHandler<HubUser> {
    public void handle(HubResult<HubUser> result) {
        MqttLoginUtils.connecting = true;
        if(result.isSuccess()) {
            MqttLoginUtils.loginHxUser(result.value());
        }
    }
}

package com.cyridor.app.fx;

import com.cyridor.app.TimeApplication;
import com.cyridor.app.utils.MqttLoginUtils;
import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;

import standin.StandIn;

import static org.junit.Assert.assertTrue;

/** Logs a user in on the app as the login screen does: the Hub session, then the chat login. */
final class Session {
    private Session() {
    }

    static StandIn.Peer signUp(String phone) {
        return StandIn.signUp(phone, "pw" + phone);
    }

    static HubUser logIn(String phone) {
        final HubUser[] user = new HubUser[1];
        HubUser.withUserPhone(phone).setPassword("pw" + phone).login(new HubHandler<HubUser>() {
            @Override
            public void handle(HubResult<HubUser> result) {
                user[0] = result.value();
            }
        });
        assertTrue(StandIn.waitFor(() -> user[0] != null, 10000));
        MqttLoginUtils.loginHxUser(user[0]);
        PTChatManager chat = PTChatManager.getInstance(TimeApplication.getInstance());
        assertTrue(StandIn.waitFor(chat::isConnected, 10000));
        return user[0];
    }
}

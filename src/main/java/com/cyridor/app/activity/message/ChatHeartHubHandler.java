/*
 * Adapts a hub response to the activity's DealChatHeartCallBack by forwarding the HubResult
 * unchanged, so that callback alone decides how success and failure are handled.
 */
package com.cyridor.app.activity.message;

import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.json.JsonObject;

class ChatHeartHubHandler implements HubHandler<JsonObject> {
    final ChatActivity chatActivity;
    final ChatActivity.DealChatHeartCallBack callback;

    ChatHeartHubHandler(ChatActivity activity, ChatActivity.DealChatHeartCallBack dealChatHeartCallBack) {
        this.chatActivity = activity;
        this.callback = dealChatHeartCallBack;
    }

    @Override
    public void handle(HubResult<JsonObject> hubResult) {
        this.callback.onResult(hubResult);
    }
}

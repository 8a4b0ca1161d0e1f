package com.cyridor.app.activity.message;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.PTChat;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.android.sdk.model.msgbody.PTTextMessageBody;
import com.cyridor.app.R;
import com.cyridor.app.activity.BaseAcivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息中心：系统消息（"$#system" 会话），新的在前
 */
public class MessageCenterActivity extends BaseAcivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_message_list);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        List<String> texts = new ArrayList<>();
        PTChat chat = PTChatManager.getInstance(getApplicationContext()).getchat(MessageListAcitivty.systemKey, "");
        if (chat != null) {
            for (PTChatMessage message : chat.getMessages()) {
                if (message.getBody() instanceof PTTextMessageBody) {
                    texts.add(0, ((PTTextMessageBody) message.getBody()).getMessage());
                }
            }
            chat.resetAllUnreadMessage();
        }
        ((ListView) findViewById(R.id.list)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, texts));
    }
}

/*
 * Turns a chat message into a short preview string for a conversation list. Text messages give
 * their own text, every other listed body type gives a fixed label from string resources, and
 * location labels also depend on whether the message was received or sent.
 */
package com.cyridor.app.fx.others;

import android.content.Context;

import com.cyridor.app.R;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.android.sdk.model.msgbody.PTTextMessageBody;

/**
 * 会话列表用到的消息摘要：文字消息给出文字，其他类型给出类型名（如“[图片]”）。
 */
public class ConversationAdapter {

    public static String getMessageDigest(PTChatMessage message, Context context) {
        // A null message or body type returns an empty string. Switching on a null enum would
        // throw a NullPointerException.
        if (message == null || message.getBodyType() == null) {
            return "";
        }
        switch (message.getBodyType()) {
            case LOCATION:
                // Received locations use location_recv, and sent ones use location_prefix.
                return message.isReceived() ? context.getString(R.string.location_recv)
                        : context.getString(R.string.location_prefix);
            case IMAGE:
                return context.getString(R.string.picture);
            case VOICE:
                return context.getString(R.string.chat_voice);
            case VIDEO:
                return context.getString(R.string.video);
            case TXT:
                // The cast assumes a TXT body is a PTTextMessageBody. A missing body or missing
                // text gives an empty string.
                PTTextMessageBody body = (PTTextMessageBody) message.getBody();
                return body == null || body.getMessage() == null ? "" : body.getMessage();
            case FILE:
                return context.getString(R.string.file);
            case SIP_AUDIO:
                return context.getString(R.string.voice_call);
            case SIP_VIDEO:
                return context.getString(R.string.video_call);
            case RedPacket:
                return context.getString(R.string.red_packet);
            case PEOPLE:
                return context.getString(R.string.people_msg);
            // Body types without their own case give an empty preview.
            default:
                return "";
        }
    }
}

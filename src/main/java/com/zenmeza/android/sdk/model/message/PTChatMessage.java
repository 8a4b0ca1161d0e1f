/*
 * Models a chat message that carries a typed body, built either from a server payload or by the
 * static factory methods. On the way in, parseMessageFromServer lets the superclass record the
 * common fields, then reads "bodyType" from the JSON body and hands the object to the matching
 * body class's parseBody. On the way out, a factory sets the body kind, the recipient (and for
 * some kinds the sender) and calls setBody, which keeps the typed body here and its string form in
 * the superclass. generateMessageInternal turns the fields plus the superclass's extended
 * attributes into a JSON string; generateMessage leaves the local listened flag out, while
 * toJsonObject keeps it. The belonging tag and listened flag live in those extended attributes,
 * and getChatID combines the belonging tag with the two parties.
 */
package com.zenmeza.android.sdk.model.message;

import android.util.Log;

import com.zenmeza.android.sdk.model.PTChat;
import com.zenmeza.android.sdk.model.msgbody.PTCommentMessageBody;
import com.zenmeza.android.sdk.model.msgbody.PTFavoriteMessageBody;
import com.zenmeza.android.sdk.model.msgbody.PTImageMessageBody;
import com.zenmeza.android.sdk.model.msgbody.PTLocationMessageBody;
import com.zenmeza.android.sdk.model.msgbody.PTMessageBody;
import com.zenmeza.android.sdk.model.msgbody.PTNormalFileMessageBody;
import com.zenmeza.android.sdk.model.msgbody.PTPeopleMessageBody;
import com.zenmeza.android.sdk.model.msgbody.PTRedPacketMessageBody;
import com.zenmeza.android.sdk.model.msgbody.PTSipAudioMessageBody;
import com.zenmeza.android.sdk.model.msgbody.PTSipVideoMessageBody;
import com.zenmeza.android.sdk.model.msgbody.PTTextMessageBody;
import com.zenmeza.android.sdk.model.msgbody.PTVideoMessageBody;
import com.zenmeza.android.sdk.model.msgbody.PTVoiceMessageBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PTChatMessage extends PTMessage {
    public static final String TAG = "PTChatMessage";
    private static final long serialVersionUID = 6819505479667799682L;

    public static final String KeyContactAvator = "avator";
    public static final String KeyContactID = "contact_id";
    public static final String KeyContactNickname = "nickname";
    public static final String KeyContactInviteReason = "reason";
    public static final String KeyContactInviteEvent = "event";
    public static final String ChatMessageSubjectContactInvite = "contact_invite";
    public static final String ChatMessageSubjectGroupEvent = "group_event";

    public static final String KeyGroupID = "group_id";
    public static final String KeyGroupName = "group_name";
    public static final String KeyGroupDescription = "description";
    public static final String KeyGroupOwner = "owner";
    public static final String KeyGroupAffiliationsCount = "affiliations_count";
    public static final String KeyGroupIsPublic = "is_public";
    public static final String KeyGroupAllowInvites = "allow_invites";
    public static final String KeyGroupMaxUsers = "max_users";
    public static final String KeyGroupMembersOnly = "members_only";
    public static final String KeyGroupIsMsgBlocked = "is_msg_blocked";
    public static final String KeyGroupLastModifiedTime = "last_modified_time";
    public static final String KeyGroupEvent = "event";
    public static final String KeyGroupEventReason = "reason";
    public static final String KeyGroupContact = "contact";

    /**
     * Extended-attribute keys for the belonging tag and the listened flag, read and written
     * through the superclass by setBelonging/getBelonging and setListened/isListened;
     * generateMessageInternal handles Key_Is_Listened specially.
     */
    public static final String Key_Belonging = "@#$Beloonging@#$";
    public static final String Key_Is_Listened = "@#$IsListened@#$";

    /**
     * Body kinds, each with the string it uses in a payload's "bodyType" field.
     * parseMessageFromServer compares against toString(), not name(), so RedPacket matches only
     * the wire string "RED_PACKET" and a payload saying "RedPacket" matches nothing.
     */
    public enum BodyType {
        TXT("TXT"),
        IMAGE("IMAGE"),
        VIDEO("VIDEO"),
        LOCATION("LOCATION"),
        VOICE("VOICE"),
        FILE("FILE"),
        SIP_AUDIO("SIP_AUDIO"),
        SIP_VIDEO("SIP_VIDEO"),
        PEOPLE("PEOPLE"),
        FAVORITE("FAVORITE"),
        RedPacket("RED_PACKET"),
        COMMENT("COMMENT");
        private String name = "";

        BodyType(String arg) {
            name = arg;
        }

        @Override
        public String toString() {
            // Every constant passes a literal, so the empty-string fallback only applies if null
            // were passed to the constructor.
            return name == null ? "" : name;
        }
    }

    public static final String KeyPushFrom = "%$#PushFrom";
    public static final String KeyPushServiceID = "%$#ServiceID";
    public static final String KeyPushStatus = "s";

    private PTMessageBody messageBody;
    private BodyType bodyType;
    /**
     * Decides the "type" value: getType returns "groupchat" when true and "chat" otherwise.
     */
    private boolean isGroup = false;//会话类型
    /**
     * Kept only on this object; generateMessageInternal does not write it into the JSON.
     */
    private boolean isRead = false;//业务标记

    public PTChatMessage() {
        super();
    }

    /**
     * The factories use this constructor so the body kind is set before setBody; parsing sets the
     * kind from the payload instead.
     */
    public PTChatMessage(BodyType bodyType) {
        super();
        this.bodyType = bodyType;
    }

    @Override
    public void parseMessageFromServer(String id, String to, Object body, String from, long time, Object isSend) {
        // The superclass records the id, addresses, time and direction first; the rest of this
        // method only adds the body kind and typed body.
        super.parseMessageFromServer(id, to, body, from, time, isSend);
        JSONObject jsonData = null;
        // A String body is tokenized. A parse failure is printed and leaves jsonData null, and so
        // does a body of any other type; either way bodyType and messageBody keep the values they
        // already had.
        if (body instanceof String) {
            JSONTokener jsonParser = new JSONTokener((String) body);
            try {
                jsonData = (JSONObject) jsonParser.nextValue();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (body instanceof JSONObject) {
            jsonData = (JSONObject) body;
        }
        if (jsonData != null) {
            try {
                // A missing "bodyType" key throws JSONException, which is caught below, so the
                // message keeps its previous kind and body; an unrecognized value matches no
                // branch and has the same effect. Each branch sets the kind before its parseBody
                // runs, so if parseBody throws, the new kind is already set while messageBody
                // keeps its old value. For example, "IMAGE" sets IMAGE and then calls
                // PTImageMessageBody.parseBody on the same object.
                String typeName = jsonData.getString("bodyType");
                if (typeName.equals(BodyType.TXT.toString())) {
                    setBodyType(BodyType.TXT);
                    messageBody = PTTextMessageBody.parseBody(jsonData);
                } else if (typeName.equals(BodyType.IMAGE.toString())) {
                    setBodyType(BodyType.IMAGE);
                    messageBody = PTImageMessageBody.parseBody(jsonData);
                } else if (typeName.equals(BodyType.VIDEO.toString())) {
                    setBodyType(BodyType.VIDEO);
                    messageBody = PTVideoMessageBody.parseBody(jsonData);
                } else if (typeName.equals(BodyType.LOCATION.toString())) {
                    setBodyType(BodyType.LOCATION);
                    messageBody = PTLocationMessageBody.parseBody(jsonData);
                } else if (typeName.equals(BodyType.VOICE.toString())) {
                    setBodyType(BodyType.VOICE);
                    messageBody = PTVoiceMessageBody.parseBody(jsonData);
                } else if (typeName.equals(BodyType.FILE.toString())) {
                    setBodyType(BodyType.FILE);
                    messageBody = PTNormalFileMessageBody.parseBody(jsonData);
                } else if (typeName.equals(BodyType.SIP_AUDIO.toString())) {
                    setBodyType(BodyType.SIP_AUDIO);
                    messageBody = PTSipAudioMessageBody.parseBody(jsonData);
                } else if (typeName.equals(BodyType.SIP_VIDEO.toString())) {
                    setBodyType(BodyType.SIP_VIDEO);
                    messageBody = PTSipVideoMessageBody.parseBody(jsonData);
                } else if (typeName.equals(BodyType.PEOPLE.toString())) {
                    setBodyType(BodyType.PEOPLE);
                    messageBody = PTPeopleMessageBody.parseBody(jsonData);
                } else if (typeName.equals(BodyType.FAVORITE.toString())) {
                    setBodyType(BodyType.FAVORITE);
                    messageBody = PTFavoriteMessageBody.parseBody(jsonData);
                } else if (typeName.equals(BodyType.COMMENT.toString())) {
                    setBodyType(BodyType.COMMENT);
                    messageBody = PTCommentMessageBody.parseBody(jsonData);
                } else if(typeName.equals(BodyType.RedPacket.toString())){
                    setBodyType(BodyType.RedPacket);
                    messageBody = PTRedPacketMessageBody.parseBody(jsonData);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getType() {
        // generateMessageInternal writes this as the "type" field, so a group message generated
        // before setGroup(true) goes out as "chat".
        return isGroup() ? "groupchat" : "chat";
    }

    public BodyType getBodyType() {
        return bodyType;
    }

    public void setBodyType(BodyType bodyType) {
        this.bodyType = bodyType;
    }

    @Override
    public PTMessageBody getBody() {
        return messageBody;
    }

    public void setBody(PTMessageBody body) {
        // Keeps the typed body here and its toString() in the superclass so both views change
        // together. body must be non-null, because toString() is called on it.
        messageBody = body;
        super.setBody(messageBody.toString());
    }

    //会话类型
    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }

    //业务标识是否已读
    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        this.isRead = read;
    }

    public void setBelonging(String belonging) {
        // A null argument removes the attribute instead of storing a null value.
        if (belonging != null) {
            addExtendAttribute(Key_Belonging, belonging);
        } else {
            removeExtendAttribute(Key_Belonging);
        }
    }

    public String getBelonging() {
        return getExtendStringAttribute(Key_Belonging);
    }

    public void setListened(boolean isListened) {
        addExtendAttribute(Key_Is_Listened, isListened);
    }

    public Boolean isListened() {
        return getExtendBooleanAttribute(Key_Is_Listened);
    }

    /**
     * Orders the two parties by direction so both sides of one conversation yield the same pair.
     * When A sends to B, the message is not received, so it passes to=A, from=B. When B's reply is
     * received by A, it passes to=A, from=B as well. The belonging value, which may be null, goes
     * in as the third argument.
     */
    public String getChatID() {
        String belonging = getBelonging();
        String from,to;
        if(isReceived()){
            from = getFrom();
            to = getTo();
        }
        else {
            from = getTo();
            to = getFrom();
        }
        return PTChat.buildChatID(to,from,belonging);
    }

    @Override
    public String generateMessage() {
        // The outgoing form drops the listened flag; toJsonObject keeps it.
        return generateMessageInternal(true);
    }

    /**
     * Adds each of id, data, type, from, to, body and subject only when it is non-null. Each put
     * has its own try, so one failure does not stop the rest. The extended attributes are appended
     * last. "body" receives the typed PTMessageBody from the overridden getBody, not the
     * superclass string.
     */
    public String generateMessageInternal(boolean removeListenAttr) {
        JSONObject jsonObject = new JSONObject();
        if (getMessageID() != null) {
            try {
                jsonObject.put("id", getMessageID());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        if (getData() != null) {
            try {
                jsonObject.put("data", getData());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        if (getType() != null) {
            try {
                jsonObject.put("type", getType());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (getFrom() != null) {
            try {
                jsonObject.put("from", getFrom());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        if (getTo() != null) {
            try {
                jsonObject.put("to", getTo());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        if (getBody() != null) {
            try {
                jsonObject.put("body", getBody());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (getSubject() != null) {
            try {
                jsonObject.put("subject", getSubject());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (removeListenAttr) {
            // leave the listened flag out of the generated message, then restore it
            boolean listenAttrExist = hasExtendAttribute(Key_Is_Listened);
            boolean isListened = false;
            if (listenAttrExist) {
                isListened = isListened();
                removeExtendAttribute(Key_Is_Listened);
            }
            generateExtendAttributes(jsonObject);
            if (listenAttrExist) {
                setListened(isListened);
            }
        } else {
            generateExtendAttributes(jsonObject);
        }
        // Every generated message is logged at error level.
        Log.e(TAG, "generateMessage=" + jsonObject.toString());
        return jsonObject.toString();
    }


    /**
     * The message as JSON, local attributes (the listened flag) included.
     */
    public JSONObject toJsonObject() {
        try {
            // Reparses the string built with the listened flag kept. A parse failure yields an
            // empty object rather than null.
            return new JSONObject(generateMessageInternal(false));
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    @Override
    public String toString() {
        return "PTChatMessage [messageBody=" + messageBody + ", bodyType=" + bodyType + ", isGroup=" + isGroup + ", isRead=" + isRead + ", getType()=" + getType() + ", getBody()=" + getBody()
                + ", getMessageID()=" + getMessageID() + ", getFrom()=" + getFrom() + ", getTime()=" + getTime() + ", isReceived()=" + isReceived() + ", getTo()=" + getTo() + ", getSubject()="
                + getSubject() + ", getStatus()=" + getStatus() + ", getExtString()=" + getExtString() + "]\n";
    }

    /**
     * Each factory sets the kind through the constructor, then the recipient, then the body
     * through setBody. The text, image, location, file, video and voice factories leave the sender
     * unset; the remaining factories set it from fromID.
     */
    public static PTChatMessage createTextMessage(String toID, String message) {
        PTChatMessage msg = new PTChatMessage(BodyType.TXT);
        msg.setTo(toID);
        PTTextMessageBody txtBody = new PTTextMessageBody();
        txtBody.setMessage(message);
        msg.setBody(txtBody);
        return msg;
    }

    public static PTChatMessage createImageMessage(String toID, String fileName, int width, int height, String localPath, String remotePath, String readsecret, boolean sendOriginalImage, String thumbnailReadsecret,
                                                   String thumbnailUrl) {
        PTChatMessage msg = new PTChatMessage(BodyType.IMAGE);
        msg.setTo(toID);
        PTImageMessageBody body = new PTImageMessageBody();
        body.setFileName(fileName);
        body.setHeight(height);
        body.setWidth(width);
        body.setLocalUrl(localPath);
        body.setRemoteUrl(remotePath);
        body.setSecret(readsecret);
        body.setSendOriginalImage(sendOriginalImage);
        body.setThumbnailSecret(thumbnailReadsecret);
        body.setThumbnailUrl(thumbnailUrl);
        msg.setBody(body);
        return msg;
    }

    public static PTChatMessage createLocationMessage(String toID, String address, double latitude, double longitude) {
        PTChatMessage msg = new PTChatMessage(BodyType.LOCATION);
        msg.setTo(toID);
        PTLocationMessageBody body = new PTLocationMessageBody();
        body.setAddress(address);
        body.setLatitude(latitude);
        body.setLongitude(longitude);
        msg.setBody(body);
        return msg;
    }

    public static PTChatMessage createFileMessage(String toID, String fileName, long fileSize, String localPath, String remotePath, String readsecret) {
        PTChatMessage msg = new PTChatMessage(BodyType.FILE);
        msg.setTo(toID);
        PTNormalFileMessageBody body = new PTNormalFileMessageBody();
        body.setFileName(fileName);
        body.setFileSize(fileSize);
        body.setLocalUrl(localPath);
        body.setRemoteUrl(remotePath);
        body.setSecret(readsecret);
        msg.setBody(body);
        return msg;
    }

    public static PTChatMessage createVideoMessage(String toID, String fileName, long fileDuration, String localPath, String remotePath, String readsecret, int second, String thumbnailPath,
                                                   String thumbnailReadsecret, String thumbnailUrl) {
        PTChatMessage msg = new PTChatMessage(BodyType.VIDEO);
        msg.setTo(toID);
        PTVideoMessageBody body = new PTVideoMessageBody();
        body.setFileName(fileName);
        body.setLocalUrl(localPath);
        body.setRemoteUrl(remotePath);
        body.setSecret(readsecret);
        // The fileDuration parameter is stored through setFile_length, and second through
        // setLength.
        body.setFile_length(fileDuration);
        body.setLength(second);
        body.setLocalThumb(thumbnailPath);
        body.setThumbnailSecret(thumbnailReadsecret);
        body.setThumbnailUrl(thumbnailUrl);
        msg.setBody(body);
        return msg;
    }

    public static PTChatMessage createVoiceMessage(String toID, String fileName, String localPath, String remotePath, String readsecret, int second) {
        PTChatMessage msg = new PTChatMessage(BodyType.VOICE);
        msg.setTo(toID);
        PTVoiceMessageBody body = new PTVoiceMessageBody();
        body.setFileName(fileName);
        body.setLocalUrl(localPath);
        body.setRemoteUrl(remotePath);
        body.setSecret(readsecret);
        body.setLength(second);
        msg.setBody(body);
        return msg;
    }

    public static PTChatMessage createSipAudioMessage(String fromID, String toID, boolean isIniciator, long duration, String reason) {
        PTChatMessage msg = new PTChatMessage(BodyType.SIP_AUDIO);
        msg.setTo(toID);
        msg.setFrom(fromID);
        PTSipAudioMessageBody body = new PTSipAudioMessageBody(duration, isIniciator, reason);
        msg.setBody(body);
        return msg;
    }

    public static PTChatMessage createSipVideoMessage(String fromID, String toID, boolean isIniciator, long duration, String reason) {
        PTChatMessage msg = new PTChatMessage(BodyType.SIP_VIDEO);
        msg.setTo(toID);
        msg.setFrom(fromID);
        PTSipVideoMessageBody body = new PTSipVideoMessageBody(duration, isIniciator, reason);
        msg.setBody(body);
        return msg;
    }

    public static PTChatMessage createCommentMessage(String fromID, String toID, String content) {
        PTChatMessage msg = new PTChatMessage(BodyType.COMMENT);
        msg.setTo(toID);
        msg.setFrom(fromID);
        PTCommentMessageBody body = new PTCommentMessageBody(content);
        msg.setBody(body);
        return msg;
    }

    public static PTChatMessage createFavoriteMessage(String fromID, String toID, String title, String time, String name, String thumbnail, String url) {
        PTChatMessage msg = new PTChatMessage(BodyType.FAVORITE);
        msg.setTo(toID);
        msg.setFrom(fromID);
        PTFavoriteMessageBody body = new PTFavoriteMessageBody(title, time, name, thumbnail, url);
        msg.setBody(body);
        return msg;
    }

    public static PTChatMessage createPeopleMessage(String fromID, String toID, String id, String name, String icon, String iphone, String email, String remark) {
        PTChatMessage msg = new PTChatMessage(BodyType.PEOPLE);
        msg.setTo(toID);
        msg.setFrom(fromID);
        PTPeopleMessageBody body = new PTPeopleMessageBody(id, name, icon, iphone, email, remark);
        msg.setBody(body);
        return msg;
    }

    /**
     * Uses BodyType.RedPacket, whose wire string "RED_PACKET" is the value parseMessageFromServer
     * matches when the message comes back in.
     */
    public static PTChatMessage createRedPacketMessage(String fromID, String toID,double amount,boolean isRandom,String greetings){
        PTChatMessage msg = new PTChatMessage(BodyType.RedPacket);
        msg.setTo(toID);
        msg.setFrom(fromID);
        PTRedPacketMessageBody redPacketMessageBody = new PTRedPacketMessageBody(amount,isRandom,greetings);
        msg.setBody(redPacketMessageBody);
        return msg;
    }

}

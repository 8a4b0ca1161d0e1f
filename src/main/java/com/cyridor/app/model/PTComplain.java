/*
 * Builds and saves a complaint. Callers fill fields through setters; save copies them into a fresh
 * document, turns the message list into a JSON array and reports success through SaveCallback. id
 * stays null until a save succeeds.
 */
package com.cyridor.app.model;

import android.util.Log;

import com.cyridor.app.TimeApplication;
import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.json.JsonArray;

import java.util.List;

/**
 * 投诉，每次提交都是 complain 集合里的一份新文档：uid 投诉人，oid 被投诉人，b 所属订单或会话，
 * r 原因，d 描述，img 图片地址，msgs 附带的聊天记录，ts 时间。保存后 id 为新文档的 id。
 */
public class PTComplain {
    private static final String Tag = "PTComplain";
    private static final String collection = "complain";

    private String id;
    private String userID;
    private String oppositeID;
    private String belonging;
    private String reason;
    private String description;
    private String imageUrl;
    /**
     * Held as passed in, so later changes to the caller's list show up in the next save.
     */
    private List<String> messageList;
    private long timestamp;

    public interface SaveCallback {
        void onResult(boolean result);
    }

    public String getId() {
        return id;
    }

    /** 投诉人，同 setUserID；getId 是保存后的文档 id。 */
    public void setId(String id) {
        this.userID = id;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getOppositeID() {
        return oppositeID;
    }

    public void setOppositeID(String oppositeID) {
        this.oppositeID = oppositeID;
    }

    /** 被投诉的好友，同 setOppositeID。 */
    public void setFriendId(String friendId) {
        this.oppositeID = friendId;
    }

    public String getBelonging() {
        return belonging;
    }

    public void setBelonging(String belonging) {
        this.belonging = belonging;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /** 投诉图片，同 setImageUrl。 */
    public void setImage(String image) {
        this.imageUrl = image;
    }

    public void setMessageList(List<String> messageList) {
        this.messageList = messageList;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Nothing is validated here; a null uid, oid, b, img or msgs is simply left out of the
     * document.
     */
    public void save(final SaveCallback callback) {
        HubDocument doc = new HubDocument(collection);
        if (userID != null) {
            doc.put("uid", userID);
        }
        if (oppositeID != null) {
            doc.put("oid", oppositeID);
        }
        if (belonging != null) {
            doc.put("b", belonging);
        }
        // Reason and description are always written, with null stored as an empty string, unlike
        // the optional keys around them.
        doc.put("r", reason == null ? "" : reason);
        doc.put("d", description == null ? "" : description);
        if (imageUrl != null) {
            doc.put("img", imageUrl);
        }
        if (messageList != null) {
            // Messages keep their list order; an empty list still writes an empty msgs array.
            JsonArray msgs = new JsonArray();
            for (String msg : messageList) {
                msgs.add(msg);
            }
            doc.put("msgs", msgs);
        }
        // ts is always written, so an object whose timestamp was never set saves 0.
        doc.put("ts", timestamp);
        doc.save(new HubHandler<HubDocument>() {
            @Override
            public void handle(HubResult<HubDocument> res) {
                // id is only replaced on success; the callback runs on both paths with the success
                // flag.
                if (res.isSuccess()) {
                    id = res.value().getId();
                } else {
                    Log.e(Tag, "save Error", res.error());
                    TimeApplication.handleHubException(res.error());
                }
                if (callback != null) {
                    callback.onResult(res.isSuccess());
                }
            }
        });
    }
}

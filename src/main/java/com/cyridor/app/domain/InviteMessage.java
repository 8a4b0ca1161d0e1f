/*
 * Mutable holder for one invitation row, filled by InviteMessgeDao from the new_friends_msgs
 * table, with one getter and one setter per field.
 */
package com.cyridor.app.domain;

/**
 * 一条好友邀请：来自谁、时间、附言和处理状态。
 */
public class InviteMessage {
    /**
     * Row id taken from the table's autoincrement column.
     */
    private int id;
    private String from;
    private long time;
    private String reason;
    /**
     * Int status code, returned exactly as set; 0 until set.
     */
    private int status;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}

/*
 * Mutable holder for one sys_msg row without its id: type, state, time, fee, inOut, pid and score,
 * each set one by one in SysMsgDAO.getAllMessages.
 */
package com.cyridor.app.db;

/**
 * 本地保存的一条系统消息（sys_msg 表的一行），type 的含义见 SystemMsgListBean。
 */
public class SystemMessageInfo {
    private int type;
    private String state;
    private long time;
    /**
     * A double, matching the table's REAL fee column.
     */
    private double fee;
    private String inOut;
    private String pid;
    /**
     * Kept as a String because the table stores it in a TEXT column, so any numeric use needs
     * parsing by the caller.
     */
    private String score;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public double getFee() {
        return fee;
    }

    public void setFee(double fee) {
        this.fee = fee;
    }

    public String getInOut() {
        return inOut;
    }

    public void setInOut(String inOut) {
        this.inOut = inOut;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }
}

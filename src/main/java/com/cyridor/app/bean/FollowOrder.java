/*
 * Plain data holder for one task posted by a followed user: identifiers, poster, text, media
 * links, status codes, times and an amount. Each field has a getter and a setter with no logic
 * between them.
 */
package com.cyridor.app.bean;

import java.util.List;

/**
 * 关注的人发布的任务，本地保存在 follow_order 表（FollowOrderDao），在首页推送列表显示。
 */
public class FollowOrder {
    /**
     * Task id, the value the local follow_order table keeps unique.
     */
    private String tid;
    private String uid;
    private String userName;
    private String taskName;
    private String detail;
    private String address;
    private String logoUrl;
    /**
     * The list is stored and returned by reference, so changes a caller makes through getImgList
     * show up in this object.
     */
    private List<String> imgList;
    private String videoUrl;
    private String videoImgUrl;
    private String voiceUrl;
    /**
     * A double, so fractional lengths are kept; it reads 0 until set.
     */
    private double voiceLength;
    /**
     * The int codes status, online, orderType, taskType and tagType all default to 0 when never
     * set, so a 0 read back may mean unset.
     */
    private int status;
    private int online;
    private int orderType;
    private int taskType;
    private int tagType;
    /**
     * Both times are longs with no unit conversion here; they are returned exactly as set.
     */
    private long orderCreateTime;
    private long orderDeadLine;
    /**
     * Amount as a double, so sums built from it carry binary rounding; for example, 0.1 + 0.2
     * gives 0.30000000000000004.
     */
    private double sumDmoney;

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public List<String> getImgList() {
        return imgList;
    }

    public void setImgList(List<String> imgList) {
        this.imgList = imgList;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getVideoImgUrl() {
        return videoImgUrl;
    }

    public void setVideoImgUrl(String videoImgUrl) {
        this.videoImgUrl = videoImgUrl;
    }

    public String getVoiceUrl() {
        return voiceUrl;
    }

    public void setVoiceUrl(String voiceUrl) {
        this.voiceUrl = voiceUrl;
    }

    public double getVoiceLength() {
        return voiceLength;
    }

    public void setVoiceLength(double voiceLength) {
        this.voiceLength = voiceLength;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getOnline() {
        return online;
    }

    public void setOnline(int online) {
        this.online = online;
    }

    public int getOrderType() {
        return orderType;
    }

    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }

    public int getTaskType() {
        return taskType;
    }

    public void setTaskType(int taskType) {
        this.taskType = taskType;
    }

    public int getTagType() {
        return tagType;
    }

    public void setTagType(int tagType) {
        this.tagType = tagType;
    }

    public long getOrderCreateTime() {
        return orderCreateTime;
    }

    public void setOrderCreateTime(long orderCreateTime) {
        this.orderCreateTime = orderCreateTime;
    }

    public long getOrderDeadLine() {
        return orderDeadLine;
    }

    public void setOrderDeadLine(long orderDeadLine) {
        this.orderDeadLine = orderDeadLine;
    }

    public double getSumDmoney() {
        return sumDmoney;
    }

    public void setSumDmoney(double sumDmoney) {
        this.sumDmoney = sumDmoney;
    }
}

/*
 * Plain contact record holding an id, name, job, image, relation code and gender, read and written
 * only through getters and setters.
 */
package com.cyridor.app.bean;

/**
 * 联系人：relation 1 我关注的人，2 关注我的人，3 好友
 */
public class Contacter {
    private String userId;
    private String userName;
    private String userJob;
    private String userImg;
    /**
     * Defaults to 0, which is none of the codes 1 to 3 listed above, until setRelation is called.
     */
    private int relation;
    /**
     * Kept as a raw int and returned exactly as set.
     */
    private int gender;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserJob() {
        return userJob;
    }

    public void setUserJob(String userJob) {
        this.userJob = userJob;
    }

    public String getUserImg() {
        return userImg;
    }

    public void setUserImg(String userImg) {
        this.userImg = userImg;
    }

    public int getRelation() {
        return relation;
    }

    public void setRelation(int relation) {
        this.relation = relation;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }
}

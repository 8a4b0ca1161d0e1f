/*
 * Plain mutable holder for one friend entry shown in a list, pairing display data with the name's
 * pinyin forms, a sort position and a distance. Every accessor stores or returns its field with no
 * checks, so null strings and any numbers pass through unchanged.
 */
package com.cyridor.app.fx.others;

import com.cyridor.app.model.PTProfile;

public class FriendBean {

    private String avator;      //头像
    private String Name;       //名字（显示）
    private String PinYin;
    private String FirstPinYin;
    private String username;
    private String jobTitle;//职位
    /**
     * Read through isfollow() and written through setIsfollow(). It is false until set.
     */
    private boolean isfollow;
    /**
     * Defaults to 0, so entries that were never given a position all share the value 0.
     */
    private int position; //排序位置
    private int relationType;
    /**
     * Defaults to 0.0 when never set. This class fixes no unit for it.
     */
    private double distance;
    /**
     * This is the only field that toString leaves out, so logged output never shows the profile.
     */
    private PTProfile timeProfle;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getAvator() {
        return avator;
    }

    public void setAvator(String avator) {
        this.avator = avator;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getPinYin() {
        return PinYin;
    }

    public void setPinYin(String pinYin) {
        PinYin = pinYin;
    }

    public String getFirstPinYin() {
        return FirstPinYin;
    }

    public void setFirstPinYin(String firstPinYin) {
        FirstPinYin = firstPinYin;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isfollow() {
        return isfollow;
    }

    public void setIsfollow(boolean isfollow) {
        this.isfollow = isfollow;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public int getRelationType() {
        return relationType;
    }

    public void setRelationType(int relationType) {
        this.relationType = relationType;
    }

    public PTProfile getTimeProfle() {
        return timeProfle;
    }

    public void setTimeProfle(PTProfile timeProfle) {
        this.timeProfle = timeProfle;
    }

    @Override
    public String toString() {
        // Built by plain string concatenation, so an unset string field prints as the text null
        // inside its quotes, e.g. avator='null'.
        return "FriendBean{" +
                "avator='" + avator + '\'' +
                ", Name='" + Name + '\'' +
                ", PinYin='" + PinYin + '\'' +
                ", FirstPinYin='" + FirstPinYin + '\'' +
                ", username='" + username + '\'' +
                ", jobTitle='" + jobTitle + '\'' +
                ", isfollow=" + isfollow +
                ", position=" + position +
                ", relationType=" + relationType +
                ", distance=" + distance +
                '}';
    }
}

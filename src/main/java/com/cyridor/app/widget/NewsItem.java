/*
 * Holds one row of the message list. Every field except the unread-count visibility flag is set
 * once in the constructor and only read afterwards.
 */
package com.cyridor.app.widget;

/**
 * 消息列表的一行：头像、标题、时间、消息内容、未读数，以及未读数是否显示。
 */
public class NewsItem {

    private String portrait;
    private String title;
    private String timenum;
    private String message;
    private int messageNumber;
    /**
     * Starts false because the constructor does not set it; only setIsVisibility changes it.
     */
    private boolean isVisibility;

    public NewsItem(String portrait, String title, String timenum, String message, int messageNumber) {
        this.portrait = portrait;
        this.title = title;
        this.timenum = timenum;
        this.message = message;
        this.messageNumber = messageNumber;
    }

    public String getPortrait() {
        return portrait;
    }

    public String getTitle() {
        return title;
    }

    public String getTimenum() {
        return timenum;
    }

    public String getMessage() {
        return message;
    }

    public int getMessageNumber() {
        return messageNumber;
    }

    public boolean isVisibility() {
        return isVisibility;
    }

    public void setIsVisibility(boolean isVisibility) {
        this.isVisibility = isVisibility;
    }
}

/*
 * Holds only an unread-message count, 0 until set, with no bounds check.
 */
package com.cyridor.app.domain;

/**
 * 内存联系人列表中的一项，带未读消息数。
 */
public class User {
    private int unreadMsgCount;

    public int getUnreadMsgCount() {
        return unreadMsgCount;
    }

    public void setUnreadMsgCount(int unreadMsgCount) {
        this.unreadMsgCount = unreadMsgCount;
    }
}

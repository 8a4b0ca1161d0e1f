/*
 * Serializable holder for one second-level tag with two string ids, a name and two int positions,
 * filled and read only through accessors.
 */
package com.cyridor.app.bean;

import java.io.Serializable;

/**
 * 二级服务标签：id 标签 id，name 标签名，_id 已建服务的文档 id，head/child 在标签列表中的组和位置。
 */
public class SecondTag implements Serializable {
    private String id;
    private String name;
    private String _id;
    /**
     * Both positions default to 0, which is also a valid first index, so an unset position looks
     * the same as the first one.
     */
    private int head;
    private int child;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public int getHead() {
        return head;
    }

    public void setHead(int head) {
        this.head = head;
    }

    public void setChild(int child) {
        this.child = child;
    }
}

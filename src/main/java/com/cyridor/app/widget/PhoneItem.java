/*
 * One call-log row. Its phone, name, portrait and time strings are set once in the constructor and
 * only read afterwards.
 */
package com.cyridor.app.widget;

/**
 * 通话记录的一行：号码、名字、头像、时间。
 */
public class PhoneItem {

    private String phone;
    private String name;
    private String portrait;
    private String times;

    public PhoneItem(String phone, String name, String portrait, String times) {
        this.phone = phone;
        this.name = name;
        this.portrait = portrait;
        this.times = times;
    }

    public String getPhone() {
        return phone;
    }

    public String getName() {
        return name;
    }

    public String getPortrait() {
        return portrait;
    }

    public String getTimes() {
        return times;
    }
}

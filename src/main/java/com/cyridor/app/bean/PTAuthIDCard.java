/*
 * Serializable holder for an ID-card verification: name, ID number and an int review status, with
 * getters, setters and a toString that prints all three.
 */
package com.cyridor.app.bean;

import java.io.Serializable;

/**
 * 实名认证的身份证信息：姓名、身份证号和审核状态（存为 n、idn 和 s）。
 */
public class PTAuthIDCard implements Serializable {
    private String name;
    private String IDNumber;
    /**
     * Defaults to 0 until set; its values are not interpreted in this class.
     */
    private int status;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIDNumber() {
        return IDNumber;
    }

    public void setIDNumber(String IDNumber) {
        this.IDNumber = IDNumber;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "PTAuthIDCard{name='" + name + "', IDNumber='" + IDNumber + "', status=" + status + "}";
    }
}

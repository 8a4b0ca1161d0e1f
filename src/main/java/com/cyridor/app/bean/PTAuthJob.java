/*
 * Serializable holder for a job verification: company name, job title and int review status, with
 * getters, setters and a toString of all three fields.
 */
package com.cyridor.app.bean;

import java.io.Serializable;

/**
 * 职位认证信息：公司名、职位和审核状态（存为 n、jt 和 s）。
 */
public class PTAuthJob implements Serializable {
    private String name;
    private String jobTitle;
    /**
     * Defaults to 0 until set; the class never checks it.
     */
    private int status;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "PTAuthJob{name='" + name + "', jobTitle='" + jobTitle + "', status=" + status + "}";
    }
}

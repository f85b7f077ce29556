/*
 * Carries one SIM entry out as its id, telephone number, mail address and remarks. It has only
 * getters and setters and no JSON rules, so null strings are written as null.
 */
package com.cybozu.remote.client.system.bean;

/**
 * SIM
 */
public class SimOutputBean {

    private long id;

    private String tel;

    private String mailAddress;

    private String remarks;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getMailAddress() {
        return mailAddress;
    }

    public void setMailAddress(String mailAddress) {
        this.mailAddress = mailAddress;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}

/*
 * Input for updating a mail address and remarks, each limited to 1000 characters with message key
 * length_over_1000.
 */
package com.cybozu.remote.client.system.bean;

import jakarta.validation.constraints.Size;

public class MobileSimUpdateInputBean {

    /**
     * Size skips null and counts String length, so a 1001-character value fails; the address
     * format itself is not checked.
     */
    @Size(max = 1000, message = "length_over_1000")
    private String mailAddress;

    @Size(max = 1000, message = "length_over_1000")
    private String remarks;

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

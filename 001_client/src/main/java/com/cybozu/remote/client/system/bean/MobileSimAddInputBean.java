/*
 * Request to add a SIM.
 */
package com.cybozu.remote.client.system.bean;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

/**
 * 追加するSIM
 */
public class MobileSimAddInputBean {

    /**
     * tel must be non-empty, at most 1000 characters long and made only of ASCII letters and
     * digits. The pattern's * would accept empty text, so NotEmpty is the check that rejects it;
     * "abc-1", for example, fails with "invalid".
     */
    @NotEmpty(message = "required")
    @Size(max = 1000, message = "length_over_1000")
    @Pattern(regexp = "[0-9a-zA-Z]*", message = "invalid")
    private String tel;

    /**
     * Optional: a null value passes Size, so only text longer than 1000 characters fails.
     */
    @Size(max = 1000, message = "length_over_1000")
    private String mailAddress;

    @Size(max = 1000, message = "length_over_1000")
    private String remarks;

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

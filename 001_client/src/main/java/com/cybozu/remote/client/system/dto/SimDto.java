/*
 * Describes a SIM by its BigDecimal ID, phone number, mail address and remarks; every field is
 * null until set, and setters store values as given.
 */
package com.cybozu.remote.client.system.dto;

import java.math.BigDecimal;

/**
 * SIMの情報
 */
public class SimDto {
    private BigDecimal id;
    /**
     * tel and mailAddress also appear on MobileDeviceDto.
     */
    private String tel;
    private String mailAddress;
    private String remarks;

    public BigDecimal getId() {
        return id;
    }

    public void setId(BigDecimal id) {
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

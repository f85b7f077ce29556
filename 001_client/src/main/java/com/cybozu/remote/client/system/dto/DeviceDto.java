/*
 * Holds one device a user has: its numeric ID, phone number and model name, with setters storing
 * values as given.
 */
package com.cybozu.remote.client.system.dto;

import java.math.BigDecimal;

/**
 * ユーザーが利用する端末の情報
 */
public class DeviceDto {
    /**
     * BigDecimal, the same ID type that MobileDeviceDto and SimCheckSettingDto use.
     */
    private BigDecimal deviceId;
    private String tel;
    private String modelName;

    public BigDecimal getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(BigDecimal deviceId) {
        this.deviceId = deviceId;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }
}

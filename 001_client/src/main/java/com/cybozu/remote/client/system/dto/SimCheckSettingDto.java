/*
 * Holds a device's SIM check setting: the device ID, the allowUnknown flag, and a start and end
 * time.
 */
package com.cybozu.remote.client.system.dto;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * 端末のSIMチェック設定
 */
public class SimCheckSettingDto {
    private BigDecimal deviceId;
    /**
     * Primitive, so it reads as false until set.
     */
    private boolean allowUnknown;
    private LocalDateTime start;
    /**
     * start and end are stored as given, with no check that start comes before end.
     */
    private LocalDateTime end;

    public BigDecimal getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(BigDecimal deviceId) {
        this.deviceId = deviceId;
    }

    public boolean isAllowUnknown() {
        return allowUnknown;
    }

    public void setAllowUnknown(boolean allowUnknown) {
        this.allowUnknown = allowUnknown;
    }

    public LocalDateTime getStart() {
        return start;
    }

    public void setStart(LocalDateTime start) {
        this.start = start;
    }

    public LocalDateTime getEnd() {
        return end;
    }

    public void setEnd(LocalDateTime end) {
        this.end = end;
    }
}

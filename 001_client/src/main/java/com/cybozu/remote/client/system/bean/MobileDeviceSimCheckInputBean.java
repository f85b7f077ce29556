/*
 * Holds SIM check settings for a mobile device: whether unknown results are allowed and a nested
 * duration.
 */
package com.cybozu.remote.client.system.bean;

import jakarta.validation.Valid;

public class MobileDeviceSimCheckInputBean {

    private boolean allowUnknown;

    @Valid
    private SimCheckDurationInputBean duration;

    public boolean isAllowUnknown() {
        return allowUnknown;
    }

    public void setAllowUnknown(boolean allowUnknown) {
        this.allowUnknown = allowUnknown;
    }

    public SimCheckDurationInputBean getDuration() {
        return duration;
    }

    public void setDuration(SimCheckDurationInputBean duration) {
        this.duration = duration;
    }

}

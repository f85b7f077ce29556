/*
 * Carries the Long IDs of the mobile devices for a bulk operation. Validation rejects a null list
 * with the message key "required".
 */
package com.cybozu.remote.client.system.bean;

import jakarta.validation.constraints.NotNull;

import java.util.List;

/**
 * モバイル端末の一括操作対象
 */
public class MobileDeviceDeleteInputBean {

    @NotNull(message = "required")
    private List<Long> ids;

    public List<Long> getIds() {
        return ids;
    }

    public void setIds(List<Long> ids) {
        this.ids = ids;
    }
}

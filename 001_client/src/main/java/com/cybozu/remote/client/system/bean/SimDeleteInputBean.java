/*
 * Holds the ids of SIM entries to delete; the list must be present, but an empty list passes
 * validation.
 */
package com.cybozu.remote.client.system.bean;

import jakarta.validation.constraints.NotNull;

import java.util.List;

/**
 * 削除するSIM
 */
public class SimDeleteInputBean {

    @NotNull(message = "required")
    private List<Long> ids;

    public List<Long> getIds() {
        return ids;
    }

    public void setIds(List<Long> ids) {
        this.ids = ids;
    }
}

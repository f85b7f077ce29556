/*
 * Holds the ids of the products to show on the remote portal; the list must be present but may be
 * empty.
 */
package com.cybozu.remote.client.system.bean;

import jakarta.validation.constraints.NotNull;

import java.util.List;

/**
 * リモートポータルに表示する製品
 */
public class RemotePortalProductsUpdateInputBean {

    @NotNull(message = "required")
    private List<Long> ids;

    public List<Long> getIds() {
        return ids;
    }

    public void setIds(List<Long> ids) {
        this.ids = ids;
    }
}

/*
 * Request body carrying certificate IDs. Validation rejects a missing list with the message
 * "required", but an empty list passes.
 */
package com.cybozu.remote.client.system.bean;

import jakarta.validation.constraints.NotNull;

import java.util.List;

/**
 * 製品にアクセスできる個人証明書の更新情報
 */
public class AccessibleCertificatesUpdateInputBean {

    @NotNull(message = "required")
    private List<Long> ids;

    public List<Long> getIds() {
        return ids;
    }

    public void setIds(List<Long> ids) {
        this.ids = ids;
    }
}

/*
 * Holds the string ids of users to add; the list must be present but may be empty.
 */
package com.cybozu.remote.client.system.bean;

import jakarta.validation.constraints.NotNull;

import java.util.List;

/**
 * 追加するユーザー
 */
public class UserAddInputBean {

    @NotNull(message = "required")
    private List<String> ids;

    public List<String> getIds() {
        return ids;
    }

    public void setIds(List<String> ids) {
        this.ids = ids;
    }
}

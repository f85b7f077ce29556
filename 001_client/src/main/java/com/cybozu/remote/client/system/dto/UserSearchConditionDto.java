/*
 * Bundles the criteria for searching product users: a sort direction flag, an optional group
 * identifier and a free-text query.
 */
package com.cybozu.remote.client.system.dto;

/**
 * 製品ユーザーの検索条件
 */
public class UserSearchConditionDto {
    /**
     * Primitive, so an unset value is false, which means the order is not descending.
     */
    private boolean desc;
    private String groupId;
    private String query;

    public boolean isDesc() {
        return desc;
    }

    public void setDesc(boolean desc) {
        this.desc = desc;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}

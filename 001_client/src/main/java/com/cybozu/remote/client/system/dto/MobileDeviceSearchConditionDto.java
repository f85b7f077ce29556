/*
 * Holds the filters and ordering for a mobile device search: direction, an optional platform, a
 * sort key and query terms.
 */
package com.cybozu.remote.client.system.dto;

import com.cybozu.remote.client.mobile.engine.PlatformCode;
import com.cybozu.remote.client.system.constant.MobileDeviceSortOrder;

import java.util.List;

/**
 * モバイル端末の検索条件
 */
public class MobileDeviceSearchConditionDto {
    private boolean desc;
    /**
     * Null until set, leaving the platform filter empty.
     */
    private PlatformCode platform;
    /**
     * Starts at CREATED_AT so a fresh condition already has a sort key, but setSortOrder(null) can
     * still clear it.
     */
    private MobileDeviceSortOrder sortOrder = MobileDeviceSortOrder.CREATED_AT;
    private List<String> query;

    public boolean isDesc() {
        return desc;
    }

    public void setDesc(boolean desc) {
        this.desc = desc;
    }

    public PlatformCode getPlatform() {
        return platform;
    }

    public void setPlatform(PlatformCode platform) {
        this.platform = platform;
    }

    public MobileDeviceSortOrder getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(MobileDeviceSortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    public List<String> getQuery() {
        return query;
    }

    public void setQuery(List<String> query) {
        this.query = query;
    }
}

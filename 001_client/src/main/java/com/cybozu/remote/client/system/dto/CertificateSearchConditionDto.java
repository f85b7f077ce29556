/*
 * Holds the query terms, sort key and direction for a personal certificate search.
 */
package com.cybozu.remote.client.system.dto;

import com.cybozu.remote.client.system.constant.CertificatesSortOrder;

import java.util.List;

/**
 * 個人証明書の検索条件
 */
public class CertificateSearchConditionDto {
    private List<String> query;
    /**
     * No default is assigned, so sortOrder stays null until set, unlike
     * MobileDeviceSearchConditionDto, which starts at CREATED_AT.
     */
    private CertificatesSortOrder sortOrder;
    /**
     * False unless setDesc(true) is called.
     */
    private boolean desc;

    public List<String> getQuery() {
        return query;
    }

    public void setQuery(List<String> query) {
        this.query = query;
    }

    public CertificatesSortOrder getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(CertificatesSortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean isDesc() {
        return desc;
    }

    public void setDesc(boolean desc) {
        this.desc = desc;
    }
}

/*
 * Two flags, csv and search, telling whether a product offers each function; both default to
 * false, so a flag never set reads as unsupported.
 */
package com.cybozu.remote.client.system.bean;

/**
 * プロダクト別実装機能一覧
 */
public class ProductFunctionsOutputBean {
    private boolean csv;
    private boolean search;

    public boolean isCsv() {
        return csv;
    }

    public void setCsv(boolean csv) {
        this.csv = csv;
    }

    public boolean isSearch() {
        return search;
    }

    public void setSearch(boolean search) {
        this.search = search;
    }
}

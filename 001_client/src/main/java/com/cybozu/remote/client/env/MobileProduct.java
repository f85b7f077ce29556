/*
 * Carries a Mobile product's details, such as its name, version, API address, charset, locales,
 * WSDL paths and mobile user count, as a plain mutable bean with no logic of its own.
 */
package com.cybozu.remote.client.env;

import java.util.List;

/**
 * Mobile 製品の情報を保持するデータクラス.
 */
public class MobileProduct {

    /** 製品名. */
    private String name;
    /** 製品バージョン. */
    private String version;
    /** API の URL. */
    private String apiUrl;
    /** API バージョン. */
    private String apiVersion;
    /** 文字コード. */
    private String charset;
    /** 現在のロケール. */
    private String currentLocale;
    /** WSDL のパス. */
    private List<String> paths;
    /** 対応ロケール. */
    private List<String> locales;
    /** Mobile ユーザー数. */
    private int userCount;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getCurrentLocale() {
        return currentLocale;
    }

    public void setCurrentLocale(String currentLocale) {
        this.currentLocale = currentLocale;
    }

    /**
     * The setter stores the caller's list reference as it is, so later changes to that list show
     * through this getter.
     */
    public List<String> getPaths() {
        return paths;
    }

    public void setPaths(List<String> paths) {
        this.paths = paths;
    }

    public List<String> getLocales() {
        return locales;
    }

    public void setLocales(List<String> locales) {
        this.locales = locales;
    }

    /**
     * An int field, so it reads 0 until it is set.
     */
    public int getUserCount() {
        return userCount;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }
}

/*
 * Carries the description of one registered product as plain mutable properties, with no
 * validation and no defaults. Every String, Integer and List field stays null until its setter
 * runs. The list setters keep the reference they are given, so a caller that later changes its own
 * list also changes what the matching getter returns.
 */
package com.cybozu.remote.client.env;

import java.util.List;

/**
 * 登録製品の情報を保持するデータクラス.
 */
public class Product {

    /** 製品名. */
    private String name;
    /** 製品バージョン. */
    private String version;
    /** API バージョン. */
    private String apiVersion;
    /** API の URL. */
    private String apiUrl;
    /** 文字コード. */
    private String charset;
    /** 現在のロケール. */
    private String currentLocale;
    /** ユーザー数 (サイボウズ製品以外は null). */
    private Integer userCount;
    /** 第三者向け製品か. */
    private boolean thirdParty;
    /** アプリケーションのパス. */
    private List<String> paths;
    /** ドキュメントルート. */
    private List<String> documentRoots;
    /** ドキュメントルートの拡張子. */
    private List<String> extensions;
    /** 対応ロケール. */
    private List<String> locales;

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

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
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
     * Returns the boxed count, which stays null until it is set; unboxing it into an int without a
     * null check throws NullPointerException.
     */
    public Integer getUserCount() {
        return userCount;
    }

    public void setUserCount(Integer userCount) {
        this.userCount = userCount;
    }

    /**
     * Reads false until setThirdParty is called, because a primitive boolean field starts as
     * false.
     */
    public boolean isThirdParty() {
        return thirdParty;
    }

    public void setThirdParty(boolean thirdParty) {
        this.thirdParty = thirdParty;
    }

    public List<String> getPaths() {
        return paths;
    }

    public void setPaths(List<String> paths) {
        this.paths = paths;
    }

    /**
     * documentRoots and extensions are independent lists; nothing here ties an extension to a
     * particular root or checks that the two lists have the same length.
     */
    public List<String> getDocumentRoots() {
        return documentRoots;
    }

    public void setDocumentRoots(List<String> documentRoots) {
        this.documentRoots = documentRoots;
    }

    public List<String> getExtensions() {
        return extensions;
    }

    public void setExtensions(List<String> extensions) {
        this.extensions = extensions;
    }

    public List<String> getLocales() {
        return locales;
    }

    public void setLocales(List<String> locales) {
        this.locales = locales;
    }
}

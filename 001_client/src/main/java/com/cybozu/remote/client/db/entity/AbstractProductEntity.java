/*
 * Maps the product columns shared by the product entities through a JPA mapped superclass, so each
 * subclass table gets these columns. toApiServer converts a stored row into a freshly built
 * APIServer for making API calls, and getApiUrl is derived through that conversion rather than
 * stored. corpName and the two timestamps are not passed to APIServer. Hibernate fills the
 * timestamps itself on insert and on update.
 */
package com.cybozu.remote.client.db.entity;

import com.cybozu.remote.client.api.APIServer;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

import java.sql.Timestamp;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

/**
 * 製品エンティティ(利用製品・モバイル利用製品)の共通部分です。
 *
 */
@MappedSuperclass
public abstract class AbstractProductEntity {

    /** 製品名 */
    @Column
    private String productName;

    /** 製品バージョン */
    @Column
    private String productVersion;

    /** APIのホスト(スキーム、ポートを含む) */
    @Column
    private String apiHost;

    /** APIのパス */
    @Column
    private String apiPath;

    /** APIのクエリ */
    @Column
    private String apiParameter;

    /** APIバージョン */
    @Column
    private String apiVersion;

    /** 企業名 */
    @Column
    private String corpName;

    /** 文字コード */
    @Column
    private String charset;

    /** 製品のデフォルトロケール */
    @Column
    private String currentLocale;

    /** 作成日時 */
    @CreationTimestamp
    @Column
    private Timestamp createTimestamp;

    /** 更新日時 */
    @UpdateTimestamp
    @Column
    private Timestamp modifyTimestamp;

    /**
     * APIのURLを取得します。
     *
     * @return APIのURL(ホスト + パス [+ "?" + クエリ])
     */
    public String getApiUrl() {
        // Builds a new APIServer on every call, so the URL always reflects the current host, path
        // and parameter fields, and edits to the returned server never flow back.
        return toApiServer().getApiUrl();
    }

    /**
     * この製品へ接続するためのAPIServerを作成します。
     * APIへ送るロケールには製品のデフォルトロケールを用います。
     *
     * @return APIServer
     */
    public APIServer toApiServer() {
        // Copies the product fields into a new server object; corpName and the timestamps stay
        // behind because APIServer is not given them.
        APIServer server = new APIServer();
        server.setProductName(productName);
        server.setProductVersion(productVersion);
        server.setApiHost(apiHost);
        server.setApiPath(apiPath);
        server.setApiParameter(apiParameter);
        server.setApiVersion(apiVersion);
        server.setCharset(charset);
        // The product's default locale is set both as the current locale and as the locale sent
        // with requests, so API responses come back in the product's language.
        server.setCurrentLocale(currentLocale);
        server.setLocale(currentLocale);
        return server;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public String getApiHost() {
        return apiHost;
    }

    public void setApiHost(String apiHost) {
        this.apiHost = apiHost;
    }

    public String getApiPath() {
        return apiPath;
    }

    public void setApiPath(String apiPath) {
        this.apiPath = apiPath;
    }

    public String getApiParameter() {
        return apiParameter;
    }

    public void setApiParameter(String apiParameter) {
        this.apiParameter = apiParameter;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public String getCorpName() {
        return corpName;
    }

    public void setCorpName(String corpName) {
        this.corpName = corpName;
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
     * Hibernate sets the creation time on insert and the modify time on each update, so values
     * given through these setters are overwritten when the entity is flushed.
     */
    public Timestamp getCreateTimestamp() {
        return createTimestamp;
    }

    public void setCreateTimestamp(Timestamp createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    public Timestamp getModifyTimestamp() {
        return modifyTimestamp;
    }

    public void setModifyTimestamp(Timestamp modifyTimestamp) {
        this.modifyTimestamp = modifyTimestamp;
    }
}

/*
 * Maps one row of the extension table, which ties an extension name to a URL through a url_id
 * foreign key. The database generates the ID, and Hibernate manages the creation and update times.
 */
package com.cybozu.remote.client.db.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

/**
 * 拡張領域(URLに紐づく追加の拡張子など)エンティティクラスです。
 *
 */
@Entity
@Table(name = "extension")
public class ExtensionEntity {

    /**
     * Generated by a database identity column, so it is null until the row is persisted.
     */
    @Id
    @Column
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private BigDecimal extensionId;

    @Column
    private String extensionName;

    /**
     * Filled by Hibernate on insert; the modify time below is refreshed on each update, so setter
     * values are overwritten.
     */
    @Column
    @CreationTimestamp
    private java.sql.Timestamp createTimestamp;

    @Column
    @UpdateTimestamp
    private java.sql.Timestamp modifyTimestamp;

    /**
     * Loaded eagerly, so the URL row is fetched along with each extension. This side owns the
     * url_id join column, so setting urlEntity is what links the two rows.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "url_id")
    private UrlEntity urlEntity;

    public BigDecimal getExtensionId() {
        return extensionId;
    }

    public void setExtensionId(BigDecimal extensionId) {
        this.extensionId = extensionId;
    }

    public String getExtensionName() {
        return extensionName;
    }

    public void setExtensionName(String extensionName) {
        this.extensionName = extensionName;
    }

    public UrlEntity getUrlEntity() {
        return urlEntity;
    }

    public void setUrlEntity(UrlEntity urlEntity) {
        this.urlEntity = urlEntity;
    }

    public java.sql.Timestamp getCreateTimestamp() {
        return createTimestamp;
    }

    public void setCreateTimestamp(java.sql.Timestamp createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    public java.sql.Timestamp getModifyTimestamp() {
        return modifyTimestamp;
    }

    public void setModifyTimestamp(java.sql.Timestamp modifyTimestamp) {
        this.modifyTimestamp = modifyTimestamp;
    }
}

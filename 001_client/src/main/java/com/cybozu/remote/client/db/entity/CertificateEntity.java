/*
 * Maps one row of the certificate table, holding a personal certificate's identity, its mobile
 * access values, its validity flags and its dates. Certificates link to products through
 * ProductCertificateEntity rows. The join column is owned by that link entity, and this side only
 * reads the links lazily. Deleting a certificate through JPA cascades the removal to its links.
 * The database generates the ID, and Hibernate sets the creation and update times.
 */
package com.cybozu.remote.client.db.entity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Set;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

/**
 * 個人証明書エンティティクラスです。
 *
 */
@Entity
@Table(name = "certificate")
public class CertificateEntity {

    /** 証明書ID */
    @Id
    @Column
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private BigDecimal certificateId;

    /** 発行元のリモートID */
    @Column
    private String remoteId;

    /** 証明書のUUID */
    @Column
    private String uuid;

    /** 証明書名 */
    @Column
    private String certificateName;

    /** フレンドリ名 */
    @Column
    private String friendlyName;

    /** 備考 */
    @Column
    private String remarks;

    /** 携帯用アクセスキー */
    @Column
    private String cellularAccessKey;

    /** 携帯用マジックワード */
    @Column
    private String cellularMagicWord;

    /** 証明書のパスワード */
    @Column
    private String certPassword;

    /** 無効フラグ */
    @Column
    private boolean isInvalid;

    /** 発行済みフラグ */
    @Column
    private boolean issued;

    /** 有効期限 */
    @Column
    private Timestamp expireTimestamp;

    /** 最終アクセス日時 */
    @Column
    private Timestamp lastAccessTimestamp;

    /** 作成日時 */
    @CreationTimestamp
    @Column
    private Timestamp createTimestamp;

    /** 更新日時 */
    @UpdateTimestamp
    @Column
    private Timestamp modifyTimestamp;

    /** アクセスできる製品との紐付け */
    @OneToMany(mappedBy = "certificateEntity",
               fetch = FetchType.LAZY,
               cascade = CascadeType.REMOVE)
    private Set<ProductCertificateEntity> productCertificateEntities;

    /**
     * Generated by a database identity column, so it stays null until the entity has been
     * persisted and flushed.
     */
    public BigDecimal getCertificateId() {
        return certificateId;
    }

    public void setCertificateId(BigDecimal certificateId) {
        this.certificateId = certificateId;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getCertificateName() {
        return certificateName;
    }

    public void setCertificateName(String certificateName) {
        this.certificateName = certificateName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getCellularAccessKey() {
        return cellularAccessKey;
    }

    public void setCellularAccessKey(String cellularAccessKey) {
        this.cellularAccessKey = cellularAccessKey;
    }

    public String getCellularMagicWord() {
        return cellularMagicWord;
    }

    public void setCellularMagicWord(String cellularMagicWord) {
        this.cellularMagicWord = cellularMagicWord;
    }

    public String getCertPassword() {
        return certPassword;
    }

    public void setCertPassword(String certPassword) {
        this.certPassword = certPassword;
    }

    /**
     * Uses a get prefix instead of is for the boolean, so bean-style tools see the property as
     * isInvalid; it is tracked separately from the issued flag below.
     */
    public boolean getIsInvalid() {
        return isInvalid;
    }

    public void setIsInvalid(boolean isInvalid) {
        this.isInvalid = isInvalid;
    }

    public boolean isIssued() {
        return issued;
    }

    public void setIssued(boolean issued) {
        this.issued = issued;
    }

    /**
     * expireTimestamp and lastAccessTimestamp carry no Hibernate timestamp annotation, so they
     * change only through these setters.
     */
    public Timestamp getExpireTimestamp() {
        return expireTimestamp;
    }

    public void setExpireTimestamp(Timestamp expireTimestamp) {
        this.expireTimestamp = expireTimestamp;
    }

    public Timestamp getLastAccessTimestamp() {
        return lastAccessTimestamp;
    }

    public void setLastAccessTimestamp(Timestamp lastAccessTimestamp) {
        this.lastAccessTimestamp = lastAccessTimestamp;
    }

    public Timestamp getCreateTimestamp() {
        return createTimestamp;
    }

    public void setCreateTimestamp(Timestamp createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    /**
     * The modify time is rewritten by Hibernate on every update of this row, overriding anything
     * set here.
     */
    public Timestamp getModifyTimestamp() {
        return modifyTimestamp;
    }

    public void setModifyTimestamp(Timestamp modifyTimestamp) {
        this.modifyTimestamp = modifyTimestamp;
    }

    /**
     * Loaded lazily, so reading it outside an open persistence session can raise
     * LazyInitializationException. Removing the certificate also removes these links because of
     * the cascade.
     */
    public Set<ProductCertificateEntity> getProductCertificateEntities() {
        return productCertificateEntities;
    }

    /**
     * The collection is the inverse side, mapped by certificateEntity. Changing it alone does not
     * change the certificate_id column; the link entity's certificateEntity must be set.
     */
    public void setProductCertificateEntities(Set<ProductCertificateEntity> productCertificateEntities) {
        this.productCertificateEntities = productCertificateEntities;
    }
}

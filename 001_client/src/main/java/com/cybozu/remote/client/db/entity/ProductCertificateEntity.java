/*
 * Maps one row of the product_certificate join table, linking a product to a certificate that may
 * access it. This entity owns both foreign keys, product_id and certificate_id, and loads both
 * ends eagerly. Its ID getters for the product and the certificate read through those references.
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
 * 製品と、その製品にアクセスできる個人証明書との紐付けエンティティクラスです。
 *
 */
@Entity
@Table(name = "product_certificate")
public class ProductCertificateEntity {

    /**
     * Generated by a database identity column, so it is null until the link row is saved.
     */
    @Id
    @Column
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private BigDecimal productCertificateId;

    @Column
    @CreationTimestamp
    private java.sql.Timestamp createTimestamp;

    @Column
    @UpdateTimestamp
    private java.sql.Timestamp modifyTimestamp;

    /**
     * Fetched eagerly with the link and owns product_id, so assigning the product here is what
     * records the association.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "product_id")
    private ProductEntity productEntity;

    /**
     * Owns certificate_id. CertificateEntity's collection is mapped by this field, and its
     * cascaded remove deletes these rows.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "certificate_id")
    private CertificateEntity certificateEntity;

    public BigDecimal getProductCertificateId() {
        return productCertificateId;
    }

    public void setProductCertificateId(BigDecimal productCertificateId) {
        this.productCertificateId = productCertificateId;
    }

    public ProductEntity getProductEntity() {
        return productEntity;
    }

    public void setProductEntity(ProductEntity productEntity) {
        this.productEntity = productEntity;
    }

    public BigDecimal getProductId() {
        // Reads through the product reference, so the product must be set first; a null
        // productEntity raises a NullPointerException.
        return productEntity.getProductId();
    }

    public CertificateEntity getCertificateEntity() {
        return certificateEntity;
    }

    public void setCertificateEntity(CertificateEntity certificateEntity) {
        this.certificateEntity = certificateEntity;
    }

    public BigDecimal getCertificateId() {
        // Same as for the product: the certificate must be set, and the ID is null if the
        // certificate has not been persisted yet.
        return certificateEntity.getCertificateId();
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

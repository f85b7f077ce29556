/*
 * Maps a product_locale row, which links one locale string to a product through the product_id
 * foreign key. The owning product is loaded together with the locale. Hibernate stamps the
 * creation and modification times itself, so callers normally set only the locale and the product.
 * ProductEntity lists these rows in its locale set and deletes them when the product is removed.
 */
package com.cybozu.remote.client.db.entity;

import com.cybozu.remote.client.util.StringUtil;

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

@Entity
@Table(name = "product_locale")
public class ProductLocaleEntity {

    @Id
    @Column
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private BigDecimal productLocaleId;

    @Column
    private String locale;

    @Column
    @CreationTimestamp
    private java.sql.Timestamp createTimestamp;

    @Column
    @UpdateTimestamp
    private java.sql.Timestamp modifyTimestamp;

    /**
     * This side owns the relationship: setting productEntity here writes product_id, and adding to
     * the product's set does not.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "product_id")
    private ProductEntity productEntity;

    public BigDecimal getProductLocaleId() {
        return productLocaleId;
    }

    public void setProductLocaleId(BigDecimal productLocaleId) {
        this.productLocaleId = productLocaleId;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        // The value goes through StringUtil.exceptOverSize with a limit of 1000 and is not stored
        // as given.
        this.locale = StringUtil.exceptOverSize(locale, 1000);
    }

    public ProductEntity getProductEntity() {
        return productEntity;
    }

    public void setProductEntity(ProductEntity productEntity) {
        this.productEntity = productEntity;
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

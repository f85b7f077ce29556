/*
 * Maps a portal_product_url row: an alias, creation and modification times managed by Hibernate,
 * and a one-to-one link to a product URL joined on product_url_id. The link is loaded together
 * with the row. Before the row is removed, a JPA callback clears the product URL's pointer back to
 * it, so the two sides stay consistent in the persistence context.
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
import jakarta.persistence.OneToOne;
import jakarta.persistence.PreRemove;
import jakarta.persistence.Table;

import java.math.BigDecimal;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

@Entity
@Table(name = "portal_product_url")
public class PortalProductUrlEntity {

    @Id
    @Column
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private BigDecimal portalProductUrlId;

    @Column
    private String alias;

    @Column
    @CreationTimestamp
    private java.sql.Timestamp createTimestamp;

    @Column
    @UpdateTimestamp
    private java.sql.Timestamp modifyTimestamp;

    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "product_url_id")
    private ProductUrlEntity productUrlEntity;

    public BigDecimal getPortalProductUrlId() {
        return portalProductUrlId;
    }

    public void setPortalProductUrlId(BigDecimal portalProductUrlId) {
        this.portalProductUrlId = portalProductUrlId;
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

    public ProductUrlEntity getProductUrlEntity() {
        return productUrlEntity;
    }

    public void setProductUrlEntity(ProductUrlEntity productUrlEntity) {
        this.productUrlEntity = productUrlEntity;
    }

    /**
     * Reads the key through the linked entity, so it throws NullPointerException when no product
     * URL is set.
     */
    public BigDecimal getProductUrlId() {
        return productUrlEntity.getProductUrlId();
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        // The alias goes through StringUtil.exceptOverSize with a limit of 1000 and is not stored
        // as given.
        this.alias = StringUtil.exceptOverSize(alias, 1000);
    }

    // 削除時に製品URL側の参照を外す(外さないと Hibernate 6.6 が TransientObjectException を投げる)
    @PreRemove
    private void unlinkProductUrl() {
        // With no linked product URL there is no back-reference to clear, so removal goes ahead
        // without this step.
        if (productUrlEntity != null) {
            productUrlEntity.setPortalProductUrlEntity(null);
        }
    }
}

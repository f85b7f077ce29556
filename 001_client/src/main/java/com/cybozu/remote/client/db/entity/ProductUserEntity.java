/*
 * Maps a product_user row: the inherited user fields plus a generated key, the product the user
 * belongs to through product_id, and a last-login time. The product is loaded together with the
 * user, and the user is deleted when its product is removed.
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

@Entity
@Table(name = "product_user")
public class ProductUserEntity extends AbstractUserEntity {

    @Id
    @Column
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private BigDecimal productUserId;

    /**
     * This field has no generation annotation, so unlike the creation and modification times
     * elsewhere it changes only through its setter.
     */
    @Column
    private java.sql.Timestamp lastLoginTimestamp;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "product_id")
    private ProductEntity productEntity;

    public BigDecimal getProductUserId() {
        return productUserId;
    }

    public void setProductUserId(BigDecimal productUserId) {
        this.productUserId = productUserId;
    }

    public ProductEntity getProductEntity() {
        return productEntity;
    }

    public void setProductEntity(ProductEntity productEntity) {
        this.productEntity = productEntity;
    }

    public java.sql.Timestamp getLastLoginTimestamp() {
        return lastLoginTimestamp;
    }

    public void setLastLoginTimestamp(java.sql.Timestamp lastLoginTimestamp) {
        this.lastLoginTimestamp = lastLoginTimestamp;
    }
}

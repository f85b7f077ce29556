/*
 * Maps a product row with a database-generated key, a numeric type, a convertible flag and four
 * child collections: certificates, locales, URLs and users. Each child entity holds the foreign
 * key to the product, so these sets only reflect the relationship, and changing them does not
 * change the database. They load lazily, and all of them are deleted when the product is removed
 * through the EntityManager. Removal cascades only from the product to its children, so removing a
 * child never removes the product.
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
import java.util.Set;

@Entity
@Table(name = "product")
public class ProductEntity extends AbstractProductEntity {

    @Id
    @Column
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private BigDecimal productId;

    @Column
    private BigDecimal productType;

    /**
     * This is a primitive boolean, so a new product starts as not convertible and the value can
     * never be null in memory.
     */
    @Column
    private boolean isConvertible;

    /**
     * A lazy collection is fetched on first access, which needs an open persistence context;
     * reading it after the context closes fails.
     */
    @OneToMany(mappedBy = "productEntity",
               fetch = FetchType.LAZY,
               cascade = CascadeType.REMOVE)
    private Set<ProductCertificateEntity> productCertificateEntities;

    @OneToMany(mappedBy = "productEntity",
               fetch = FetchType.LAZY,
               cascade = CascadeType.REMOVE)
    private Set<ProductLocaleEntity> productLocaleEntities;

    @OneToMany(mappedBy = "productEntity",
               fetch = FetchType.LAZY,
               cascade = CascadeType.REMOVE)
    private Set<ProductUrlEntity> productUrlEntities;

    /**
     * Cascaded removal deletes the users owned by this product; each ProductUserEntity points back
     * through its productEntity field.
     */
    @OneToMany(mappedBy = "productEntity",
               fetch = FetchType.LAZY,
               cascade = CascadeType.REMOVE)
    private Set<ProductUserEntity> productUserEntities;

    public BigDecimal getProductId() {
        return productId;
    }

    public void setProductId(BigDecimal productId) {
        this.productId = productId;
    }

    public BigDecimal getProductType() {
        return productType;
    }

    public void setProductType(BigDecimal productType) {
        this.productType = productType;
    }

    public boolean isConvertible() {
        return isConvertible;
    }

    public void setIsConvertible(boolean isConvertible) {
        this.isConvertible = isConvertible;
    }

    public Set<ProductCertificateEntity> getProductCertificateEntities() {
        return productCertificateEntities;
    }

    public void setProductCertificateEntities(Set<ProductCertificateEntity> certEntities) {
        this.productCertificateEntities = certEntities;
    }

    public Set<ProductLocaleEntity> getProductLocaleEntities() {
        return productLocaleEntities;
    }

    public void setProductLocaleEntities(Set<ProductLocaleEntity> productLocaleEntities) {
        this.productLocaleEntities = productLocaleEntities;
    }

    public Set<ProductUrlEntity> getProductUrlEntities() {
        return productUrlEntities;
    }

    public void setProductUrlEntities(Set<ProductUrlEntity> productUrlEntities) {
        this.productUrlEntities = productUrlEntities;
    }

    public Set<ProductUserEntity> getProductUserEntities() {
        return productUserEntities;
    }

    public void setProductUserEntities(Set<ProductUserEntity> productUserEntities) {
        this.productUserEntities = productUserEntities;
    }
}

/*
 * Maps one row of the product_url table, linking a product (product_id) to a URL (url_id) and to
 * an optional portal record that points back at it. Loading a row eagerly brings in the product,
 * the URL and the portal record. Deleting one through JPA also deletes its URL and portal record.
 * String setters pass values through StringUtil.exceptOverSize with a limit of 1000 before storing
 * them, while the id and both timestamps are filled by the database and Hibernate.
 */
package com.cybozu.remote.client.db.entity;

import com.cybozu.remote.client.util.StringUtil;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

@Entity
@Table(name = "product_url")
public class ProductUrlEntity {

    /**
     * Fixed codes 1 and 2 for browserType. Compare them with compareTo, since BigDecimal.equals
     * also checks scale, so new BigDecimal("1.0") is not equal to PC.
     */
    public final static BigDecimal PC = new BigDecimal("1");
    public final static BigDecimal MOBILE = new BigDecimal("2");

    /**
     * Assigned by the database on insert, so it stays null on a new instance until the entity is
     * persisted and flushed.
     */
    @Id
    @Column
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private BigDecimal productUrlId;

    @Column
    private BigDecimal browserType;

    @Column
    private String sessionName;

    @Column
    private String appver;

    @Column
    private String topPageUrl;

    /**
     * Set by Hibernate when the row is inserted; modifyTimestamp below is refreshed on each
     * update.
     */
    @Column
    @CreationTimestamp
    private java.sql.Timestamp createTimestamp;

    @Column
    @UpdateTimestamp
    private java.sql.Timestamp modifyTimestamp;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "product_id")
    private ProductEntity productEntity;

    /**
     * Owning side of the link to url: this row holds url_id, so changes here, not
     * UrlEntity.productUrlEntity, decide the stored column.
     */
    @OneToOne(fetch = FetchType.EAGER,
              cascade = CascadeType.REMOVE)
    @JoinColumn(name = "url_id")
    private UrlEntity urlEntity;

    /**
     * Inverse side; PortalProductUrlEntity holds the foreign key in its productUrlEntity field,
     * and this may be null when no portal record exists.
     */
    @OneToOne(mappedBy = "productUrlEntity",
              fetch = FetchType.EAGER,
              cascade = CascadeType.REMOVE)
    private PortalProductUrlEntity portalProductUrlEntity;

    public BigDecimal getProductUrlId() {
        return productUrlId;
    }

    public void setProductUrlId(BigDecimal productUrlId) {
        this.productUrlId = productUrlId;
    }

    /**
     * Reads through the related product, so it throws NullPointerException when productEntity is
     * unset; getUrlId does the same with urlEntity.
     */
    public BigDecimal getProductId() {
        return productEntity.getProductId();
    }

    public ProductEntity getProductEntity() {
        return productEntity;
    }

    public void setProductEntity(ProductEntity productEntity) {
        this.productEntity = productEntity;
    }

    public UrlEntity getUrlEntity() {
        return urlEntity;
    }

    public void setUrlEntity(UrlEntity urlEntity) {
        this.urlEntity = urlEntity;
    }

    public BigDecimal getUrlId() {
        return urlEntity.getUrlId();
    }

    public BigDecimal getBrowserType() {
        return browserType;
    }

    public void setBrowserType(BigDecimal browserType) {
        this.browserType = browserType;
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

    public String getSessionName() {
        return sessionName;
    }

    public void setSessionName(String sessionName) {
        // Stored only after passing through StringUtil.exceptOverSize with 1000, the same limit
        // used by setAppver and setTopPageUrl.
        this.sessionName = StringUtil.exceptOverSize(sessionName, 1000);
    }

    public String getAppver() {
        return appver;
    }

    public void setAppver(String appver) {
        this.appver = StringUtil.exceptOverSize(appver, 1000);
    }

    public String getTopPageUrl() {
        return topPageUrl;
    }

    public void setTopPageUrl(String topPageUrl) {
        this.topPageUrl = StringUtil.exceptOverSize(topPageUrl, 1000);
    }

    public PortalProductUrlEntity getPortalProductUrlEntity() {
        return portalProductUrlEntity;
    }

    public void setPortalProductUrlEntity(PortalProductUrlEntity portalProductUrlEntity) {
        this.portalProductUrlEntity  = portalProductUrlEntity;
    }
}

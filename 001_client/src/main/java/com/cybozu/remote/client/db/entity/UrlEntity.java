/*
 * Maps one row of the url table: a path, host name and character set classified by a urlTypeId
 * code, plus the extension rows and product-URL row that refer to it. It is the inverse side of
 * both links, so those rows hold the foreign keys, and setting the collections here alone does not
 * change stored columns. Deleting it through JPA also deletes its extension rows.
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
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.Set;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

@Entity
@Table(name = "url")
public class UrlEntity {

    /**
     * Codes 1, 2 and 9 for urlTypeId. As BigDecimal values they should be compared with compareTo,
     * because equals also compares scale.
     */
    public final static BigDecimal APPLICATION = new BigDecimal("1");
    public final static BigDecimal DOCROOT     = new BigDecimal("2");
    public final static BigDecimal OTHER       = new BigDecimal("9");

    @Id
    @Column
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private BigDecimal urlId;

    @Column
    private BigDecimal urlTypeId;

    @Column
    private String path;

    @Column
    private String fqdn;

    @Column
    private String charset;

    @Column
    @CreationTimestamp
    private java.sql.Timestamp createTimestamp;

    @Column
    @UpdateTimestamp
    private java.sql.Timestamp modifyTimestamp;

    /**
     * Loaded lazily, so reading it after the persistence context closes may raise
     * LazyInitializationException in Hibernate.
     */
    @OneToMany(mappedBy = "urlEntity",
               fetch = FetchType.LAZY,
               cascade = CascadeType.REMOVE)
    private Set<ExtensionEntity> extensionEntities;

    @OneToOne(mappedBy = "urlEntity",
              fetch = FetchType.EAGER)
    private ProductUrlEntity productUrlEntity;

    public BigDecimal getUrlId() {
        return urlId;
    }

    public java.sql.Timestamp getCreateTimestamp() {
        return createTimestamp;
    }

    public void setCreateTimestamp(java.sql.Timestamp createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    public String getFqdn() {
        return fqdn;
    }

    public void setFqdn(String fqdn) {
        this.fqdn = StringUtil.exceptOverSize(fqdn, 1000);
    }

    public java.sql.Timestamp getModifyTimestamp() {
        return modifyTimestamp;
    }

    public void setModifyTimestamp(java.sql.Timestamp modifyTimestamp) {
        this.modifyTimestamp = modifyTimestamp;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = StringUtil.exceptOverSize(path, 1000);
    }

    public BigDecimal getUrlTypeId() {
        return this.urlTypeId;
    }

    public void setUrlTypeId(BigDecimal urlTypeId) {
        this.urlTypeId = urlTypeId;
    }

    public void setUrlId(BigDecimal urlId) {
        this.urlId = urlId;
    }

    public String getCharset() {
        // Case-insensitive match: a stored "shift_jis" or "Shift_JIS" is returned as "MS932",
        // Java's Windows variant of Shift_JIS, while the field keeps what was set. Any other
        // value, including null, is returned unchanged.
        if ("Shift_JIS".equalsIgnoreCase(charset)) {
            return "MS932";
        }
        return charset;
    }

    /**
     * Limited like fqdn and path through StringUtil.exceptOverSize with 1000; the MS932 mapping
     * happens only on read.
     */
    public void setCharset(String charset) {
        this.charset = StringUtil.exceptOverSize(charset, 1000);
    }

    public Set<ExtensionEntity> getExtensionEntities() {
        return extensionEntities;
    }

    public void setExtensionEntities(Set<ExtensionEntity> extensionEntities) {
        this.extensionEntities = extensionEntities;
    }

    public ProductUrlEntity getProductUrlEntity() {
        return productUrlEntity;
    }

    public void setProductUrlEntity(ProductUrlEntity productUrlEntity) {
        this.productUrlEntity = productUrlEntity;
    }
}

/*
 * Maps mobile_product_locale, one locale string per row, attached to a product through the
 * mobile_product_id column. The row owns that foreign key, so it is the side that links a locale
 * to a product, and the product is fetched eagerly with it. The database generates the key, and
 * Hibernate sets both timestamps.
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
import java.sql.Timestamp;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

/**
 * モバイル利用製品ロケールエンティティクラスです。
 *
 */
@Entity
@Table(name = "mobile_product_locale")
public class MobileProductLocaleEntity {

    /** モバイル利用製品ロケールID */
    @Id
    @Column
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private BigDecimal mobileProductLocaleId;

    /** ロケール */
    @Column
    private String locale;

    /** 作成日時 */
    @CreationTimestamp
    @Column
    private Timestamp createTimestamp;

    /** 更新日時 */
    @UpdateTimestamp
    @Column
    private Timestamp modifyTimestamp;

    /** モバイル利用製品エンティティ */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "mobile_product_id")
    private MobileProductEntity mobileProductEntity;

    /**
     * モバイル利用製品ロケールIDを取得します。
     *
     * @return モバイル利用製品ロケールID
     */
    public BigDecimal getMobileProductLocaleId() {
        // Null until the insert has run.
        return mobileProductLocaleId;
    }

    /**
     * モバイル利用製品ロケールIDを設定します。
     *
     * @param mobileProductLocaleId モバイル利用製品ロケールID
     */
    public void setMobileProductLocaleId(BigDecimal mobileProductLocaleId) {
        this.mobileProductLocaleId = mobileProductLocaleId;
    }

    /**
     * ロケールを取得します。
     *
     * @return ロケール
     */
    public String getLocale() {
        return locale;
    }

    /**
     * ロケールを設定します。
     *
     * @param locale ロケール
     */
    public void setLocale(String locale) {
        // Stored as a plain string; this class checks neither its format nor whether the same
        // product already has that locale.
        this.locale = locale;
    }

    /**
     * 作成日時を取得します。
     *
     * @return 作成日時
     */
    public Timestamp getCreateTimestamp() {
        return createTimestamp;
    }

    /**
     * 作成日時を設定します。
     *
     * @param createTimestamp 作成日時
     */
    public void setCreateTimestamp(Timestamp createTimestamp) {
        // Replaced by Hibernate when the row is inserted.
        this.createTimestamp = createTimestamp;
    }

    /**
     * 更新日時を取得します。
     *
     * @return 更新日時
     */
    public Timestamp getModifyTimestamp() {
        return modifyTimestamp;
    }

    /**
     * 更新日時を設定します。
     *
     * @param modifyTimestamp 更新日時
     */
    public void setModifyTimestamp(Timestamp modifyTimestamp) {
        // Refreshed by Hibernate on insert and on each flushed update.
        this.modifyTimestamp = modifyTimestamp;
    }

    /**
     * MobileProductEntityを取得します。
     *
     * @return MobileProductEntity
     */
    public MobileProductEntity getMobileProductEntity() {
        return mobileProductEntity;
    }

    /**
     * MobileProductEntityを設定します。
     *
     * @param mobileProductEntity MobileProductEntity
     */
    public void setMobileProductEntity(MobileProductEntity mobileProductEntity) {
        // This is the owning side of the link, so this assignment writes mobile_product_id. The
        // product's locale set is not updated here, and locales are removed together with the
        // product through that set's cascade.
        this.mobileProductEntity = mobileProductEntity;
    }
}

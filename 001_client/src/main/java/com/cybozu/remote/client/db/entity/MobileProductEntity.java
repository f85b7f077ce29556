/*
 * Maps mobile_product by extending AbstractProductEntity with a generated key, a Common API
 * version string and a WSDL path. The product is the parent of four child tables: mobile users,
 * services, service ports and locales. Each child holds the mobile_product_id foreign key and owns
 * its side of the link. The four sets are loaded lazily and cascade removal only. Removing a
 * product through the EntityManager therefore also removes every entity in each set, while
 * persisting a product does not save new children added to its sets.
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

/**
 * モバイル利用製品エンティティクラスです。
 *
 */
@Entity
@Table(name = "mobile_product")
public class MobileProductEntity extends AbstractProductEntity {

    /** モバイル利用製品ID */
    @Id
    @Column
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private BigDecimal mobileProductId;

    /** Common API バージョン */
    @Column
    private String commonApiVersion;

    /** WSDLのパス */
    @Column
    private String wsdlPath;

    /** モバイルユーザエンティティ */
    @OneToMany(mappedBy = "mobileProductEntity", fetch = FetchType.LAZY, cascade = CascadeType.REMOVE)
    private Set<MobileUserEntity> mobileUserEntities;

    /** サービスエンティティ */
    @OneToMany(mappedBy = "mobileProductEntity", fetch = FetchType.LAZY, cascade = CascadeType.REMOVE)
    private Set<MobileServiceEntity> mobileServiceEntities;

    /** サービスポートエンティティ */
    @OneToMany(mappedBy = "mobileProductEntity", fetch = FetchType.LAZY, cascade = CascadeType.REMOVE)
    private Set<MobileServicePortEntity> mobileServicePortEntities;

    /** モバイル利用製品ロケールエンティティ */
    @OneToMany(mappedBy = "mobileProductEntity", fetch = FetchType.LAZY, cascade = CascadeType.REMOVE)
    private Set<MobileProductLocaleEntity> mobileProductLocaleEntities;

    /**
     * モバイル利用製品IDを取得します。
     *
     * @return モバイル利用製品ID
     */
    public BigDecimal getMobileProductId() {
        // Null until the insert has run; the database generates it.
        return mobileProductId;
    }

    /**
     * モバイル利用製品IDを設定します。
     *
     * @param mobileProductId モバイル利用製品ID
     */
    public void setMobileProductId(BigDecimal mobileProductId) {
        this.mobileProductId = mobileProductId;
    }

    /**
     * Common APIのバージョンを取得します。
     *
     * @return Common APIのバージョン
     */
    public String getCommonApiVersion() {
        return commonApiVersion;
    }

    /**
     * Common APIのバージョンを設定します。
     *
     * @param commonApiVersion Common APIのバージョン
     */
    public void setCommonApiVersion(String commonApiVersion) {
        this.commonApiVersion = commonApiVersion;
    }

    /**
     * WSDLのパスを取得します。
     *
     * @return WSDLのパス
     */
    public String getWsdlPath() {
        return wsdlPath;
    }

    /**
     * WSDLのパスを設定します。
     *
     * @param wsdlPath WSDLのパス
     */
    public void setWsdlPath(String wsdlPath) {
        this.wsdlPath = wsdlPath;
    }

    /**
     * モバイルユーザエンティティを取得します。
     *
     * @return モバイルユーザエンティティ
     */
    public Set<MobileUserEntity> getMobileUserEntities() {
        // Once loaded this is a lazily initialized Hibernate collection, so reading it needs an
        // open persistence context; on a new object it stays null until a set is assigned.
        return mobileUserEntities;
    }

    /**
     * モバイルユーザエンティティを設定します。
     *
     * @param mobileUserEntities モバイルユーザエンティティ
     */
    public void setMobileUserEntities(Set<MobileUserEntity> mobileUserEntities) {
        // This is the inverse side: adding or removing users here writes nothing, because each
        // MobileUserEntity's own mobileProductEntity field decides the column.
        this.mobileUserEntities = mobileUserEntities;
    }

    /**
     * モバイルサービスエンティティを取得します。
     *
     * @return モバイルサービスエンティティ
     */
    public Set<MobileServiceEntity> getMobileServiceEntities() {
        return mobileServiceEntities;
    }

    /**
     * モバイルサービスエンティティを設定します。
     *
     * @param mobileServiceEntities モバイルサービスエンティティ
     */
    public void setMobileServiceEntities(Set<MobileServiceEntity> mobileServiceEntities) {
        // Like the other sets, changing it writes no rows; each service's mobileProductEntity
        // field owns the link.
        this.mobileServiceEntities = mobileServiceEntities;
    }

    /**
     * モバイル利用製品ロケールエンティティを取得します。
     *
     * @return モバイル利用製品ロケールエンティティ
     */
    public Set<MobileProductLocaleEntity> getMobileProductLocaleEntities() {
        return mobileProductLocaleEntities;
    }

    /**
     * モバイル利用製品ロケールエンティティを設定します。
     *
     * @param mobileProductLocaleEntities モバイル利用製品ロケールエンティティ
     */
    public void setMobileProductLocaleEntities(Set<MobileProductLocaleEntity> mobileProductLocaleEntities) {
        this.mobileProductLocaleEntities = mobileProductLocaleEntities;
    }

    /**
     * サービスポートエンティティのセットを取得します。
     *
     * @return サービスポートエンティティのセット
     */
    public Set<MobileServicePortEntity> getMobileServicePortEntities() {
        return mobileServicePortEntities;
    }

    /**
     * サービスポートエンティティのセットを設定します。
     *
     * @param mobileServicePortEntities サービスポートエンティティのセット
     */
    public void setMobileServicePortEntities(Set<MobileServicePortEntity> mobileServicePortEntities) {
        // Ports are linked to the product directly and also through their service, so removing a
        // product reaches a port both via this set and via each service's own cascade.
        this.mobileServicePortEntities = mobileServicePortEntities;
    }
}

/*
 * Maps mobile_service, a named service that belongs to one product and sits between
 * MobileProductEntity and its service ports. It owns the mobile_product_id foreign key, which is
 * fetched eagerly, and it is the parent of the ports mapped by their mobileServiceEntity field.
 * Its port set is lazy and cascades removal only, so removing a service removes its ports, while
 * ports have to be persisted on their own. The database generates the key, and Hibernate sets the
 * timestamps.
 */
package com.cybozu.remote.client.db.entity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Set;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

/**
 * サービスエンティティクラスです。
 *
 */
@Entity
@Table(name = "mobile_service")
public class MobileServiceEntity {

    /** サービスID */
    @Id
    @Column
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private BigDecimal mobileServiceId;

    /** サービス名 */
    @Column
    private String serviceName;

    /** サービス作成日時 */
    @CreationTimestamp
    @Column
    private Timestamp createTimestamp;

    /** サービス更新日時 */
    @UpdateTimestamp
    @Column
    private Timestamp modifyTimestamp;

    /** 利用製品エンティティ */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "mobile_product_id")
    private MobileProductEntity mobileProductEntity;

    /** サービスポートエンティティ */
    @OneToMany(mappedBy = "mobileServiceEntity", fetch = FetchType.LAZY, cascade = CascadeType.REMOVE)
    private Set<MobileServicePortEntity> mobileServicePortEntities;

    /**
     * サービスIDを取得します。
     *
     * @return サービスID
     */
    public BigDecimal getMobileServiceId() {
        // Null until the insert has run.
        return mobileServiceId;
    }

    /**
     * サービスIDを設定します。
     *
     * @param mobileServiceId サービスID
     */
    public void setMobileServiceId(BigDecimal mobileServiceId) {
        this.mobileServiceId = mobileServiceId;
    }

    /**
     * サービス名を取得します。
     *
     * @return サービス名
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * サービス名を設定します。
     *
     * @param serviceName サービス名
     */
    public void setServiceName(String serviceName) {
        // A plain column; this class does not check that the name is unique within a product.
        this.serviceName = serviceName;
    }

    /**
     * サービス作成日時を取得します。
     *
     * @return サービス作成日時
     */
    public Timestamp getCreateTimestamp() {
        return createTimestamp;
    }

    /**
     * サービス作成日時を設定します。
     *
     * @param createTimestamp サービス作成日時
     */
    public void setCreateTimestamp(Timestamp createTimestamp) {
        // Replaced by Hibernate when the row is inserted.
        this.createTimestamp = createTimestamp;
    }

    /**
     * サービス更新日時を取得します。
     *
     * @return サービス更新日時
     */
    public Timestamp getModifyTimestamp() {
        return modifyTimestamp;
    }

    /**
     * サービス更新日時を設定します。
     *
     * @param modifyTimestamp サービス更新日時
     */
    public void setModifyTimestamp(Timestamp modifyTimestamp) {
        // Refreshed by Hibernate on insert and on each flushed update.
        this.modifyTimestamp = modifyTimestamp;
    }

    /**
     * 利用製品エンティティを取得します。
     *
     * @return 利用製品エンティティ
     */
    public MobileProductEntity getMobileProductEntity() {
        return mobileProductEntity;
    }

    /**
     * 利用製品エンティティを設定します。
     *
     * @param mobileProductEntity 利用製品エンティティ
     */
    public void setMobileProductEntity(MobileProductEntity mobileProductEntity) {
        // Writes mobile_product_id; the product's service set is the inverse side and is not
        // updated here.
        this.mobileProductEntity = mobileProductEntity;
    }

    /**
     * サービスポートエンティティのセットを取得します。
     *
     * @return サービスポートエンティティのセット
     */
    public Set<MobileServicePortEntity> getMobileServicePortEntities() {
        // Lazy: the first read loads the ports and needs an open persistence context.
        return mobileServicePortEntities;
    }

    /**
     * サービスポートエンティティのセットを設定します。
     *
     * @param mobileServicePortEntities サービスポートエンティティのセット
     */
    public void setMobileServicePortEntities(Set<MobileServicePortEntity> mobileServicePortEntities) {
        // Changing this set alone writes nothing, because each port's mobileServiceEntity field
        // decides its column.
        this.mobileServicePortEntities = mobileServicePortEntities;
    }
}

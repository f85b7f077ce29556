/*
 * Maps mobile_service_port, which holds one binding name and one location path for a service. Each
 * port carries two foreign keys, mobile_service_id and mobile_product_id, both fetched eagerly, so
 * a port appears both in its service's port set and in its product's port set. Both links are
 * owned here and set independently; nothing in this class keeps the port's product equal to its
 * service's product. Removing either parent cascades to the port.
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
 * サービスポートエンティティクラスです。
 *
 */
@Entity
@Table(name = "mobile_service_port")
public class MobileServicePortEntity {

    /** サービスポートID */
    @Id
    @Column
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private BigDecimal mobileServicePortId;

    /** バインディング名 */
    @Column
    private String bindingName;

    /** ロケーションパス */
    @Column
    private String locationPath;

    /** サービスポート作成日時 */
    @CreationTimestamp
    @Column
    private Timestamp createTimestamp;

    /** サービスポート更新日時 */
    @UpdateTimestamp
    @Column
    private Timestamp modifyTimestamp;

    /** サービスエンティティ */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "mobile_service_id")
    private MobileServiceEntity mobileServiceEntity;

    /** 利用製品エンティティ */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "mobile_product_id")
    private MobileProductEntity mobileProductEntity;

    /**
     * サービスポートIDを取得します。
     *
     * @return サービスポートID
     */
    public BigDecimal getMobileServicePortId() {
        // Null until the insert has run, since the database assigns it.
        return mobileServicePortId;
    }

    /**
     * サービスポートIDを設定します。
     *
     * @param mobileServicePortId サービスポートID
     */
    public void setMobileServicePortId(BigDecimal mobileServicePortId) {
        this.mobileServicePortId = mobileServicePortId;
    }

    /**
     * バインディング名を取得します。
     *
     * @return バインディング名
     */
    public String getBindingName() {
        return bindingName;
    }

    /**
     * バインディング名を設定します。
     *
     * @param bindingName バインディング名
     */
    public void setBindingName(String bindingName) {
        this.bindingName = bindingName;
    }

    /**
     * ロケーションパスを取得します。
     *
     * @return ロケーションパス
     */
    public String getLocationPath() {
        return locationPath;
    }

    /**
     * ロケーションパスを設定します。
     *
     * @param locationPath ロケーションパス
     */
    public void setLocationPath(String locationPath) {
        // Stored as given; this class neither builds nor checks the path.
        this.locationPath = locationPath;
    }

    /**
     * サービスポート作成日時を取得します。
     *
     * @return サービスポート作成日時
     */
    public Timestamp getCreateTimestamp() {
        return createTimestamp;
    }

    /**
     * サービスポート作成日時を設定します。
     *
     * @param createTimestamp サービスポート作成日時
     */
    public void setCreateTimestamp(Timestamp createTimestamp) {
        // Replaced by Hibernate when the row is inserted.
        this.createTimestamp = createTimestamp;
    }

    /**
     * サービスポート更新日時を取得します。
     *
     * @return サービスポート更新日時
     */
    public Timestamp getModifyTimestamp() {
        return modifyTimestamp;
    }

    /**
     * サービスポート更新日時を設定します。
     *
     * @param modifyTimestamp サービスポート更新日時
     */
    public void setModifyTimestamp(Timestamp modifyTimestamp) {
        // Refreshed by Hibernate on insert and on each flushed update.
        this.modifyTimestamp = modifyTimestamp;
    }

    /**
     * サービスエンティティを取得します。
     *
     * @return サービスエンティティ
     */
    public MobileServiceEntity getMobileServiceEntity() {
        return mobileServiceEntity;
    }

    /**
     * サービスエンティティを設定します。
     *
     * @param mobileServiceEntity サービスエンティティ
     */
    public void setMobileServiceEntity(MobileServiceEntity mobileServiceEntity) {
        // Writes mobile_service_id; the service's port set is not updated here.
        this.mobileServiceEntity = mobileServiceEntity;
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
     * @param mobileProductEntity 利用製品エンティティ
     */
    public void setMobileProductEntity(MobileProductEntity mobileProductEntity) {
        // Writes mobile_product_id separately from the service link; it is set alongside the
        // service so that the port is listed under both parents.
        this.mobileProductEntity = mobileProductEntity;
    }
}

/*
 * Maps mobile_device_user, the row that joins a mobile user, a device and a SIM, and records the
 * latest access time. It owns all three foreign key columns, so pairing or unpairing is persisted
 * only by setting these fields; MobileDeviceEntity's back reference is mapped by this entity. All
 * three linked entities are fetched eagerly with the row. Before the row is removed, a lifecycle
 * callback clears the device's back reference, so the in-memory graph no longer points at the
 * removed row.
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
import jakarta.persistence.OneToOne;
import jakarta.persistence.PreRemove;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

/**
 * モバイル端末ユーザエンティティクラスです。
 *
 */
@Entity
@Table(name = "mobile_device_user")
public class MobileDeviceUserEntity {

    /** モバイル端末ユーザID */
    @Id
    @Column
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private BigDecimal mobileDeviceUserId;

    /** 最終アクセス日時 */
    @Column
    private Timestamp latestAccessTimestamp;

    /** 作成日時 */
    @CreationTimestamp
    @Column
    private Timestamp createTimestamp;

    /** 更新日時 */
    @UpdateTimestamp
    @Column
    private Timestamp modifyTimestamp;

    /** モバイルユーザエンティティ */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "mobile_user_id")
    private MobileUserEntity mobileUserEntity;

    /** モバイル端末エンティティ */
    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "mobile_device_id")
    private MobileDeviceEntity mobileDeviceEntity;

    /** モバイルSIMエンティティ */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "mobile_sim_id")
    private MobileSimEntity mobileSimEntity;

    /**
     * モバイル端末ユーザIDを取得します。
     *
     * @return モバイル端末ユーザID
     */
    public BigDecimal getMobileDeviceUserId() {
        // Null until the insert has run, because the database generates it.
        return mobileDeviceUserId;
    }

    /**
     * モバイル端末ユーザIDを設定します。
     *
     * @param mobileDeviceUserId モバイル端末ユーザID
     */
    public void setMobileDeviceUserId(BigDecimal mobileDeviceUserId) {
        this.mobileDeviceUserId = mobileDeviceUserId;
    }

    /**
     * 最終アクセス日時を取得します。
     * @return 最終アクセス日時
     */
    public Timestamp getLatestAccessTimestamp() {
        return latestAccessTimestamp;
    }

    /**
     * 最終アクセス日時を設定します。
     * @param latestAccessTimestamp 最終アクセス日時
     */
    public void setLatestAccessTimestamp(Timestamp latestAccessTimestamp) {
        // Set only by callers; unlike the audit columns, Hibernate does not fill this one.
        this.latestAccessTimestamp = latestAccessTimestamp;
    }

    /**
     * 作成日時を取得します。
     * @return 作成日時
     */
    public Timestamp getCreateTimestamp() {
        return createTimestamp;
    }

    /**
     * 作成日時を設定します。
     * @param createTimestamp 作成日時
     */
    public void setCreateTimestamp(Timestamp createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    /**
     * 更新日時を取得します。
     * @return 更新日時
     */
    public Timestamp getModifyTimestamp() {
        return modifyTimestamp;
    }

    /**
     * 更新日時を設定します。
     * @param modifyTimestamp 更新日時
     */
    public void setModifyTimestamp(Timestamp modifyTimestamp) {
        this.modifyTimestamp = modifyTimestamp;
    }

    /**
     * モバイルユーザエンティティを取得します。
     * @return モバイルユーザエンティティ
     */
    public MobileUserEntity getMobileUserEntity() {
        // Many device-user rows can point at the same mobile user through the mobile_user_id
        // column.
        return mobileUserEntity;
    }

    /**
     * モバイルユーザエンティティを設定します。
     * @param mobileUserEntity モバイルユーザエンティティ
     */
    public void setMobileUserEntity(MobileUserEntity mobileUserEntity) {
        this.mobileUserEntity = mobileUserEntity;
    }

    /**
     * モバイル端末エンティティを取得します。
     * @return モバイル端末エンティティ
     */
    public MobileDeviceEntity getMobileDeviceEntity() {
        return mobileDeviceEntity;
    }

    /**
     * モバイル端末エンティティを設定します。
     * @param mobileDeviceEntity モバイル端末エンティティ
     */
    public void setMobileDeviceEntity(MobileDeviceEntity mobileDeviceEntity) {
        // This is the owning side of the one-to-one link, so this assignment is what writes
        // mobile_device_id. The device's own back reference is not updated here, so code that
        // reads it within the same session has to set it as well.
        this.mobileDeviceEntity = mobileDeviceEntity;
    }

    /**
     * モバイルSIMエンティティを取得します。
     * @return モバイルSIMエンティティ
     */
    public MobileSimEntity getMobileSimEntity() {
        return mobileSimEntity;
    }

    /**
     * モバイルSIMエンティティを設定します。
     * @param mobileSimEntity モバイルSIMエンティティ
     */
    public void setMobileSimEntity(MobileSimEntity mobileSimEntity) {
        // Many device-user rows can share one SIM through the mobile_sim_id column.
        this.mobileSimEntity = mobileSimEntity;
    }

    /**
     * 削除時に端末側の参照を外します(外さないと Hibernate 6.6 が TransientObjectException を投げます)。
     */
    @PreRemove
    private void unlinkMobileDevice() {
        // JPA calls this before the entity is removed; a device-user with no device skips the
        // unlink.
        if (mobileDeviceEntity != null) {
            // Only the in-memory field on the device changes; because that side is mappedBy, no
            // column is written by this.
            mobileDeviceEntity.setMobileDeviceUserEntity(null);
        }
    }
}

/*
 * Maps one row of mobile_device_remote_wipe_event, which records a wipe request for a device by
 * its identifier strings. The row has no JPA association to MobileDeviceEntity. Its guid and
 * platformCode are plain string columns, so nothing ties them to an existing device row or keeps
 * them in step with it. The key is assigned by the database on insert, and Hibernate sets both
 * timestamps.
 */
package com.cybozu.remote.client.db.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

/**
 * WIPE依頼情報エンティティクラスです。
 *
 */
@Entity
@Table(name = "mobile_device_remote_wipe_event")
public class MobileDeviceRemoteWipeEventEntity {

    /** モバイル端末WIPE依頼情報ID */
    @Id
    @Column
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private BigDecimal mobileDeviceRemoteWipeEventId;

    /** SPPM端末ID */
    @Column
    private String sppmDeviceId;

    /** モバイル端末識別子 */
    @Column
    private String guid;

    /** プラットフォームコード */
    @Column
    private String platformCode;

    /** 作成日時 */
    @CreationTimestamp
    @Column
    private Timestamp createTimestamp;

    /** 更新日時 */
    @UpdateTimestamp
    @Column
    private Timestamp modifyTimestamp;

    /**
     * モバイル端末WIPE依頼情報IDを取得します。
     *
     * @return モバイル端末WIPE依頼情報ID
     */
    public BigDecimal getMobileDeviceRemoteWipeEventId() {
        // Null before the insert has run, since the IDENTITY strategy lets the database assign it.
        return mobileDeviceRemoteWipeEventId;
    }

    /**
     * モバイル端末WIPE依頼情報IDを設定します。
     *
     * @param mobileDeviceRemoteWipeEventId モバイル端末WIPE依頼情報ID
     */
    public void setMobileDeviceRemoteWipeEventId(BigDecimal mobileDeviceRemoteWipeEventId) {
        this.mobileDeviceRemoteWipeEventId = mobileDeviceRemoteWipeEventId;
    }

    /**
     * SPPM端末IDを取得します。
     *
     * @return SPPM端末ID
     */
    public String getSppmDeviceId() {
        return sppmDeviceId;
    }

    /**
     * SPPM端末IDを設定します。
     *
     * @param sppmDeviceId SPPM端末ID
     */
    public void setSppmDeviceId(String sppmDeviceId) {
        this.sppmDeviceId = sppmDeviceId;
    }

    /**
     * モバイル端末識別子を取得します。
     *
     * @return モバイル端末識別子
     */
    public String getGuid() {
        // A plain column, not a foreign key; finding the matching device means comparing this
        // value against mobile_device explicitly.
        return guid;
    }

    /**
     * モバイル端末識別子を設定します。
     *
     * @param guid モバイル端末識別子
     */
    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * プラットフォームコードを取得します。
     *
     * @return プラットフォームコード
     */
    public String getPlatformCode() {
        return platformCode;
    }

    /**
     * プラットフォームコードを設定します。
     *
     * @param platformCode プラットフォームコード
     */
    public void setPlatformCode(String platformCode) {
        this.platformCode = platformCode;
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
        // Replaced by Hibernate at insert time, so a value set before persisting does not survive.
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
        // Refreshed by Hibernate on insert and on each flushed update of the row.
        this.modifyTimestamp = modifyTimestamp;
    }
}

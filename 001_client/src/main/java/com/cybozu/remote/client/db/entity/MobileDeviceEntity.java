/*
 * Maps one row of the mobile_device table to a JPA entity holding a device's identifying strings,
 * SIM-check settings and audit timestamps. Its primary key is assigned by the database on insert,
 * and Hibernate fills in the two audit timestamps rather than callers. The device is the inverse
 * side of a one-to-one link with MobileDeviceUserEntity. The foreign key column lives in
 * mobile_device_user, so the pairing is persisted only through that entity, and the linked
 * device-user is loaded eagerly together with the device.
 */
package com.cybozu.remote.client.db.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

/**
 * モバイル端末エンティティクラスです。
 *
 */
@Entity
@Table(name = "mobile_device")
public class MobileDeviceEntity {

    /** モバイル端末ID */
    @Id
    @Column
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private BigDecimal mobileDeviceId;

    /** GUID */
    @Column
    private String guid;

    /** モデル名 */
    @Column
    private String modelName;

    /** プラットフォームコード */
    @Column
    private String platformCode;

    /** 現在のアプリバージョン */
    @Column
    private String currentApplicationVersion;

    /** SIMチェックタイプ */
    @Column
    private String simCheckType;

    /** SIMチェックOFF開始日時 */
    @Column
    private Timestamp simCheckOffStartTimestamp;

    /** SIMチェックOFF終了日時 */
    @Column
    private Timestamp simCheckOffEndTimestamp;

    /** 作成日時 */
    @CreationTimestamp
    @Column
    private Timestamp createTimestamp;

    /** 更新日時 */
    @UpdateTimestamp
    @Column
    private Timestamp modifyTimestamp;

    /** モバイル端末ユーザ情報 */
    @OneToOne(mappedBy = "mobileDeviceEntity", fetch = FetchType.EAGER)
    private MobileDeviceUserEntity mobileDeviceUserEntity;

    /**
     * モバイル端末IDを取得します。
     *
     * @return モバイル端末ID
     */
    public BigDecimal getMobileDeviceId() {
        // Null until the entity has been persisted and its insert has run, because the IDENTITY
        // strategy takes the value from the database.
        return mobileDeviceId;
    }

    /**
     * モバイル端末IDを設定します。
     *
     * @param mobileDeviceId モバイル端末ID
     */
    public void setMobileDeviceId(BigDecimal mobileDeviceId) {
        // For new rows leave this unset: with a generated id, persist treats an object that
        // already carries an id as detached rather than new.
        this.mobileDeviceId = mobileDeviceId;
    }

    /**
     * GUIDを取得します。
     *
     * @return GUID
     */
    public String getGuid() {
        return guid;
    }

    /**
     * GUIDを設定します。
     *
     * @param guid GUID
     */
    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * モデル名を取得します。
     *
     * @return モデル名
     */
    public String getModelName() {
        return modelName;
    }

    /**
     * モデル名を設定します。
     *
     * @param modelName モデル名
     */
    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    /**
     * プラットフォームコードを取得します。
     * @return プラットフォームコード
     */
    public String getPlatformCode() {
        return platformCode;
    }

    /**
     * プラットフォームコードを設定します。
     * @param platformCode プラットフォームコード
     */
    public void setPlatformCode(String platformCode) {
        this.platformCode = platformCode;
    }

    /**
     * 現在のアプリケーションバージョンを取得します。
     * @return 現在のアプリケーションバージョン
     */
    public String getCurrentApplicationVersion() {
        return currentApplicationVersion;
    }

    /**
     * 現在のアプリケーションバージョンを設定します。
     * @param currentApplicationVersion 現在のアプリケーションバージョン
     */
    public void setCurrentApplicationVersion(String currentApplicationVersion) {
        this.currentApplicationVersion = currentApplicationVersion;
    }

    /**
     * SIMチェックタイプを取得します。
     * @return SIMチェックタイプ
     */
    public String getSimCheckType() {
        return simCheckType;
    }

    /**
     * SIMチェックタイプを設定します。
     * @param simCheckType SIMチェックタイプ
     */
    public void setSimCheckType(String simCheckType) {
        this.simCheckType = simCheckType;
    }

    /**
     * SIMチェックOFF開始時間を取得します。
     * @return SIMチェックOFF開始時間
     */
    public Timestamp getSimCheckOffStartTimestamp() {
        return simCheckOffStartTimestamp;
    }

    /**
     * SIMチェックOFF開始時間を設定します。
     * @param simCheckOffStartTimestamp SIMチェックOFF開始時間
     */
    public void setSimCheckOffStartTimestamp(Timestamp simCheckOffStartTimestamp) {
        // Stored exactly as given; this entity does not check that the start precedes the end, or
        // that either end of the period is non-null.
        this.simCheckOffStartTimestamp = simCheckOffStartTimestamp;
    }

    /**
     * SIMチェックOFF終了時間を取得します。
     * @return SIMチェックOFF終了時間
     */
    public Timestamp getSimCheckOffEndTimestamp() {
        return simCheckOffEndTimestamp;
    }

    /**
     * SIMチェックOFF終了時間を設定します。
     * @param simCheckOffEndTimestamp SIMチェックOFF終了時間
     */
    public void setSimCheckOffEndTimestamp(Timestamp simCheckOffEndTimestamp) {
        this.simCheckOffEndTimestamp = simCheckOffEndTimestamp;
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
        // Hibernate fills this column when the row is inserted, so a value set here before the
        // first flush is replaced.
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
        // Hibernate refreshes this on insert and on each flush that updates the row, overriding
        // any value set here.
        this.modifyTimestamp = modifyTimestamp;
    }

    /**
     * モバイル端末ユーザエンティティを取得します。
     * @return モバイル端末ユーザエンティティ
     */
    public MobileDeviceUserEntity getMobileDeviceUserEntity() {
        // Loaded eagerly with the device; null when no mobile_device_user row refers to this
        // device.
        return mobileDeviceUserEntity;
    }

    /**
     * モバイル端末ユーザエンティティを設定します。
     * @param mobileDeviceUserEntity モバイル端末ユーザエンティティ
     */
    public void setMobileDeviceUserEntity(MobileDeviceUserEntity mobileDeviceUserEntity) {
        // This side is mappedBy, so the assignment changes only the in-memory object and writes no
        // column; linking or unlinking in the database is done by setting the device on
        // MobileDeviceUserEntity. That entity also clears this field itself just before it is
        // removed.
        this.mobileDeviceUserEntity = mobileDeviceUserEntity;
    }
}

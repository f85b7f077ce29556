/*
 * Maps one row of the mobile_sim table, holding a SIM's phone number, mail and remarks, and
 * exposes the mobile device users that point at it. The link is owned by the device user's
 * mobileSimEntity, so this entity only reads it lazily. The database generates the ID, and
 * Hibernate sets the timestamps on insert and update.
 */
package com.cybozu.remote.client.db.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

/**
 * SIMエンティティクラスです。
 *
 */
@Entity
@Table(name = "mobile_sim")
public class MobileSimEntity {

    /** モバイルSIMID */
    @Id
    @Column
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private BigDecimal mobileSimId;

    /** 電話番号 */
    @Column
    private String tel;

    /** メールアドレス */
    @Column
    private String mail;

    /** 備考 */
    @Column
    private String remarks;

    /** 作成日時 */
    @CreationTimestamp
    @Column
    private Timestamp createTimestamp;

    /** 更新日時 */
    @UpdateTimestamp
    @Column
    private Timestamp modifyTimestamp;

    /** このSIMを使うモバイル端末ユーザ */
    @OneToMany(mappedBy = "mobileSimEntity", fetch = FetchType.LAZY)
    private List<MobileDeviceUserEntity> mobileDeviceUserEntities;

    /**
     * モバイルSIMIDを取得します。
     *
     * @return モバイルSIMID
     */
    public BigDecimal getMobileSimId() {
        // Generated by a database identity column, so it is null before the entity is persisted.
        return mobileSimId;
    }

    /**
     * モバイルSIMIDを設定します。
     *
     * @param mobileSimId モバイルSIMID
     */
    public void setMobileSimId(BigDecimal mobileSimId) {
        this.mobileSimId = mobileSimId;
    }

    /**
     * 電話番号を取得します。
     *
     * @return 電話番号
     */
    public String getTel() {
        return tel;
    }

    /**
     * 電話番号を設定します。
     *
     * @param tel 電話番号
     */
    public void setTel(String tel) {
        this.tel = tel;
    }

    /**
     * メールアドレスを取得します。
     *
     * @return メールアドレス
     */
    public String getMail() {
        return mail;
    }

    /**
     * メールアドレスを設定します。
     *
     * @param mail メールアドレス
     */
    public void setMail(String mail) {
        this.mail = mail;
    }

    /**
     * 備考を取得します。
     *
     * @return 備考
     */
    public String getRemarks() {
        return remarks;
    }

    /**
     * 備考を設定します。
     *
     * @param remarks 備考
     */
    public void setRemarks(String remarks) {
        this.remarks = remarks;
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
        // Overwritten by Hibernate on insert through @CreationTimestamp, so a value set here
        // before saving is not kept.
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
        // Refreshed by Hibernate on each update through @UpdateTimestamp.
        this.modifyTimestamp = modifyTimestamp;
    }

    /**
     * このSIMを使うモバイル端末ユーザエンティティを取得します。
     *
     * @return モバイル端末ユーザエンティティのリスト
     */
    public List<MobileDeviceUserEntity> getMobileDeviceUserEntities() {
        // A lazy inverse collection: it is read from the device users' mobileSimEntity links and
        // needs an open session to load. The order is not fixed, because there is no ordering
        // annotation.
        return mobileDeviceUserEntities;
    }

    /**
     * このSIMを使うモバイル端末ユーザエンティティを設定します。
     *
     * @param mobileDeviceUserEntities モバイル端末ユーザエンティティのリスト
     */
    public void setMobileDeviceUserEntities(List<MobileDeviceUserEntity> mobileDeviceUserEntities) {
        // Replacing the list does not move any device user to or from this SIM; only the device
        // user's own mobileSimEntity field writes the foreign key.
        this.mobileDeviceUserEntities = mobileDeviceUserEntities;
    }
}

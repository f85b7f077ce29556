/*
 * Maps one row of the license table, keyed by license type, and exposes it through the ILicense
 * interface. The stored columns are returned as they are, while license ID, remote ID and invalid
 * flag return fixed values because there are no columns for them. Neither timestamp has a
 * Hibernate annotation, so both are written only through the setters.
 */
package com.cybozu.remote.client.db.entity;

import com.cybozu.remote.common.license.ILicense;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

/**
 * ライセンスエンティティクラスです。
 * ライセンス種別ごとに1件で、種別IDを主キーとします。
 *
 */
@Entity
@Table(name = "license")
public class LicenseEntity implements ILicense {

    /** ライセンス種別ID */
    @Id
    @Column
    private int licenseTypeId;

    /** プランID */
    @Column
    private int planId;

    /** 支払い種別ID */
    @Column
    private int paymentTypeId;

    /** ライセンス数 */
    @Column
    private BigDecimal licenseNum;

    /** 開始日 */
    @Column
    private Date startDate;

    /** 有効期限 */
    @Column
    private Date expireDate;

    /** 作成日時 */
    @Column
    private Timestamp createTimestamp;

    /** 更新日時 */
    @Column
    private Timestamp modifyTimestamp;

    /**
     * ライセンスIDを取得します。クライアントでは保持しないため常にnullです。
     *
     * @return null
     */
    @Override
    public Long getLicenseId() {
        return null;
    }

    /**
     * リモートIDを取得します。クライアントでは保持しないため常に0です。
     *
     * @return 0
     */
    @Override
    public int getRemoteId() {
        return 0;
    }

    /**
     * 無効フラグを取得します。クライアントが受け取るライセンスは常に有効です。
     *
     * @return false
     */
    @Override
    public boolean getInvalidFlg() {
        return false;
    }

    @Override
    public int getLicenseTypeId() {
        // The license type ID is the primary key and is not generated, so it must be set before
        // the entity is saved; saving the same type again targets the same row.
        return licenseTypeId;
    }

    public void setLicenseTypeId(int licenseTypeId) {
        this.licenseTypeId = licenseTypeId;
    }

    @Override
    public int getPlanId() {
        return planId;
    }

    public void setPlanId(int planId) {
        this.planId = planId;
    }

    @Override
    public int getPaymentTypeId() {
        return paymentTypeId;
    }

    public void setPaymentTypeId(int paymentTypeId) {
        this.paymentTypeId = paymentTypeId;
    }

    @Override
    public BigDecimal getLicenseNum() {
        // Kept as BigDecimal to match the interface, and may be null when the column is empty.
        return licenseNum;
    }

    public void setLicenseNum(BigDecimal licenseNum) {
        this.licenseNum = licenseNum;
    }

    @Override
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    @Override
    public Date getExpireDate() {
        // java.sql.Date carries no time of day, so both the start date and this expiry date are
        // whole days.
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public Timestamp getCreateTimestamp() {
        return createTimestamp;
    }

    public void setCreateTimestamp(Timestamp createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    public Timestamp getModifyTimestamp() {
        return modifyTimestamp;
    }

    public void setModifyTimestamp(Timestamp modifyTimestamp) {
        this.modifyTimestamp = modifyTimestamp;
    }
}

/*
 * Carries a license's type, plan and payment type, taken from enums in the common constant
 * package, together with its licenseNum and its start and expiry dates.
 */
package com.cybozu.remote.client.system.dto;

import com.cybozu.remote.common.constant.LicenseType;
import com.cybozu.remote.common.constant.PaymentType;
import com.cybozu.remote.common.constant.PlanType;

import java.time.LocalDate;

/**
 * ライセンス情報
 */
public class LicenseDto {
    private LicenseType licenseType;
    private PlanType planType;
    private PaymentType paymentType;
    /**
     * An int, so an unset value reads as 0.
     */
    private int licenseNum;
    /**
     * Both dates are LocalDate, so the period carries no time of day or time zone.
     */
    private LocalDate startDate;
    /**
     * The setters store any value, including null, and do not compare startDate with expireDate.
     */
    private LocalDate expireDate;

    public LicenseType getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(LicenseType licenseType) {
        this.licenseType = licenseType;
    }

    public PlanType getPlanType() {
        return planType;
    }

    public void setPlanType(PlanType planType) {
        this.planType = planType;
    }

    public PaymentType getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(PaymentType paymentType) {
        this.paymentType = paymentType;
    }

    public int getLicenseNum() {
        return licenseNum;
    }

    public void setLicenseNum(int licenseNum) {
        this.licenseNum = licenseNum;
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    public void setStartDate(LocalDate startDate) {
        this.startDate = startDate;
    }

    public LocalDate getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(LocalDate expireDate) {
        this.expireDate = expireDate;
    }
}

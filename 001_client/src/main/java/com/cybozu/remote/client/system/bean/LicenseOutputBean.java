/*
 * Response describing a license: a plan name, a license count, and start and expiry dates. The
 * dates are kept as plain strings, so no date format is enforced here.
 */
package com.cybozu.remote.client.system.bean;

/**
 * ライセンス
 */
public class LicenseOutputBean {

    private String plan;

    /**
     * A primitive int, so the count reads 0 rather than null when it was never set.
     */
    private int licenseNum;

    private String startDate;

    private String expireDate;

    public String getPlan() {
        return plan;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public int getLicenseNum() {
        return licenseNum;
    }

    public void setLicenseNum(int licenseNum) {
        this.licenseNum = licenseNum;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }
}

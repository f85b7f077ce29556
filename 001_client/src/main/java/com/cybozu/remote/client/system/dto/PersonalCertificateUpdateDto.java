/*
 * Carries edits to an existing personal certificate, identified by certificateId, with a new name,
 * expiry date, remarks and product ID list.
 */
package com.cybozu.remote.client.system.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

/**
 * 個人証明書の更新内容
 */
public class PersonalCertificateUpdateDto {
    /**
     * Unlike PersonalCertificateIssueDto this has an ID but no friendly name, so the friendly name
     * cannot be changed through this object.
     */
    private BigDecimal certificateId;
    private String name;
    private LocalDate expiredAt;
    private String remarks;
    /**
     * Stored as passed; a null list and an empty list remain distinct values.
     */
    private List<BigDecimal> productIds;

    public BigDecimal getCertificateId() {
        return certificateId;
    }

    public void setCertificateId(BigDecimal certificateId) {
        this.certificateId = certificateId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocalDate getExpiredAt() {
        return expiredAt;
    }

    public void setExpiredAt(LocalDate expiredAt) {
        this.expiredAt = expiredAt;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public List<BigDecimal> getProductIds() {
        return productIds;
    }

    public void setProductIds(List<BigDecimal> productIds) {
        this.productIds = productIds;
    }
}

/*
 * Carries what is needed to issue a personal certificate: name, friendly name, expiry date,
 * remarks and the IDs of the products to grant. It has no certificate ID.
 */
package com.cybozu.remote.client.system.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

/**
 * 個人証明書の発行内容
 */
public class PersonalCertificateIssueDto {
    private String name;
    private String friendlyName;
    private LocalDate expiredAt;
    private String remarks;
    /**
     * Product IDs are BigDecimal, the same type as ProductDto and ProductAccessDto IDs; the list
     * is stored by reference and may be null.
     */
    private List<BigDecimal> productIds;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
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

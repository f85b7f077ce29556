/*
 * Carries a user CSV import request: the target product ID, a header-row skip flag, the user
 * identifier type and the CSV content.
 */
package com.cybozu.remote.client.system.dto;

import com.cybozu.remote.client.system.constant.UserIdentifierType;

import java.math.BigDecimal;

/**
 * ユーザーCSVインポートの内容
 */
public class CsvImportDto {
    private BigDecimal productId;
    /**
     * A primitive flag, so an unset value reads as false.
     */
    private boolean skipHeaderRow;
    private UserIdentifierType userIdentifierType;
    /**
     * The CSV content is held as a single String.
     */
    private String csv;

    public BigDecimal getProductId() {
        return productId;
    }

    public void setProductId(BigDecimal productId) {
        this.productId = productId;
    }

    public boolean isSkipHeaderRow() {
        return skipHeaderRow;
    }

    public void setSkipHeaderRow(boolean skipHeaderRow) {
        this.skipHeaderRow = skipHeaderRow;
    }

    public UserIdentifierType getUserIdentifierType() {
        return userIdentifierType;
    }

    public void setUserIdentifierType(UserIdentifierType userIdentifierType) {
        this.userIdentifierType = userIdentifierType;
    }

    public String getCsv() {
        return csv;
    }

    public void setCsv(String csv) {
        this.csv = csv;
    }
}

/*
 * Bundles the product ID, output locale and header-row flag for a user CSV export.
 */
package com.cybozu.remote.client.system.dto;

import com.cybozu.remote.client.system.constant.Locale;

import java.math.BigDecimal;

/**
 * ユーザーCSVエクスポートの条件
 */
public class CsvExportDto {
    private BigDecimal productId;
    /**
     * This Locale is the project's own type from the system.constant package, not
     * java.util.Locale.
     */
    private Locale locale;
    /**
     * Reads as false when not set.
     */
    private boolean useHeaderRow;

    public BigDecimal getProductId() {
        return productId;
    }

    public void setProductId(BigDecimal productId) {
        this.productId = productId;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public boolean isUseHeaderRow() {
        return useHeaderRow;
    }

    public void setUseHeaderRow(boolean useHeaderRow) {
        this.useHeaderRow = useHeaderRow;
    }
}

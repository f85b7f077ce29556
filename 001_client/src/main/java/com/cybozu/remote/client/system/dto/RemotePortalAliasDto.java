/*
 * Pairs a product ID with the alias it is shown under in the remote portal; both are null until
 * set.
 */
package com.cybozu.remote.client.system.dto;

import java.math.BigDecimal;

/**
 * リモートポータルでの製品の別名
 */
public class RemotePortalAliasDto {
    private BigDecimal productId;
    private String alias;

    public BigDecimal getProductId() {
        return productId;
    }

    public void setProductId(BigDecimal productId) {
        this.productId = productId;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}

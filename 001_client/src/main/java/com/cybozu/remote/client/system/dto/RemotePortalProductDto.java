/*
 * Describes a product listed in the remote portal: its ID, name, version and alias.
 */
package com.cybozu.remote.client.system.dto;

import java.math.BigDecimal;

/**
 * リモートポータルに表示する製品
 */
public class RemotePortalProductDto {
    private BigDecimal productId;
    private String name;
    private String version;
    /**
     * alias pairs with productId here, as in RemotePortalAliasDto, which carries only those two
     * fields.
     */
    private String alias;

    public BigDecimal getProductId() {
        return productId;
    }

    public void setProductId(BigDecimal productId) {
        this.productId = productId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}

/*
 * Holds the editable fields of an existing third-party product, keyed by a numeric product
 * identifier, as a plain mutable bean with no validation or defaults.
 */
package com.cybozu.remote.client.system.dto;

import java.math.BigDecimal;
import java.util.List;

/**
 * サードパーティー製品の更新内容
 */
public class ThirdPartyProductUpdateDto {
    /**
     * Selects which product the update applies to; unlike the add DTO there is no usePaths flag
     * here, only the paths list itself.
     */
    private BigDecimal productId;
    private String accessPoint;
    private String name;
    private List<String> paths;

    public BigDecimal getProductId() {
        return productId;
    }

    public void setProductId(BigDecimal productId) {
        this.productId = productId;
    }

    public String getAccessPoint() {
        return accessPoint;
    }

    public void setAccessPoint(String accessPoint) {
        this.accessPoint = accessPoint;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getPaths() {
        return paths;
    }

    public void setPaths(List<String> paths) {
        this.paths = paths;
    }
}

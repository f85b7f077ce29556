/*
 * Describes one product a certificate can reach: its ID, name, version, access URL and
 * kunaiAccessPath, all null until set.
 */
package com.cybozu.remote.client.system.dto;

import java.math.BigDecimal;

/**
 * 証明書でアクセスできる製品
 */
public class ProductAccessDto {
    /**
     * This BigDecimal id is the same type the issue and update DTOs use in their productIds lists.
     */
    private BigDecimal id;
    private String name;
    private String version;
    private String accessUrl;
    /**
     * kunaiAccessPath also appears on ProductDto.
     */
    private String kunaiAccessPath;

    public BigDecimal getId() {
        return id;
    }

    public void setId(BigDecimal id) {
        this.id = id;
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

    public String getAccessUrl() {
        return accessUrl;
    }

    public void setAccessUrl(String accessUrl) {
        this.accessUrl = accessUrl;
    }

    public String getKunaiAccessPath() {
        return kunaiAccessPath;
    }

    public void setKunaiAccessPath(String kunaiAccessPath) {
        this.kunaiAccessPath = kunaiAccessPath;
    }
}

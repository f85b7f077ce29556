/*
 * Describes a registered product: ID, name, version, access point, two flags, its personal
 * certificates, a list of paths, a user count and kunaiAccessPath. It is a mutable bean whose
 * setters store values as given, including list references.
 */
package com.cybozu.remote.client.system.dto;

import java.math.BigDecimal;
import java.util.List;

/**
 * 製品の情報
 */
public class ProductDto {
    private BigDecimal id;
    private String productName;
    private String productVersion;
    private String accessPoint;
    /**
     * convertible and cybozuProduct are primitives that read as false until set.
     */
    private boolean convertible;
    private boolean cybozuProduct;
    /**
     * Each entry is a full PersonalCertificateDto, whose own products list uses ProductAccessDto
     * rather than ProductDto.
     */
    private List<PersonalCertificateDto> certificates;
    /**
     * paths is a list of Strings, null until set.
     */
    private List<String> paths;
    /**
     * userCount is an int, so it reads as 0 until set.
     */
    private int userCount;
    private String kunaiAccessPath;

    public BigDecimal getId() {
        return id;
    }

    public void setId(BigDecimal id) {
        this.id = id;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public String getAccessPoint() {
        return accessPoint;
    }

    public void setAccessPoint(String accessPoint) {
        this.accessPoint = accessPoint;
    }

    public boolean isConvertible() {
        return convertible;
    }

    public void setConvertible(boolean convertible) {
        this.convertible = convertible;
    }

    public boolean isCybozuProduct() {
        return cybozuProduct;
    }

    public void setIsCybozuProduct(boolean cybozuProduct) {
        this.cybozuProduct = cybozuProduct;
    }

    public List<PersonalCertificateDto> getCertificates() {
        return certificates;
    }

    public void setCertificates(List<PersonalCertificateDto> certificates) {
        this.certificates = certificates;
    }

    public List<String> getPaths() {
        return paths;
    }

    public void setPaths(List<String> paths) {
        this.paths = paths;
    }

    public int getUserCount() {
        return userCount;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    public String getKunaiAccessPath() {
        return kunaiAccessPath;
    }

    public void setKunaiAccessPath(String kunaiAccessPath) {
        this.kunaiAccessPath = kunaiAccessPath;
    }
}

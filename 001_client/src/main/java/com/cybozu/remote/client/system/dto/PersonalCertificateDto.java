/*
 * Describes one personal certificate: its ID, name, validity and issued flags, dates, remarks,
 * friendly name, UUID, password and the products it can reach. Fields are set one by one through
 * setters with no checks, and the product list is held by reference.
 */
package com.cybozu.remote.client.system.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

/**
 * 個人証明書の情報
 */
public class PersonalCertificateDto {
    private BigDecimal certificateId;
    private String name;
    /**
     * invalid and issued are primitives, so both read as false until set.
     */
    private boolean invalid;
    /**
     * expiredAt is a date only, while the created, updated and last access fields carry a time of
     * day.
     */
    private LocalDate expiredAt;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    private LocalDateTime lastAccess;
    private String remarks;
    /**
     * friendlyName also appears in CertificateDto and PersonalCertificateDownloadDto.
     */
    private String friendlyName;
    /**
     * uuid is a String, like the uuid field of PersonalCertificateResponseDto.
     */
    private String uuid;
    private String password;
    /**
     * Each entry is a ProductAccessDto, the same element type CertificateDto uses for master
     * certificates; the list is stored as passed.
     */
    private List<ProductAccessDto> products;
    private boolean issued;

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

    public boolean isInvalid() {
        return invalid;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    public LocalDate getExpiredAt() {
        return expiredAt;
    }

    public void setExpiredAt(LocalDate expiredAt) {
        this.expiredAt = expiredAt;
    }

    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(LocalDateTime createdAt) {
        this.createdAt = createdAt;
    }

    public LocalDateTime getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(LocalDateTime updatedAt) {
        this.updatedAt = updatedAt;
    }

    public LocalDateTime getLastAccess() {
        return lastAccess;
    }

    public void setLastAccess(LocalDateTime lastAccess) {
        this.lastAccess = lastAccess;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public List<ProductAccessDto> getProducts() {
        return products;
    }

    public void setProducts(List<ProductAccessDto> products) {
        this.products = products;
    }

    public boolean isIssued() {
        return issued;
    }

    public void setIssued(boolean issued) {
        this.issued = issued;
    }
}

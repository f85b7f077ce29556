/*
 * Carries one personal certificate out to JSON through Jackson, with the expiry date written as
 * uuuu-MM-dd and timestamps as uuuu-MM-dd HH:mm:ss. The lastAccess and products fields are dropped
 * from the JSON when null, so clients see those keys only when they are set, while every other
 * field is always written.
 */
package com.cybozu.remote.client.system.bean;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

/**
 * 個人証明書
 */
public class PersonalCertificateOutputBean {

    private long id;

    private String name;

    private boolean isInvalid;

    @JsonFormat(pattern = "uuuu-MM-dd")
    private LocalDate expiredAt;

    /**
     * The pattern stops at seconds, so any fraction of a second held by the value is not written
     * to the JSON text.
     */
    @JsonFormat(pattern = "uuuu-MM-dd HH:mm:ss")
    private LocalDateTime createdAt;

    @JsonFormat(pattern = "uuuu-MM-dd HH:mm:ss")
    private LocalDateTime updatedAt;

    /**
     * Omitted entirely from the JSON when null, so clients must treat a missing key the same as no
     * value.
     */
    @JsonFormat(pattern = "uuuu-MM-dd HH:mm:ss")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private LocalDateTime lastAccess;

    private String remarks;

    private String friendlyName;

    private String uuid;

    /**
     * No JsonInclude rule applies here, so this value is written whenever the bean is serialized,
     * and as null when unset.
     */
    private String password;

    /**
     * Left out of the JSON when null, so a response can carry the certificate with or without its
     * accessible products; an empty list is still written as [].
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<ProductAccessBean> products;

    /**
     * Exposed as the JSON property issued through the boolean is-getter.
     */
    private boolean issued;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Named getIsInvalid rather than isInvalid so that Jackson's bean naming yields the JSON
     * property "isInvalid"; a boolean isInvalid() getter would be exposed as "invalid".
     */
    public boolean getIsInvalid() {
        return isInvalid;
    }

    public void setIsInvalid(boolean isInvalid) {
        this.isInvalid = isInvalid;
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

    public List<ProductAccessBean> getProducts() {
        return products;
    }

    public void setProducts(List<ProductAccessBean> products) {
        this.products = products;
    }

    public boolean isIssued() {
        return issued;
    }

    public void setIssued(boolean issued) {
        this.issued = issued;
    }
}

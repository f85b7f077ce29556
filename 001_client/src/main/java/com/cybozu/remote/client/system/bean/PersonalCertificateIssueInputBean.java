/*
 * Holds the request body for issuing a personal certificate, with Jakarta Bean Validation
 * constraints whose message values ("required", "length_over_1000", "invalid") serve as the error
 * codes for failing fields. The fields are plain getter and setter properties with no logic of
 * their own.
 */
package com.cybozu.remote.client.system.bean;

import com.cybozu.remote.client.system.validation.Date;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.util.List;

/**
 * 発行する個人証明書
 */
public class PersonalCertificateIssueInputBean {

    @NotEmpty(message = "required")
    @Size(max = 1000, message = "length_over_1000")
    private String name;

    /**
     * Allows up to 18 characters from digits, ASCII letters, space and the punctuation , ' : ( ) -
     * + . ?, so "My Phone 1" passes, while a 19-character value or one containing an underscore
     * fails; NotEmpty still rejects the empty string that {0,18} would allow.
     */
    @NotEmpty(message = "required")
    @Pattern(regexp = "[0-9a-zA-Z ,':()\\-+.?]{0,18}", message = "invalid")
    private String friendlyName;

    /**
     * Kept as a string in uuuu-MM-dd form, the format given to the Date constraint.
     */
    @NotEmpty(message = "required")
    @Date(format = "uuuu-MM-dd")
    private String expiredAt;

    @Size(max = 1000, message = "length_over_1000")
    private String remarks;

    /**
     * Must be present but may be an empty list, since only NotNull is applied.
     */
    @NotNull(message = "required")
    private List<Long> productIds;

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

    public String getExpiredAt() {
        return expiredAt;
    }

    public void setExpiredAt(String expiredAt) {
        this.expiredAt = expiredAt;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public List<Long> getProductIds() {
        return productIds;
    }

    public void setProductIds(List<Long> productIds) {
        this.productIds = productIds;
    }
}

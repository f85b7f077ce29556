/*
 * Carries what a user login to a product needs: the product's access point, a user ID and a
 * password, all held as Strings and null until set.
 */
package com.cybozu.remote.client.system.dto;

/**
 * 製品へのユーザーログイン情報
 */
public class ProductLoginDto {
    private String accessPoint;
    private String userId;
    private String userPassword;

    public String getAccessPoint() {
        return accessPoint;
    }

    public void setAccessPoint(String accessPoint) {
        this.accessPoint = accessPoint;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }
}

/*
 * Holds the fields used to log a user in to a product: the product's access point, a password, a
 * user id and a login id. Unlike most of the other input beans it carries no validation
 * constraints, so any field may arrive null.
 */
package com.cybozu.remote.client.system.bean;

/**
 * 製品へのユーザーログイン情報
 */
public class ProductUserLoginInputBean {

    private String accessPoint;

    private String password;

    private String userId;

    private String loginId;

    public String getAccessPoint() {
        return accessPoint;
    }

    public void setAccessPoint(String accessPoint) {
        this.accessPoint = accessPoint;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }
}

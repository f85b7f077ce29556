/*
 * Input pairing a password with an access point for login. Neither field carries a validation
 * constraint, so null or empty values are not rejected by Bean Validation.
 */
package com.cybozu.remote.client.system.bean;

public class ProductPasswordLoginInputBean {

    private String password;

    private String accessPoint;


    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAccessPoint() {
        return accessPoint;
    }

    public void setAccessPoint(String accessPoint) {
        this.accessPoint = accessPoint;
    }

}

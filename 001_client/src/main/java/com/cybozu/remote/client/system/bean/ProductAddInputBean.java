/*
 * Input for adding a product by its access point, which must pass both NotEmpty and ValidUrl.
 * NotEmpty rejects null as well as an empty string.
 */
package com.cybozu.remote.client.system.bean;

import com.cybozu.remote.client.system.validation.ValidUrl;

import jakarta.validation.constraints.NotEmpty;

public class ProductAddInputBean {

    @NotEmpty(message = "required")
    @ValidUrl
    private String accessPoint;

    public String getAccessPoint() {
        return accessPoint;
    }

    public void setAccessPoint(String accessPoint) {
        this.accessPoint = accessPoint;
    }

}

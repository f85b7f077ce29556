/*
 * Response for the master certificate: the remote ID, an invalid flag, a friendly name, a password
 * and a list of ProductAccessBean items. Every object field, including products, stays null until
 * it is set.
 */
package com.cybozu.remote.client.system.bean;

import java.util.List;

/**
 * マスタ証明書
 */
public class MasterCertificateOutputBean {

    private String remoteId;

    private boolean isInvalid;

    private String friendlyName;

    private String password;

    private List<ProductAccessBean> products;

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    /**
     * Because both accessors use the IsInvalid form, Jackson maps this flag to the single JSON
     * property isInvalid when reading and when writing.
     */
    public boolean getIsInvalid() {
        return isInvalid;
    }

    public void setIsInvalid(boolean isInvalid) {
        this.isInvalid = isInvalid;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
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
}

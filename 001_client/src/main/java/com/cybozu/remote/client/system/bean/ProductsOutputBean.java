/*
 * Splits product entries into two lists, each written as its own top-level property of the JSON
 * response; nothing here fills, checks or orders either list.
 */
package com.cybozu.remote.client.system.bean;

import java.util.List;

public class ProductsOutputBean {
    private List<ProductOutputBean> cybozu;
    private List<ProductOutputBean> thirdParty;

    public List<ProductOutputBean> getCybozu() {
        return cybozu;
    }

    public void setCybozu(List<ProductOutputBean> cybozu) {
        this.cybozu = cybozu;
    }

    public List<ProductOutputBean> getThirdParty() {
        return thirdParty;
    }

    public void setThirdParty(List<ProductOutputBean> thirdParty) {
        this.thirdParty = thirdParty;
    }
}

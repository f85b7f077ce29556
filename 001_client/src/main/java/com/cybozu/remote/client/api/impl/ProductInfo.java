/*
 * Binds the product_info API name to the shared base class, adding no parameters or behaviour of
 * its own.
 */
package com.cybozu.remote.client.api.impl;

import com.cybozu.remote.client.api.APIServer;
import com.cybozu.remote.client.api.AbstractCybozuAPI;

/**
 * product_infoを利用して製品情報を確認します。
 *
 */
public class ProductInfo extends AbstractCybozuAPI {

    /**
     * コンストラクタ
     *
     * @param server APIサーバ
     */
    public ProductInfo(APIServer server) {
        super(server);
    }

    /**
     * Only the base class setup runs; no parameters are added here.
     */
    @Override
    protected void initParams() {
        super.initParams();
    }

    @Override
    public String getApiId() {
        return "product_info";
    }

}

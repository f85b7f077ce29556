/*
 * Binds the common_api_info API name to the shared base class, adding no parameters or behaviour
 * of its own.
 */
package com.cybozu.remote.client.api.impl;

import com.cybozu.remote.client.api.APIServer;
import com.cybozu.remote.client.api.AbstractCybozuAPI;

/**
 * common_api_infoを利用して利用可能なAPI一覧を取得します。
 *
 */
public class CommonApiInfo extends AbstractCybozuAPI {
    /**
     * コンストラクタ
     *
     * @param server APIサーバ
     */
    public CommonApiInfo(APIServer server) {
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
        return "common_api_info";
    }

}

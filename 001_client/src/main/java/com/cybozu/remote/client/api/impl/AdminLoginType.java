/*
 * Binds the admin_login_type API name to the shared base class, adding no parameters or behaviour
 * of its own.
 */
package com.cybozu.remote.client.api.impl;

import com.cybozu.remote.client.api.APIServer;
import com.cybozu.remote.client.api.AbstractCybozuAPI;

/**
 * admin_login_type APIを実行します。
 *
 */
public class AdminLoginType extends AbstractCybozuAPI {

    /**
     * コンストラクタ
     *
     * @param server APIサーバ
     */
    public AdminLoginType(APIServer server) {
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
        return "admin_login_type";
    }
}

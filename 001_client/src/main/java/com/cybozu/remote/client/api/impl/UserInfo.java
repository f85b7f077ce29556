/*
 * Binds the user_info API name to the shared base class, adding no parameters or behaviour of its
 * own.
 */
package com.cybozu.remote.client.api.impl;

import com.cybozu.remote.client.api.APIServer;
import com.cybozu.remote.client.api.AbstractCybozuAPI;

/**
 * user_infoを利用してユーザー情報を取得します。
 *
 */
public class UserInfo extends AbstractCybozuAPI {

    /**
     * コンストラクタ
     *
     * @param server APIサーバ
     */
    public UserInfo(APIServer server) {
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
        return "user_info";
    }
}

/*
 * Binds the user_list API name to the shared base class, adding no parameters or behaviour of its
 * own.
 */
package com.cybozu.remote.client.api.impl;

import com.cybozu.remote.client.api.APIServer;
import com.cybozu.remote.client.api.AbstractCybozuAPI;

/**
 * user_listを利用してユーザ一覧を取得します。
 *
 */
public class UserList extends AbstractCybozuAPI {
    /**
     * コンストラクタ
     *
     * @param server APIサーバ
     */
    public UserList(APIServer server) {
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
        return "user_list";
    }

}
